package com.ralleZa.TaipeiBusLibrary;

import java.util.Date;

/**
 * Receives the date and time confirmed in DateTimeDialogFragment.
 */
public interface IDateTimeDialogFragment {
    void datetimeset(Date d);
}
