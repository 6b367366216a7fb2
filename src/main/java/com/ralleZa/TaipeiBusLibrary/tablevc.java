/*
 * Shows a bus line's stops for one or two directions as swipeable list pages, with each row giving
 * the stop, an arrival-time badge and any vehicle number at that stop. onCreate reads the line
 * descriptors (nd0/nd1) and row lists from the intent, builds a refreshing listcell per direction
 * and the pager. reloadData builds the adapters, and fragready binds them to each page's list.
 * Each refresh arrives at handler as message 0 with its listcell as obj: the matching list is
 * refilled, live vehicle positions are downloaded by getcarloc and the chosen stop is highlighted.
 * In add-line mode, tapping a stop fills the temporary table tmpnearstop with the lines serving
 * that stop. It then opens either a grouped stop list or the favourite dialog.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tablevc extends templatevc implements AdapterView.OnItemClickListener,Ifavdialog {

    ListView tblview0;
    ListView tblview1;

    private vcAdapter adapter;
    /**
     * Adapter for direction 0; reloadData creates it over arrdata0, and fragready attaches it to
     * frag0's list view. adapter1 plays the same role for direction 1.
     */
    private vcAdapter adapter0;
    private vcAdapter adapter1;
    private ViewPager mPager;
    private FragmentManager fm;
    /**
     * Index of the first pager page, parsed from the intent's string extra initsegdir; if the
     * extra is missing, parseInt throws, the catch in onCreate logs it, and the rest of the setup
     * is skipped.
     */
    int initsegdir;
    private fragAdapter fragadapter;
    
    /**
     * Per-direction descriptors from the intent; code here reads lineid, linefrom, lineto, city,
     * linename, dirid, st and selectedpos from them. nd1 is null for a single-direction line, and
     * most uses check for that.
     */
    Bundle nd0;
    Bundle nd1;
    /**
     * One bundle per stop, in route order; the handler replaces their contents in place, so each
     * adapter keeps referring to the same list object.
     */
    ArrayList<Bundle> arrdata0;
    ArrayList<Bundle> arrdata1;
    
    Button btnhome;
    /**
     * When true, the home button is shown and tapping a stop starts the nearby-line lookup; when
     * false, row taps do nothing.
     */
    Boolean isaddline;
    
    listcell pcell;
    /**
     * Refreshing cells for each direction; onResume reschedules them, onPause cancels their
     * timers, and the handler recognises their messages by comparing msg.obj with these
     * references.
     */
    listcell pcell0;
    listcell pcell1;
    
    /**
     * Shown and hidden by handler messages 1 and 2.
     */
    ProgressBar pb;
    SettingHelper settingdb;

    /**
     * One-shot flags: the list scrolls to the chosen stop only on the first refresh that finds it,
     * while later refreshes still re-highlight the row without moving the user's scroll position.
     */
    Boolean istbl0selected=false;
    Boolean istbl1selected=false;
    
    /**
     * Set by fragready; onItemClick compares the clicked list with frag0's list to decide which
     * direction was tapped.
     */
    private fragtable frag0;
    private fragtable frag1;


    /**
     * Called with each page fragment; index 0 binds direction 0 and any other index binds
     * direction 1, using whatever adapter reloadData has built by then.
     */
    public void fragready(fragtable f,int index) {
        if (index==0) {
            frag0=f;
            f.tblview.setAdapter(adapter0);

        }else {
            frag1=f;
            f.tblview.setAdapter(adapter1);
        }
    }

    /**
     * Removes the car number and in/out mark from every row of the direction's list, so rows with
     * no vehicle in the latest response show nothing.
     */
    void clearcarno(ArrayList<Bundle> arr) {
        for (int i=0;i<arr.size();i++) {
            Bundle d=arr.get(i);
            d.remove("carno");
            d.remove("carinout");
        }

    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    static String sqlstr(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Inserts in two passes: first the rows whose nextst equals keyst, then all the others, so
     * matching rows come first in tmpnearstop's insertion order. A row whose line ends at the stop
     * has a null nextst and goes with the others.
     */
    void doarrfav(ArrayList<Bundle> list,String keyst,DataBaseHelper mizsql) {
        for (int i=0;i<list.size();i++) {
            Bundle d=list.get(i);
            if (keyst.equals(d.getString("nextst"))) {
                // The keyst column receives the row's own nextst, so the later count on keyst
                // includes only rows heading to the same neighbouring stop.
                String sql=String.format(Locale.getDefault(),
                        "INSERT INTO tmpnearstop (lineid,linefrom,lineto,st,city,linename,dirid,dir,keyst) values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                        sqlstr(d.getString("lineid")),
                        sqlstr(d.getString("linefrom")),
                        sqlstr(d.getString("lineto")),
                        sqlstr(d.getString("st")),
                        sqlstr(d.getString("city")),
                        sqlstr(d.getString("linename")),
                        sqlstr(d.getString("dirid")),
                        sqlstr(d.getString("dir")),
                        sqlstr(d.getString("nextst")));
                mizsql.execute(sql);
            }
        }

        for (int i=0;i<list.size();i++) {
            Bundle d=list.get(i);
            if (!keyst.equals(d.getString("nextst"))) {
                String sql=String.format(Locale.getDefault(),
                        "INSERT INTO tmpnearstop (lineid,linefrom,lineto,st,city,linename,dirid,dir,keyst) values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                        sqlstr(d.getString("lineid")),
                        sqlstr(d.getString("linefrom")),
                        sqlstr(d.getString("lineto")),
                        sqlstr(d.getString("st")),
                        sqlstr(d.getString("city")),
                        sqlstr(d.getString("linename")),
                        sqlstr(d.getString("dirid")),
                        sqlstr(d.getString("dir")),
                        sqlstr(d.getString("nextst")));
                mizsql.execute(sql);
            }
        }
    }
    @Override public void dgfavcancel_click() {

    }
    /**
     * In add-line mode, finds every line passing the tapped stop and records which of them share
     * this line's neighbouring stop. It opens the grouped list when at least one does; otherwise,
     * or when the lookup throws, it falls back to the favourite dialog for this line.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        if (isaddline) {
            ArrayList<Bundle> arrtable;
            Bundle nd;
            // Identity comparison with frag0's list; any other list is treated as direction 1.
            if (parent == frag0.tblview) {
                arrtable=arrdata0;
                nd=nd0;
            }else {
                arrtable=arrdata1;
                nd=nd1;
            }

            final Bundle ndtoview = arrtable.get(position);
            // Writes the tapped stop and the checked flag into the direction's shared descriptor,
            // which is also what the favourite dialog receives below.
            nd.putString("st", ndtoview.getString("st"));
            nd.putBoolean("checked", true);

            try {
                String keyst = "";

                DataBaseHelper mizsql = new DataBaseHelper(this);
                if (mizsql.checkDataBase()) {
                    mizsql.openDataBase();
                }

                // The table is rebuilt on every tap so that the count below never includes rows
                // from an earlier stop.
                mizsql.execute("DROP TABLE IF EXISTS tmpnearstop");
                mizsql.execute("create table tmpnearstop (lineid TEXT,linefrom TEXT,lineto TEXT,st TEXT,city TEXT,linename TEXT,dirid TEXT,dir TEXT,keyst TEXT)");

                // Finds the stop after the tapped one on this line and direction: same line keys,
                // a larger uid, and the lowest such uid. Example: a tapped stop at uid 40 with
                // later stops at 41 and 42 yields the stop at 41.
                String sql = String.format("select b.st as nextst from st a,st b where a.linefrom='%s' and a.lineto='%s' and a.lineid='%s' and a.city='%s' and a.st='%s'" +
                                "and a.linefrom=b.linefrom and a.lineto=b.lineto and a.lineid=b.lineid and a.city=b.city and b.uid>a.uid order by b.uid limit 1",
                        sqlstr(nd.getString("linefrom")), sqlstr(nd.getString("lineto")), sqlstr(nd.getString("lineid")), sqlstr(nd.getString("city")), sqlstr(ndtoview.getString("st")));
                ArrayList<Bundle> nearest = mizsql.querybundle(sql);

                // An empty result means the tapped stop is the last one in this direction, so the
                // else branch looks backwards instead.
                if (nearest.size() > 0) {
                    // Lists every line through the tapped stop, with dirid 0 when its linefrom
                    // equals the line table's linefrom0 (otherwise 1), and each line's following
                    // stop as nextst; doarrfav then puts the rows whose nextst is keyst first.
                    sql = String.format("select * from (select * from(select a.lineid,a.linefrom,a.lineto,a.st,a.city,b.linename,case when a.linefrom=b.linefrom0 then 0 else 1 end as dirid,'' as dir," +
                                    "(select st from st where linefrom=a.linefrom and lineid=a.lineid and city=a.city and uid>a.uid order by uid limit 1) as nextst " +
                                    "from st a,line b  where a.st='%s' and a.lineid=b.lineid and a.city=b.city) a) c order by nextst",
                            sqlstr(ndtoview.getString("st")));
                    ArrayList<Bundle> stops = mizsql.querybundle(sql);
                    keyst = nearest.get(0).getString("nextst");
                    doarrfav(stops, keyst, mizsql);

                } else {
                    // Mirror of the forward query, using b.uid<a.uid and descending order, so it
                    // picks the stop just before the tapped one; for example, uid 40 with earlier
                    // stops at 38 and 39 yields 39.
                    String sql1 = String.format("select b.st as nextst from st a,st b where a.linefrom='%s' and a.lineto='%s' and a.lineid='%s' and a.city='%s' and a.st='%s'" +
                                    "and a.linefrom=b.linefrom and a.lineto=b.lineto and a.lineid=b.lineid and a.city=b.city and b.uid<a.uid order by b.uid desc limit 1",
                            sqlstr(nd.getString("linefrom")), sqlstr(nd.getString("lineto")), sqlstr(nd.getString("lineid")), sqlstr(nd.getString("city")), sqlstr(ndtoview.getString("st")));
                    ArrayList<Bundle> prevNearest = mizsql.querybundle(sql1);
                    if (prevNearest.size() > 0) {

                        // In this branch, nextst is each line's preceding stop, so it is compared
                        // against the same kind of neighbour as prevNearest.
                        sql1 = String.format("select * from (select * from(select a.lineid,a.linefrom,a.lineto,a.st,a.city,b.linename,case when a.linefrom=b.linefrom0 then 0 else 1 end as dirid,'' as dir," +
                                        "(select st from st where linefrom=a.linefrom and lineid=a.lineid and city=a.city and uid<a.uid order by uid desc limit 1) as nextst " +
                                        "from st a,line b  where a.st='%s' and a.lineid=b.lineid and a.city=b.city) a) c order by nextst",
                                sqlstr(ndtoview.getString("st")));
                        ArrayList<Bundle> stops = mizsql.querybundle(sql1);
                        keyst = prevNearest.get(0).getString("nextst");
                        doarrfav(stops, keyst, mizsql);
                    }
                }

                // If neither query found a neighbour, nothing was inserted and cc comes out 0,
                // which leads to the dialog path.
                sql = String.format("select count(*) as cc from tmpnearstop where keyst='%s'", sqlstr(keyst));
                nearest = mizsql.querybundle(sql);
                int cc = Integer.parseInt(nearest.get(0).getString("cc"));
                mizsql.close();
                if (cc>0) {
                    // The grouped view receives the stop name and cc as group0count, which is the
                    // number of leading tmpnearstop rows that share keyst; return skips the
                    // favourite dialog.
                    Intent newIntent=new Intent(getApplicationContext(),listbystgroupvc.class);

                    Bundle d = new Bundle();
                    d.putString("st", ndtoview.getString("st"));
                    d.putInt("group0count", cc);
                    d.putBoolean("isSwitchable", true);

                    // Only a stored value of exactly "1" turns initSwitchStatus on.
                    String switchstatus = settingdb.getpref("initSwitchStatus");
                    if (switchstatus.equals("1")) {
                        d.putBoolean("initSwitchStatus",true);
                    }else {
                        d.putBoolean("initSwitchStatus",false);
                    }

                    newIntent.putExtras(d);
                    startActivity(newIntent);
                    return;
                }

            } catch (Exception e) {
            }

            // Reached when no line shares the neighbour or the lookup threw; the dialog gets a
            // one-element list holding this direction's descriptor.
            try {
                ArrayList<Bundle> arrdata = new ArrayList<Bundle>();
                arrdata.add(nd);

                favdialog dg = new favdialog(this,this,ndtoview.getString("st"));
                dg.arrdata=arrdata;
                dg.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Parses the JSON vehicle list and writes each bus number bn onto the row at position idx;
     * entries whose idx is at or past the list size are skipped. Example: idx 12 on a 30-stop list
     * tags row 12. A malformed response is printed and leaves the rows cleared.
     */
    private void newtaipei(String c,ArrayList<Bundle> arr) {
        //{    "Buses": [        { "d": "0", "bn": "930-UF", "rc": "0", "cs": "0", "idx": "12", "rn": "龍川里" },        { "d": "0", "bn": "935-UP", "rc": "0", "cs": "0", "idx": "1", "rn": "樹德" }    ],    "Info": {        "CPTTM": "標準",        "TotalNo": 11    }}

        try {
            // Clears this direction before applying this response.
            clearcarno(arr);
            JSONObject job=new JSONObject(c);
            JSONArray buses=job.getJSONArray("Buses");
            for (int i=0;i<buses.length();i++) {
                JSONObject d=buses.getJSONObject(i);

                // idx is used directly as a list position, so the row order must match the
                // service's stop index.
                int index=d.getInt("idx");
                if (index<arr.size()) {
                    Bundle b=arr.get(index);
                    String carno=d.getString("bn");
                    b.putString("carno",carno);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text response whose entries are split on "_|" and fields on "_,": field 0 is the
     * vehicle number, field 2 the stop name and field 3 the direction. A vehicle whose direction
     * equals nd's dirid tags every row with that stop name. Example: fields V, x, S, 1 with dirid
     * 1 put V on rows named S.
     */
    private void taipei(String c,ArrayList<Bundle> arr,Bundle nd) {
        clearcarno(arr);

        String[] entries=c.split("\\_\\|");
        for (int i=0;i<entries.length;i++) {
            String[] fields=entries[i].split("_,");
            // Parsing stops at the first entry with fewer than four fields, so any entries after
            // it are ignored.
            if (fields.length<4) break;
            // A non-numeric direction field throws out of this method and is caught and printed by
            // getcarloc.
            int entrydir=Integer.parseInt(fields[3]);
            int dirid=Integer.parseInt(nd.getString("dirid"));
            if (entrydir==dirid) {
                for (Bundle d:arr) {
                    if (d.getString("st").equals(fields[2])) {
                        d.putString("carno",fields[0]);
                    }
                }
            }
        }

    }


    /**
     * Downloads live vehicle positions for one direction synchronously on the calling thread and
     * tags its rows. A request is made only for city taipei with mdkey carlocapi "0", or newtaipei
     * with ntpcarloc "0"; otherwise arr is left as it is. Any exception is only printed.
     */
    public void getcarloc(ArrayList<Bundle> arr,Bundle nd) {

        try {
            if (nd.getString("city").equals("taipei") && app.mdkey.get("carlocapi").toString().equals("0")) {

                String linename = "";
                // The Route parameter is the line name's bytes, taken in the platform default
                // charset, written as unsigned decimals each followed by a comma. Example: byte
                // -27 becomes 229, giving "229,".
                byte[] bytes = nd.getString("linename").getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    int x = bytes[i];
                    if (x < 0) x += 256;
                    linename += Integer.toString(x) + ",";
                }
                String strurl = "http://itsapi.taipei.gov.tw/TPBusAPI/AddServerForRoute3.aspx?Route=" + URLEncoder.encode(linename, "UTF-8") + "&Lang=cht";

                URL url = new URL(strurl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", URLEncoder.encode("臺北好行 6.1 (iPhone; iPhone OS 7.0.1; zh_TW)", "UTF-8"));

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // readLine drops line breaks, so the lines are joined with no separator before
                // parsing.
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }
                bufferedReader.close();

                taipei(content.toString(), arr, nd);

                return;

            }

            if (nd.getString("city").equals("newtaipei") && app.mdkey.get("ntpcarloc").toString().equals("0")) {

                // The URL template comes from mdkey key "81" when present, otherwise the built-in
                // default. Its "%@" placeholders become "%s" so that String.format can fill in the
                // encoded lineid and then the dirid.
                String urltemplate= app.mdkey.containsKey("81")? app.mdkey.get("81").toString(): null;
                if (urltemplate==null) urltemplate="http://117.56.77.50/Gio.ebus.web/Js/RouteInfo?rid=%@&sec=%@";
                urltemplate=urltemplate.replace("%@","%s");

                String strurl=String.format(urltemplate, URLEncoder.encode(nd.getString("lineid"), "UTF-8"),nd.getString("dirid"));

                URL url = new URL(strurl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; U; Android 4.0.1; en-us; sdk Build/ICS_MR0) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }
                bufferedReader.close();

                newtaipei(content.toString(), arr);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * List adapter over one direction's row bundles; reloadData swaps arr, and selectedpos marks
     * the highlighted row, with -1 meaning none.
     */
    public class vcAdapter extends BaseAdapter {

        public ArrayList<Bundle> arr;
        public int selectedpos;
        
        public vcAdapter(ArrayList<Bundle> list) {
            arr=list;
            selectedpos=-1;
      }

        @Override
        public int getCount() {
            return arr.size();
        }

        @Override
        public Object getItem(int position) {
            return arr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view that was painted as selected is not reused, because getView sets the
            // highlight background but never resets it; a fresh cell is inflated instead.
            Boolean usenewcell=false;
            if (v!=null) {
                if (v.getTag(R.string.adapterselected)!=null) usenewcell=true;
            }

            if (v == null || usenewcell) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tablecell, null);
            }

            try {
                // Any exception while filling the row is swallowed, and the view is returned
                // partly filled.
                Bundle d = arr.get(position);
                if (d != null) {
                    TextView txtstop = (TextView) v.findViewById(R.id.txtstop);
                    TextView txttime = (TextView) v.findViewById(R.id.txttime);
                    TextView txtcarloc = (TextView) v.findViewById(R.id.txtcarloc);
                    FrameLayout fltime = (FrameLayout) v.findViewById(R.id.fltime);

                    if (txtstop != null) {
                        txtstop.setText(d.getString("st"));
                    }

                    if (position==selectedpos) {
                        v.setBackgroundColor(app.arrcolor[0]);
                        // The text colour is chosen to contrast with the theme colour
                        // app.arrcolor[0].
                        txtstop.setTextColor(Colour.blackOrWhiteContrastingColor(app.arrcolor[0]));
                        v.setTag(R.string.adapterselected,true);
                    }
                    

                    

                    if (txttime != null) {
                        // A missing time makes replace throw; that is caught below and leaves the
                        // time cell with whatever text it already had.
                        String s = d.getString("time");
                        // Several status phrasings are collapsed into one shorter form, so the
                        // badge comparisons and text sizing below see a single wording.
                        s=s.replace("目前未發車","未發車");
                        s=s.replace("尚未發車","未發車");
                        s=s.replace("今日未營運","本日停駛");
                        txttime.setText(s);


                        // The text size shrinks with the number of CJK characters: 5 or more gives
                        // 14, 4 gives 16, 3 gives 18 and fewer gives 20.
                        if (app.cjkcount(s)>=5) {
                            txttime.setTextSize(14);
                        }else if (app.cjkcount(s)>=4){
                            txttime.setTextSize(16);
                        } else  if (app.cjkcount(s)>=3) {
                            txttime.setTextSize(18);
                        }else{
                            txttime.setTextSize(20);
                        }
                        
                        Resources res = getResources();

                        // Three exact strings get the red badge, the unified not-departed text
                        // gets grey, and any other text gets blue.
                        if (s.equals("1分") || s.equals("將到站")|| s.equals("進站中")) {
                            fltime.setBackgroundDrawable(res.getDrawable(R.drawable.rounded_red));
                        }else if(s.equals("未發車")) {
                            fltime.setBackgroundDrawable(res.getDrawable(R.drawable.rounded_gray));
                        }else {
                            fltime.setBackgroundDrawable(res.getDrawable(R.drawable.rounded_blue));
                        }
                    }

                    if (txtcarloc!=null) {
                        // Layout params are rebuilt for every row so that a recycled cell never
                        // keeps the top or bottom gravity of an earlier row.
                        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity= Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                        params.topMargin=5;
                        params.rightMargin=5;
                        params.bottomMargin=5;

                        if (d.containsKey("carno")) {
                            txtcarloc.setText(" " + d.getString("carno") + " ");
                            // carinout "0" pins the vehicle label to the top and "1" to the
                            // bottom; any other value, or none, keeps it vertically centred.
                            if (d.containsKey("carinout")) {
                                if (d.getString("carinout").equals("0")) {
                                    params.gravity= Gravity.TOP|Gravity.RIGHT;
                                }
                                if (d.getString("carinout").equals("1")) {
                                    params.gravity= Gravity.BOTTOM|Gravity.RIGHT;
                                }
                            }
                        }else {
                            txtcarloc.setText("");
                        }

                        txtcarloc.setLayoutParams(params);
                    }

                }
            } catch (Exception e) {
            }
            return v;
        }

    }

    /**
     * Creates each adapter on the first call, or points the existing one at the current list and
     * refreshes it once its fragment is bound. It then restores selectedpos from the descriptor,
     * where a missing key yields 0. A null nd0 makes this throw after adapter0 is built; the catch
     * logs it, and direction 1 is not set up.
     */
    public void reloadData() {

        try {
            if (adapter0==null) {
                adapter0 = new vcAdapter(arrdata0);

            }else {
                adapter0.arr=arrdata0;
                if (frag0!=null) adapter0.notifyDataSetChanged();
            }
            adapter0.selectedpos=nd0.getInt("selectedpos");

            if (nd1!=null) {
                if (adapter1==null) {
                    adapter1 = new vcAdapter(arrdata1);
                }else{
                    adapter1.arr=arrdata1;
                    if (frag1!=null) adapter1.notifyDataSetChanged();
                }
                adapter1.selectedpos=nd1.getInt("selectedpos");
            }

        } catch (Exception e) {
            Log.wtf(clsname, e.getLocalizedMessage());
        }


    }

    public void cellNotifyReload() {    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with success reloads.
        if (requestCode == 1 && resultCode==RESULT_OK) {
            reloadData();
        }
    }


    /**
     * Restarts each present direction's refresh cell before the adapters are rebuilt, so updates
     * resume after the screen returns.
     */
    @Override
    public void onResume(){    

        if (nd0!=null) pcell0.reschedule(100);
        if (nd1!=null) pcell1.reschedule(100);

        super.onResume();
        reloadData();

    }

    /**
     * Stops the cells' timers so that no refreshes are produced while paused; each cancel is
     * guarded separately, so a failure on one does not prevent the other.
     */
    @Override
    public void onPause(){
        super.onPause();

        try {
            pcell0.timer.cancel();
        } catch (Exception e) {
            Log.wtf(clsname+"onPause1", e.getLocalizedMessage());

        }


        try {
            if (nd1!=null) pcell1.timer.cancel();
        } catch (Exception e) {
            Log.wtf(clsname+"onPause2", e.getLocalizedMessage());
        }
    }

    /**
     * Created in a field initialiser, so it handles messages on the thread that constructed the
     * activity. Message 0 carries a refreshed listcell and refills that direction; messages 1 and
     * 2 show and hide the progress bar; other what values are ignored.
     */
    public Handler handler = new Handler() {
        public void  handleMessage(Message msg) {
            super.handleMessage(msg);
            if ( msg.what ==0 ) {

                try {
                if (msg.obj==pcell0) {
                    
                    arrdata0.clear();
                    arrdata0.addAll(pcell0.arrtable);
                    adapter0.notifyDataSetChanged();

                    // Blocks this handler while it downloads; the rows it tags are the same
                    // bundles the adapter is showing.
                    getcarloc(arrdata0, nd0);

                    adapter0.selectedpos = -1;

                    for (int i = 0; i < arrdata0.size(); i++) {
                        // Highlighting needs the descriptor's selectedpos to be something other
                        // than -1. If stop names repeat, scrolling uses the first match but the
                        // highlight ends on the last.
                        if (arrdata0.get(i).getString("st").equals(nd0.getString("st")) && nd0.getInt("selectedpos") != -1) {
                            
                            if (istbl0selected == false) {
                                // Scrolls so that the match sits about four rows below the top;
                                // for example, a match at row 10 selects row 6.
                                frag0.tblview.setSelection(i - 4);
                                istbl0selected = true;
                            }
                            adapter0.selectedpos = i;
                            
                        }
                    }

                }else     if (msg.obj==pcell1) {
                    arrdata1.clear();
                    arrdata1.addAll(pcell1.arrtable);
                    adapter1.notifyDataSetChanged();
                    
                    getcarloc(arrdata1, nd1);
                    
                    adapter1.selectedpos = -1;
                    for (int i = 0; i < arrdata1.size(); i++) {
                        if (arrdata1.get(i).getString("st").equals(nd1.getString("st")) && nd1.getInt("selectedpos") != -1) {
                            
                            if (istbl1selected == false) {
                                
                                frag1.tblview.setSelection(i - 4);
                                istbl1selected = true;
                                
                            }
                            adapter1.selectedpos = i;
                            
                        }
                    }
                }

                } catch (Exception e) {
                    Log.wtf(clsname, e.getLocalizedMessage());
                }


            } else if ( msg.what==1) {
                pb.setVisibility(View.VISIBLE);
            }else if ( msg.what==2) {
                pb.setVisibility(View.GONE);
            }

        }
    };
        
    /**
     * One page per present direction, each titled with its destination. A single-direction line
     * for which app.istaipeihighway returns a prefix is titled with its line name minus that
     * prefix instead.
     */
    public class fragAdapter extends FragmentPagerAdapter {

        private String[] mTitles;
        protected transient Activity pvc;

        public fragAdapter(FragmentManager fm,Activity vc) {
            super(fm);
            pvc=vc;

            if (nd1!=null) {
                String[] arr={"往 " + nd0.getString("lineto"),
                                 "往 " + nd1.getString("lineto")};
                mTitles = arr;
            }else {
                String[] arr=new String[1];
                String prefix=app.istaipeihighway(nd0);
                if (prefix.length()>0) {
                    arr[0] = nd0.getString("linename").replace(prefix, "");
                }else {
                    arr[0] = "往 " + nd0.getString("lineto");
                }
                mTitles = arr;
            }

        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls getItem only when it has no stored fragment for that
            // page; each new page is a fragtable for its index, with this activity as pvc.
            fragtable fg=fragtable.newInstance(position);
            fg.pvc=tablevc.this;
            return fg;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }

    /**
     * Reads isaddline, initsegdir, the optional row lists (empty when absent) and the descriptors
     * from the intent, then builds the refresh cells, the title and the pager. Any exception is
     * logged and leaves the rest of the screen unset.
     */
    @SuppressWarnings("deprecation")

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        try {


        // Allows everything on this thread, so the network reads that getcarloc performs from
        // handler are not stopped by the thread policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        settingdb=new SettingHelper(this);
        settingdb.openDataBase();
        
        isaddline=getIntent().getBooleanExtra("isaddline",false);
        initsegdir=Integer.parseInt(getIntent().getStringExtra("initsegdir"));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.tablevc);
        if (isaddline==false) isThisShowAD=true;
        isThisShowAD=true;
            
        arrdata0=getIntent().getParcelableArrayListExtra("arrdata0");
        arrdata1=getIntent().getParcelableArrayListExtra("arrdata1");
        
        if (arrdata0==null) arrdata0=new ArrayList<Bundle>();
        if (arrdata1==null) arrdata1=new ArrayList<Bundle>();

        TextView lblnavtitle=(TextView) findViewById(R.id.lblnavtitle);
        pb= (ProgressBar) findViewById(R.id.lblactivity);

        btnhome= (Button) findViewById(R.id.btnhome);

        if (btnhome!=null) {
            if (isaddline){
                btnhome.setVisibility(View.VISIBLE);
            }else {
                btnhome.setVisibility(View.GONE);
            }
        }

        nd0=getIntent().getBundleExtra("nd0");
        nd1=getIntent().getBundleExtra("nd1");

        if (nd0!=null) {
            // A refresh cell is built only for a descriptor that is present; it is linked back to
            // this activity through ptablevc and given its descriptor as nd.
            pcell0 = new listcell(getApplicationContext(),null,R.layout.listcell);
            pcell0.index=0;
            pcell0.isaddline=isaddline;
            pcell0.nd=nd0;
            pcell0.ptablevc=this;
        }
        if (nd1!=null) {
            pcell1 = new listcell(getApplicationContext(),null,R.layout.listcell);
            pcell1.index=0;
            pcell1.isaddline=isaddline;
            pcell1.nd=nd1;
            pcell1.ptablevc=this;
        }


        // The title is the highway prefix when app.istaipeihighway returns a non-empty one, and
        // the line name otherwise.
        String prefix=app.istaipeihighway(nd0);
        if (prefix.length()>0) {
            lblnavtitle.setText(prefix);
        }else {
            lblnavtitle.setText(nd0.getString("linename"));
        }


            fm = getSupportFragmentManager();
            fragadapter = new fragAdapter(fm,this);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(fragadapter);
            // initsegdir picks the starting page, so 1 opens the second direction when that page
            // exists.
            mPager.setCurrentItem(initsegdir);

            SlidingTabLayout tab = (SlidingTabLayout) findViewById(R.id.tab);
            tab.setDistributeEvenly(true);
            tab.setViewPager(mPager);
            tab.setBackgroundColor(app.navbgint);


        } catch (Exception e) {
            Log.wtf(clsname, e.getLocalizedMessage());
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }    
        
        
}
