package com.ralleZa.TaipeiBusLibrary;

import android.database.MatrixCursor;

/**
 * Receives the lines found by the online lookup (null when it failed).
 */
public interface Ilookline {
    void looklinecallback(MatrixCursor mc);
}
