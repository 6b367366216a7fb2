/*
 * Lets the user pick a navigation colour from a list of named swatches and a light or dark theme
 * from a spinner, and stores each choice through SettingHelper. Each list row and each click turn
 * a name from arrcolor into a colour int by reflectively calling the Colour method named after
 * that entry plus "Color". A click saves the colour under "themebgcolor", passes it to
 * app.makeColor and repaints the bar, the preview label and six sample buttons from app's fields.
 * onCreate opens the settings database that clicks and spinner picks write to, and onDestroy
 * closes it.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class themevc extends templatevc
    implements AdapterView.OnItemClickListener
{
    /**
     * Sample buttons that preview the scheme: search and bike take the chosen colour, and the
     * other four take app.arrcolor entries 0 to 3.
     */
    Button btnbike;
    Button btnnearstop;
    Button btnother;
    Button btnroute;
    Button btnsearch;
    Button btntrain;
    /**
     * Each entry names a Colour method once "Color" is appended, and the list position passed to
     * onItemClick indexes straight into this array.
     */
    String[] arrcolor = {"infoBlue", "success", "warning", "danger",
            "black25Percent", "black50Percent", "black75Percent",
            "warmGray", "coolGray", "charcoal",
            "teal", "steelBlue", "robinEgg", "pastelBlue", "turquoise", "skyBlue",
            "indigo", "denim", "blueberry", "cornflower", "babyBlue", "midnightBlue", "fadedBlue",
            "iceberg", "wave", "emerald", "grass", "cactusGreen", "chartreuse", "hollyGreen", "olive",
            "oliveDrab", "moneyGreen", "lime", "cardTable", "salmon", "brickRed", "easterPink",
            "grapefruit", "pink", "indianRed", "strawberry", "coral", "maroon", "watermelon", "tomato", "pinkLipstick", "crimson",
            "eggplant", "pastelPurple", "palePurple", "coolPurple", "violet", "plum", "lavender", "raspberry", "fuschia", "grape", "periwinkle", "orchid",
            "goldenrod", "mustard", "gold", "peach", "burntOrange", "pastelOrange", "cantaloupe", "carrot", "mandarin", "chiliPowder",
            "burntSienna", "chocolate", "coffee", "cinnamon", "almond", "sand", "mud", "sienna"};
    TextView lblpreview;
    private vcAdapter adapter;
    SettingHelper settingdb;
    Spinner spinbg;
    ListView tblview;

    public themevc()
    {
    }

    /**
     * Goes to rootvc instead of calling super; with CLEAR_TOP, an existing rootvc in the task is
     * brought forward and the activities above it are finished.
     */
    public void onBackPressed()
    {
        Intent intent = new Intent(this, rootvc.class);
        // FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the adapter on the first call and afterwards hands it the same array and refreshes
     * it; onResume calls this, so tblview is already set by onCreate.
     */
    public void reloadData()
    {
        if(adapter == null)
        {
            adapter = new vcAdapter(arrcolor);
            tblview.setAdapter(adapter);
        } else
        {
            adapter.arr = arrcolor;
            adapter.notifyDataSetChanged();
        }
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        try
        {
            Colour colour = new Colour();
            // Calls the Colour accessor named after the entry, e.g. "infoBlueColor"
            int c = (Integer)app.respondsToSelector(colour, arrcolor[position] + "Color", new Class[0]).invoke(colour);
            // The signed ARGB int is stored as a decimal string, e.g. opaque white 0xFFFFFFFF is
            // saved as "-1".
            settingdb.putpref("themebgcolor", String.format("%d", c));
            app.makeColor(c);
            navbar.setBackgroundColor(c);
            app.adjustUIColor(navbar);
            // These reads of app.navfrontint, app.navbgint and app.arrcolor come after makeColor
            // and adjustUIColor, so they see whatever values those two calls left behind.
            lblnavtitle.setTextColor(app.navfrontint);
            lblpreview.setBackgroundColor(app.navbgint);
            lblpreview.setTextColor(app.navfrontint);
            btnsearch.setBackgroundColor(c);
            btnnearstop.setBackgroundColor(app.arrcolor[0]);
            btntrain.setBackgroundColor(app.arrcolor[1]);
            btnroute.setBackgroundColor(app.arrcolor[2]);
            btnother.setBackgroundColor(app.arrcolor[3]);
            btnbike.setBackgroundColor(c);
        }
        catch(Exception e)
        {
            // Any failure, such as a name with no matching Colour method, is logged here and skips
            // the rest of the repaint after the failing step.
            Log.wtf(clsname + "onItemClick", e.getLocalizedMessage());
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        reloadData();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so both flags are already in place while the base class's
        // onCreate runs.
        isThisShowAD = false;
        isThisShowNews = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.themevc);
		// Opened here and closed in onDestroy; list clicks and spinner picks write preferences
		// through it in between.
		settingdb = new SettingHelper(this);
		settingdb.openDataBase();
        lblpreview = (TextView)findViewById(R.id.lblpreview);
        lblpreview.setBackgroundColor(app.navbgint);
        lblpreview.setTextColor(app.navfrontint);
        btnsearch = (Button)findViewById(R.id.btnsearch);
        btnnearstop = (Button)findViewById(R.id.btnnearstop);
        btnroute = (Button)findViewById(R.id.btnroute);
        btnother = (Button)findViewById(R.id.btnother);
        btntrain = (Button)findViewById(R.id.btntrain);
        btnbike = (Button)findViewById(R.id.btnbike);
        btnsearch.setTag(R.string.adjustuicolor, true);
        btnnearstop.setTag(R.string.adjustuicolor, true);
        btnroute.setTag(R.string.adjustuicolor, true);
        btnother.setTag(R.string.adjustuicolor, true);
        btntrain.setTag(R.string.adjustuicolor, true);
        btnbike.setTag(R.string.adjustuicolor, true);
        // Starting colours match what onItemClick applies, with app.navbgint in place of a clicked
        // colour on search and bike.
        btnsearch.setBackgroundColor(app.navbgint);
        btnnearstop.setBackgroundColor(app.arrcolor[0]);
        btntrain.setBackgroundColor(app.arrcolor[1]);
        btnroute.setBackgroundColor(app.arrcolor[2]);
        btnother.setBackgroundColor(app.arrcolor[3]);
        btnbike.setBackgroundColor(app.navbgint);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tblview = (ListView)findViewById(R.id.tblview);
        tblview.setOnItemClickListener(this);
        spinbg = (Spinner)findViewById(R.id.spinbg);
        // Three fixed labels; the listener below maps their positions 0, 1 and 2 to themes.
        List list = new ArrayList();
        list.add("\u9ED1\u5E95\u767D\u5B57");
        list.add("\u767D\u5E95\u9ED1\u5B57");
        list.add("\u9ED1\u591C\u767D\u5929");
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.spinner_item, list) {

            // Sets each closed-spinner label's text to app.navfrontint; dropdown rows use the
            // platform layout set below and are not recoloured.
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                ((TextView)view.findViewById(R.id.txtitem)).setTextColor(app.navfrontint);
                return view;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinbg.setAdapter(dataAdapter);
        // Maps the current theme to a position: Light is 1, DayNight is 2, and every other id
        // shows 0.
        if(app.themeid == R.style.Theme_AppCompat_Light_NoActionBar)
            spinbg.setSelection(1);
        else
        if(app.themeid == R.style.Theme_AppCompat_DayNight_NoActionBar)
            spinbg.setSelection(2);
        else
            spinbg.setSelection(0);
        spinbg.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                if(item != null)
                {
                    // Reverses the mapping above, but position 0 always yields
                    // Theme_AppCompat_NoActionBar; e.g. position 2 sets DayNight and saves its
                    // resource id as a decimal string.
                    if(position == 0)
                        app.themeid = R.style.Theme_AppCompat_NoActionBar;
                    else
                    if(position == 1)
                        app.themeid = R.style.Theme_AppCompat_Light_NoActionBar;
                    else
                        app.themeid = R.style.Theme_AppCompat_DayNight_NoActionBar;
                    // Only app.themeid and the stored preference change here; nothing in this
                    // listener recreates the activity.
                    settingdb.putpref("themeid", String.format("%d", app.themeid));
                }
            }

            public void onNothingSelected(android.widget.AdapterView adapterview)
            {
            }
        }
);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        settingdb.close();
    }

    /**
     * Adapter over colour names; each row shows its name on its own colour, with black or white
     * text chosen by Colour.blackOrWhiteContrastingColor.
     */
    public class vcAdapter extends BaseAdapter
    {

        /**
         * Public so reloadData can replace the array before calling notifyDataSetChanged.
         */
        public String arr[];

        public int getCount()
        {
            return arr.length;
        }

        public Object getItem(int position)
        {
            return arr[position];
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if(v == null)
            {
                // Inflates only when no row is recycled; a recycled row gets its text and colours
                // overwritten below.
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.themecell, null);
            }
            try
            {
                TextView lbltitle = (TextView)v.findViewById(R.id.lbltitle);
                if(lbltitle != null)
                    lbltitle.setText(arr[position]);
                Colour colour = new Colour();
                // Uses the same reflective lookup as onItemClick; if it fails, the error is logged
                // and the row keeps its earlier colours, which may be a recycled row's.
                int c = (Integer)app.respondsToSelector(colour, arr[position] + "Color", new Class[0]).invoke(colour);
                v.setBackgroundColor(c);
                lbltitle.setTextColor(Colour.blackOrWhiteContrastingColor(c));
            }
            catch(Exception e)
            {
                Log.wtf(clsname + "vcAdapter", e.getLocalizedMessage());
            }
            return v;
        }

        public vcAdapter(String items[])
        {
            super();
            arr = items;
        }
    }

}
