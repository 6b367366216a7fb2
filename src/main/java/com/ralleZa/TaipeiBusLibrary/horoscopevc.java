package com.ralleZa.TaipeiBusLibrary;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Opened from the horoscope row of the news footer with the "bundle" extra {href, horoid}. Shows
 * that sign's reading from pm25.db and lists the signs; tapping one saves it as the "horoid"
 * preference, which the news footer then shows, and shows its reading.
 */
public class horoscopevc extends templatevc implements AdapterView.OnItemClickListener {
    private ArrayList<Bundle> arrdata;
    private TextView txtcontent;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horoscopevc);
        txtcontent = (TextView) findViewById(R.id.txtcontent);
        // the reading keeps the theme's text colour instead of the nav bar's
        txtcontent.setTag(R.string.adjustuicolor, true);
        tblview = (ListView) findViewById(R.id.tblview);

        arrdata = mizsql.querybundlexx(this, "pm25.db", "select * from horoscope order by cast(horoid as integer)");
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < arrdata.size(); i++) {
            names.add(arrdata.get(i).getString("horoname"));
        }
        tblview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        tblview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tblview.setOnItemClickListener(this);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        String horoid = bundle == null ? null : bundle.getString("horoid");
        if (horoid == null) {
            horoid = settings.getString("horoid", "");
        }
        showhoroscope(horoid);
    }

    /**
     * Shows the reading of the sign with this horoid and checks it in the list.
     */
    void showhoroscope(String horoid) {
        for (int i = 0; i < arrdata.size(); i++) {
            Bundle d = arrdata.get(i);
            if (horoid.equals(d.getString("horoid"))) {
                txtcontent.setText(String.format("%s\n%s", d.getString("horoname"), d.getString("comment")));
                tblview.setItemChecked(i, true);
                return;
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String horoid = arrdata.get(position).getString("horoid");
        settingseditor.putString("horoid", horoid);
        settingseditor.commit();
        showhoroscope(horoid);
    }
}
