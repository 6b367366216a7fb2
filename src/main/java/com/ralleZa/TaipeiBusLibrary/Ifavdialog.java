package com.ralleZa.TaipeiBusLibrary;

/**
 * Told by favdialog when it is cancelled or has added the entries to a group.
 */
public interface Ifavdialog {
    void dgfavcancel_click();
}
