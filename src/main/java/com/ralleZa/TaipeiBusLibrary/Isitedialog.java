package com.ralleZa.TaipeiBusLibrary;

import org.json.JSONObject;

/**
 * Buttons of sitedialog; btnok_click gets the chosen station as {stid, stname}.
 */
public interface Isitedialog {
    void btnok_click(JSONObject d);

    void btnnear_click();

    void btnclose_click();
}
