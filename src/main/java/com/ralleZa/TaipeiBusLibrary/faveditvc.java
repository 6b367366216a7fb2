/*
 * Edits a favourite group's name. It is launched with extras holding favname and uid to rename a
 * group, or an isadd key to create one. Save writes to favh in the settings database and returns
 * RESULT_OK, while cancel returns RESULT_CANCELED; both finish the activity.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class faveditvc extends templatevc {
    TextView lbltitle;

    private EditText txtfav;
    private Bundle bundle;

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String esc(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            lblnavtitle.setText(ApplicationBanner.ndlocalize.getString("productname"));
        } catch (Exception ex) {
        }
    }

    public void btncancel_click(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void btnsave_click(View v) {
        SettingHelper settingdb = new SettingHelper(this);
        settingdb.openDataBase();
        // The mere presence of isadd selects the insert, whatever its value; new groups get oid
        // 99.
        if (bundle.containsKey("isadd")) {
            settingdb.execute(String.format("insert into favh (oid,favname) values('99','%s')", esc(txtfav.getText().toString())));
        } else {
            // A rename matches the group by the uid passed in the extras.
            settingdb.execute("update favh set favname='" + esc(txtfav.getText().toString()) + "' where uid='" + esc(bundle.getString("uid")) + "'");
        }
        settingdb.close();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faveditvc);
        bundle = getIntent().getExtras();
        txtfav = (EditText) findViewById(R.id.txtfav);
        txtfav.setText(bundle.getString("favname"));

        lbltitle = (TextView) findViewById(R.id.lbltitle);
        lbltitle.setTag(R.string.adjustuicolor, true);
        // In add mode, this preset name replaces any favname that was passed.
        if (bundle.containsKey("isadd")) txtfav.setText("未命名");
        txtfav.requestFocus();
        // Puts the cursor at the end of the text so typing continues after the current name.
        Selection.setSelection(txtfav.getText(), txtfav.getText().length());
    }

}
