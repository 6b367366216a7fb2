/*
 * Shows the stop-by-stop departure times for one lineid, read from a SQLite file whose path comes
 * in the intent, and highlights the station passed as currentstid. onCreate reads the "nd" bundle
 * and the "dbpath" and "currentstid" extras, opens dbhelper and builds the title. onResume then
 * runs reloadData, which queries the rows, fills the adapter and scrolls to the highlighted
 * station. The database stays open until onDestroy.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class trainttvc extends templatevc
{
    private vcAdapter adapter;
    ArrayList arrdata;
    String currentstid;
    String dbpath;
    dbhelper mysql;
    Bundle nd;
    ListView tblview;
    TextView txtnote;

    public trainttvc()
    {
    }

    // Escapes single quotes so the value stays inside its SQL string literal
    private static String sqlQuote(String value)
    {
        // Null passes through unchanged, and String.format then writes the text "null" into the
        // query.
        if(value == null)
            return null;
        return value.replace("'", "''");
    }

    public void reloadData()
    {
        // Joins each timetable row of the line to its station name, keeps only stations of the
        // bundle's kind and orders by seq; each result Bundle carries stname, dep and stid.
        String sql = String.format("select b.stname,a.dep,a.stid from traintime a ,trainst b where a.stid=b.stid and a.lineid='%s' and b.kind='%s' order by a.seq",
            sqlQuote(nd.getString("lineid")), sqlQuote(nd.getString("kind")));
        arrdata = mysql.querybundle(sql);
        if(adapter == null)
        {
            adapter = new vcAdapter(arrdata);
            tblview.setAdapter(adapter);
        } else
        {
            adapter.arr = arrdata;
            adapter.notifyDataSetChanged();
        }
        // Highlights the first row whose stid equals currentstid and scrolls four rows above it,
        // e.g. a match at index 10 calls setSelection(6); with no match, selectedpos keeps its
        // previous value.
        for(int i = 0; i < arrdata.size(); i++)
            if(((Bundle)arrdata.get(i)).getString("stid").equals(currentstid))
            {
                adapter.selectedpos = i;
                tblview.setSelection(i - 4);
                break;
            }

    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        // Set on every resume, before reloadData, from app's current navbgint.
        txtnote.setBackgroundColor(app.navbgint);
        reloadData();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainttvc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        nd = getIntent().getBundleExtra("nd");
        dbpath = getIntent().getStringExtra("dbpath");
        currentstid = getIntent().getStringExtra("currentstid");
        // Opened once here and closed in onDestroy; reloadData queries it on every resume.
        mysql = new dbhelper(this, dbpath);
        tblview = (ListView)findViewById(R.id.tblview);
        txtnote = (TextView)findViewById(R.id.txtnote);
        txtnote.setText(nd.getString("note"));
        lblnavtitle = (TextView)findViewById(R.id.lblnavtitle);
        String line = "";
        // The line suffix is added in parentheses only when it is non-empty, e.g. lineid 123, st1
        // A, st2 B and line X give "123 A - B  (X)".
        if(nd.getString("line").length() > 0)
            line = String.format("(%s)", nd.getString("line"));
        String title = String.format("%s %s - %s  %s",
            nd.getString("lineid"), nd.getString("st1"), nd.getString("st2"), line);
        lblnavtitle.setText(title);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        if(mysql != null)
            mysql.close();
    }

    /**
     * Row adapter over result Bundles; selectedpos stays -1 until reloadData finds a match.
     */
    public class vcAdapter extends BaseAdapter
    {

        public ArrayList arr;
        public int selectedpos;

        public int getCount()
        {
            return arr.size();
        }

        public Object getItem(int position)
        {
            return arr.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            Bundle d = (Bundle)arr.get(position);
            Boolean usenewcell = false;
            // A recycled row that was highlighted is replaced by a fresh one
            if(v != null && v.getTag(R.string.adapterselected) != null)
                usenewcell = true;
            if(v == null || usenewcell)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing parent with false keeps the parent's layout params and leaves attaching
                // the row to the ListView.
                v = vi.inflate(R.layout.trainttcell, parent, false);
            }
            try
            {
                TextView txtst = (TextView)v.findViewById(R.id.txtst);
                TextView txtdep = (TextView)v.findViewById(R.id.txtdep);
                txtst.setText(d.getString("stname"));
                txtdep.setText(d.getString("dep"));
                // Only the highlighted row gets themed text colours and the tag; other rows reset
                // just the background, which is why tagged rows are not reused above.
                if(position == selectedpos)
                {
                    v.setBackgroundColor(app.navbgint);
                    txtst.setTextColor(app.navfrontint);
                    txtdep.setTextColor(app.navfrontint);
                    v.setTag(R.string.adapterselected, true);
                } else
                {
                    // Fully transparent, so the list's own background shows through.
                    v.setBackgroundColor(Color.parseColor("#00000000"));
                }
            }
            catch(Exception e)
            {
                Log.i(clsname + "_vcAdapter_getView", e.getLocalizedMessage());
            }
            return v;
        }

        public vcAdapter(ArrayList items)
        {
            super();
            arr = items;
            selectedpos = -1;
        }
    }

}
