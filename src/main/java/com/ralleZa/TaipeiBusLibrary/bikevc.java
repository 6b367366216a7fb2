/*
 * Shows public bike-share stations as a distance-sorted list and as map markers, backed by a local
 * SQLite table named bike that is refilled from a web page. A 30-second timer posts to
 * reloadHandler, which calls reloadbike to pick one or two source pages by app.version().
 * getBikeDataFromServer either starts a download or, if that city was refreshed under 30 seconds
 * ago, just re-queries the table. When a download finishes, one of two parsers replaces that
 * city's rows inside a transaction, records the refresh time and calls reloadtbl. The map's camera
 * listener reads the same table to keep markers for the visible area only.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Activity that owns the list, the map and the per-city download tasks; it is also the callback
 * target for every connection it starts.
 */
public class bikevc extends templatevc implements AdapterView.OnItemClickListener,OnMapReadyCallback,Imizurlconnection,GoogleMap.OnInfoWindowClickListener {
    vcAdapter adapter;
    ArrayList<Bundle> arrdata;
    /**
     * One connection slot per city tag (1 to 3), kept so a second download for a city is not
     * started while the first is still running.
     */
    mizurlconnection conn1,conn2,conn3;
    private ListView tblview;
    private GoogleMap mmap;
    private Bundle pvcbundle,bundle;
    /**
     * Replaced with a fresh Timer on each resume, because a cancelled Timer cannot schedule new
     * tasks.
     */
    public Timer timer=new Timer();
    TimerTask reloadTask;
    SupportMapFragment mapfm;
    ViewGroup vheader;
    bikedbhelper bikedb;
    /**
     * Markers now on the map, used both to drop markers that left the visible area and to avoid
     * adding a station twice.
     */
    ArrayList<Marker> arrpin;
    /**
     * Snippet value (a station's ar field) of the station last tapped in the list; the camera
     * listener opens the info window of the marker whose snippet matches it.
     */
    String currentar="";

    /**
     * Built during field initialisation with no explicit Looper, so it uses the looper of the
     * thread that constructs the activity, and reloadbike runs there instead of on the Timer
     * thread.
     */
    final android.os.Handler reloadHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            reloadbike();
            return false;
        }
    });
    TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        // Re-sorts the list on every text change; the typed text itself is not used in the query.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            reloadtbl();
        }
    };

    /**
     * Re-reads all stations ordered by squared degree distance from the current location, falling
     * back to the localized default coordinates when no fix is known.
     */
    private void reloadtbl()
    {
        Location loc=app.currentLocation;
        if (loc==null)
        {
            loc=new Location("gps");
            loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
            loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
        }

        // Absolute values are used for the reference point; the query compares them with the
        // stored lat and lng columns directly.
        double lat=Math.abs(loc.getLatitude());
        double lng=Math.abs(loc.getLongitude());

        String wherestr="";
        // Ordering key is (lat-a)^2+(lng-b)^2 with no square root, which sorts the same as true
        // planar distance; for example a station 0.01 degrees north and 0.02 east scores
        // 0.0001+0.0004=0.0005. wherestr is empty here, so no filter is added.
        String sql=String.format(Locale.US,"select *,rowid _id from bike where 1=1 %s order by (lat-%f)*(lat-%f)+(lng-%f)*(lng-%f)",wherestr,lat,lat,lng,lng);
        arrdata=bikedb.querybundle(sql);
        // The adapter is created on the first call only; later calls swap its list and notify,
        // keeping the ListView's scroll position.
        if (tblview.getAdapter()==null)
        {
            adapter=new vcAdapter(arrdata);
            tblview.setAdapter(adapter);
        }else
        {
            adapter.arr=arrdata;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Starts a download for one city tag unless the last successful refresh of that tag is under
     * 30 seconds old.
     */
    private void getBikeDataFromServer(String url,int city)
    {
        mizurlconnection conn=null;
        if (city==1) conn=conn1;
        else if (city==2) conn=conn2;
        else if (city==3) conn=conn3;

        // Timestamp is written by the parsers only after a successful commit; a default of 0 makes
        // the first call for a city always download.
        long lastupdate=settings.getLong("lastupdatebike"+Integer.toString(city),0);
        Date now=new Date();
        // Elapsed milliseconds are divided down to whole seconds; for example a refresh 29,999 ms
        // ago gives 29 and only re-queries the table, while 30,000 ms gives 30 and downloads.
        if (((now.getTime()-lastupdate)/1000)<30)
        {
            reloadtbl();
        }else {
            // A finished or never-started task is replaced, since an AsyncTask can be executed
            // only once.
            if (conn == null || conn.getStatus() != AsyncTask.Status.RUNNING) {
                conn = new mizurlconnection(this, app, url);
                conn.conntype = mizurlconnection.connectiontype.HTML;
                conn.tag = city;
                // Runs on the shared thread pool so downloads for city 1 and city 2 can proceed at
                // the same time instead of queueing on the serial executor.
                conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Stores the new task back into the matching slot; the local variable alone would
                // be lost after this call.
                if (city==1) conn1=conn; else if (city==2) conn2=conn; else if (city==3) conn3=conn;
            }
        }
    }
    /**
     * Chooses source URLs from the bike entry of app.mdkey, using built-in defaults when url1 or
     * url2 is empty; one app variant fetches two cities under tags 1 and 2, the others fetch a
     * single source under tag 1.
     */
    private void reloadbike()
    {
        try {
            NSDictionary d=(NSDictionary) app.mdkey.get("bike");
            if (app.version().equals("com.ralleza.tcbus")) {
                String url = app.getndstr(d, "url1", "");
                if (url.length() == 0) url = "http://i.youbike.com.tw/cht/f12.php";
                getBikeDataFromServer(url, 1);
            }else if (app.version().equals("com.ralleza.taipeibus"))
            {
                String url=app.getndstr(d,"url1","");
                if (url.length()==0) url="http://taipei.youbike.com.tw/cht/f12.php";
                getBikeDataFromServer(url,1);
                url=app.getndstr(d,"url2","");
                if (url.length()==0) url="http://ntpc.youbike.com.tw/cht/f12.php";
                getBikeDataFromServer(url,2);
            }else
            {
                String url=app.getndstr(d,"url1","");
                if (url.length()==0) url="http://www.c-bike.com.tw/MapStation1.aspx";
                getBikeDataFromServer(url,1);
            }
        }catch (Exception e)
        {
            // Any failure, such as a missing bike entry or a wrong cast, is only logged; the next
            // timer tick tries again.
            Log.wtf(clsname,e.getLocalizedMessage());
        }
    }

    private void closedb()
    {
        if (bikedb!=null)
        {
            bikedb.close();
        }
    }
    /**
     * Closes the helper after the superclass has finished its own teardown.
     */
    protected void onDestroy() {
        super.onDestroy();
        closedb();
    }
    public void btncancel_click(View view) {
        closedb();
        Intent newIntent = new Intent(getApplicationContext(),listvc.class);
        newIntent.putExtras(pvcbundle);
        startActivityForResult(newIntent,0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the header row does nothing; the header occupies list position 0.
        if (view!=vheader) {
            try {
                // Subtracts one because the header view shifts every data row down by one
                // position; arrdata index 0 is list position 1.
                Bundle d = arrdata.get(position - 1);
                // Remembering ar lets the camera listener, which runs when the animation moves the
                // map, reopen this station's info window.
                currentar=d.getString("ar");
                LatLng latLng= new LatLng(Double.parseDouble(d.getString("lat")),Double.parseDouble(d.getString("lng")));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map
                        .zoom(16)                   // Sets the zoom
                        .tilt(40)                   // Sets the tilt of the camera
                        .build();
                mmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }catch (Exception e) {}
        }
    }

    public void onPause() {
        super.onPause();
        // Stops the periodic reload while the activity is hidden so no network or database work is
        // triggered in the background.
        timer.cancel();
    }
    public void onResume() {
        super.onResume();
        try
        {
            // Cancels the previous timer before replacing it, so pausing and resuming never leaves
            // two schedules running.
            timer.cancel();
            reloadTask=new mytt();
            timer=new Timer();
            // Delay 0 fires the first reload immediately, then every 30,000 ms, matching the
            // 30-second throttle in getBikeDataFromServer.
            timer.scheduleAtFixedRate(reloadTask,0,30000);
        }
        catch (Exception e)
        {
            Log.wtf(clsname, e.getLocalizedMessage());
        }
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bikevc);
        tblview=findViewById(R.id.tblview);
        tblview.setOnItemClickListener(this);

        //create header view
        vheader=(ViewGroup) LayoutInflater.from(this).inflate(R.layout.bikecell,tblview,false);
        TextView txttime=vheader.findViewById(R.id.txttime);
        txttime.setVisibility(View.GONE);
        TextView txtdistance=vheader.findViewById(R.id.txtdistance);
        txtdistance.setVisibility(View.GONE);
        // Keeps the RGB of the navigation colour and forces alpha to 0xB2, making the header
        // partly transparent.
        vheader.setBackgroundColor(app.navbgint&0xFFFFFF|0xB2000000);
        app.adjustUIColor(vheader);
        tblview.setFooterDividersEnabled(false);
        tblview.addHeaderView(vheader);
        arrpin=new ArrayList<Marker>();
        // The helper must exist before the map callback or the first reload, both of which query
        // it.
        bikedb=new bikedbhelper(this);
        mapfm=(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);

        // Map setup continues asynchronously in onMapReady; mmap stays null until then.
        mapfm.getMapAsync(this);
        mapfm.getView().setTag(R.string.adjustuicolor,true);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping an info window only closes it.
        marker.hideInfoWindow();
    }

    /**
     * Centres the map on the current or default location and installs the listener that keeps
     * station markers in sync with the visible area.
     */
    @Override
    public void onMapReady(final GoogleMap map) {try {
        mmap=map;
        map.setOnInfoWindowClickListener(this);
        map.setMyLocationEnabled(true);
        Location loc=app.currentLocation;
        if (loc==null)
        {
            loc=new Location("gps");
            loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
            loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
        }
        // Two animations are issued in a row; the second, tilted zoom-16 view replaces the zoom-13
        // one because a new camera animation cancels the running one.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(loc.getLatitude(), loc.getLongitude()))      // Sets the center of the map
                .zoom(16)                   // Sets the zoom
                .tilt(40)                   // Sets the tilt of the camera
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Converts the centre and two opposite corners of the map view into coordinates;
                // only the corners feed the bounding box below.
                Point p1 = new Point(mapfm.getView().getWidth()/2, mapfm.getView().getHeight()/2);
                LatLng ca=map.getProjection().fromScreenLocation(p1);

                Point p2=new Point(0,0);
                LatLng c1 =map.getProjection().fromScreenLocation(p2);

                Point p3=new Point(mapfm.getView().getWidth(), mapfm.getView().getHeight());
                LatLng c2 =map.getProjection().fromScreenLocation(p3);

                double lat1,lat2,lng1,lng2;
                // Orders each corner pair into min and max, since the screen's top-left corner has
                // the larger latitude and tilt or rotation can swap either axis.
                if (c1.latitude>c2.latitude)
                {
                    lat1=c2.latitude;
                    lat2=c1.latitude;
                }else {
                    lat1=c1.latitude;
                    lat2=c2.latitude;
                }
                if (c1.longitude>c2.longitude)
                {
                    lng1=c2.longitude;
                    lng2=c1.longitude;
                }else {
                    lng1=c1.longitude;
                    lng2=c2.longitude;
                }
                // Fetches only stations inside the visible box; with a box of 25.03 to 25.05
                // latitude, a station at 25.06 is not returned and gets no marker.
                String sql=String.format(Locale.US,"select * from bike where lat>=%f and lat<=%f and lng>=%f and lng<=%f",lat1,lat2,lng1,lng2);
                ArrayList<Bundle> arr=bikedb.querybundle(sql);

                //remove invisible
                int i;
                // Walks backwards so removing an element does not shift the indices still to be
                // visited.
                for (i=arrpin.size()-1;i>=0;i--)
                {
                    Marker pin=arrpin.get(i);
                    LatLng p=pin.getPosition();
                    if (!(p.latitude>=lat1 && p.latitude<=lat2 && p.longitude>=lng1 && p.longitude<=lng2))
                    {
                        pin.remove();
                        arrpin.remove(i);
                    }
                }
                for (i=0;i<arr.size();i++)
                {
                    Bundle d=arr.get(i);
                    LatLng p=new LatLng(Double.parseDouble(d.getString("lat")), Double.parseDouble(d.getString("lng")));
                    //add marker
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each marker icon is the bikemark layout filled with the sbi and bemp counts,
                    // then rendered to a bitmap.
                    View markview = inflater.inflate(R.layout.bikemark, null);
                    TextView txtsbi= markview.findViewById(R.id.txtsbi);
                    txtsbi.setText(d.getString("sbi"));
                    TextView txtbemp= markview.findViewById(R.id.txtbemp);
                    txtbemp.setText(d.getString("bemp"));


                    MarkerOptions pinoption=new MarkerOptions().position(p).title(d.getString("sna")).snippet(d.getString("ar")).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(bikevc.this, markview)));
                    // Markers are matched by title (station name), so a station already on the map
                    // keeps its old marker and icon even if the counts changed.
                    Boolean badd=true;
                    for (Marker pin:arrpin)
                    {
                        if (pin.getTitle().equals(pinoption.getTitle()))
                        {
                            badd=false;
                            break;
                        }
                    }
                    if (badd)
                    {
                        Marker pin =map.addMarker(pinoption);
                        arrpin.add(pin);
                    }
                }

                // Reopens the info window of the station chosen in the list once its marker is
                // present after the camera move.
                if (currentar.length()>0)
                {
                    for (Marker m:arrpin)
                    {
                        if (m.getSnippet().equals(currentar))
                        {
                            m.showInfoWindow();
                        }
                    }
                }
            }
        });
            } catch (Exception e) {
        Log.wtf(clsname, e.getLocalizedMessage());
    }
    }

    // renders a view into a bitmap for use as a marker icon
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The display sizes carry no MeasureSpec mode bits, so they act as UNSPECIFIED specs and
        // the view measures to its natural content size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    public void mizUrlConnectionDidFailWithError(Exception e, mizurlconnection urlconnection) {

    }

    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File tmpfile, mizurlconnection conn) {

    }

    /**
     * Parses the text-marker page format: applies configured replacements, optionally skips to a
     * start marker, cuts out the markers block, then reads station fields one after another until
     * one is missing.
     */
    public void doksbike(String tmphtml, mizurlconnection conn)
    {
        try {
            NSDictionary dd = (NSDictionary) app.mdkey.get("bike");
            NSArray arr = (NSArray) dd.get("replace");
            // Each replace entry swaps every occurrence of k with v before parsing, letting
            // configuration patch the page text.
            for (int i = 0; i < arr.count(); i++) {
                NSDictionary d = (NSDictionary) arr.objectAtIndex(i);
                String k = d.get("k").toString();
                String v = d.get("v").toString();
                tmphtml = tmphtml.replace(k, v);
            }
            mizstr o = new mizstr(tmphtml);

            // Key "0" gives an optional start marker; if it is configured but not found, the page
            // is ignored and no rows are touched.
            String gostr = app.getndstr(dd, "0", "");
            if (gostr.length() > 0) {
                if (o.GoBeginPoint(gostr) == false) {
                    return;
                }
            }

            o.fr = app.getndstr(dd, "1", "var markers");
            o.rr = app.getndstr(dd, "2", "}];");
            String json = o.GetNext();
            // notFoundStr is compared by reference, so this relies on GetNext returning that very
            // object when nothing matches; the same holds in the loop below.
            if (json == o.notFoundStr) return;

            mizstr om = new mizstr(json);
            String lat, lng, sna, sno, ar, sbi, bemp, str;
            SQLiteDatabase db = bikedb.mydb;
            // Deleting the city's old rows and inserting the new ones in one transaction means
            // readers never see a half-replaced city.
            db.beginTransaction();
            String sql;
            sql = String.format(Locale.getDefault(), "delete from bike where city='%d'", conn.tag);
            db.execSQL(sql);
            int pos;
            // One parse timestamp is shared by every row of this batch; the adapter later reads it
            // back with the same yyyyMMddHHmmss pattern.
            String mday = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

            // Each pass reads seven fields in a fixed order from the current cursor of om; the
            // first missing field ends the loop, so a trailing incomplete station is dropped
            // rather than stored.
            while (1 == 1) {
                om.fr = app.getndstr(dd, "3", "lat: '");
                om.rr = app.getndstr(dd, "4", "'");
                str = om.GetNext();
                if (str != om.notFoundStr) lat = str;
                else break;

                om.fr = app.getndstr(dd, "5", "lng: '");
                om.rr = app.getndstr(dd, "6", "'");
                str = om.GetNext();
                if (str != om.notFoundStr) lng = str;
                else break;

                om.fr = app.getndstr(dd, "7", "name: '");
                om.rr = app.getndstr(dd, "8", "'");
                str = om.GetNext();
                if (str != om.notFoundStr) sna = str;
                else break;

                om.fr = app.getndstr(dd, "9", "</a><br>");
                om.rr = app.getndstr(dd, "10", "<");
                str = om.GetNext();
                if (str != om.notFoundStr) sno = str;
                else break;

                om.fr = app.getndstr(dd, "11", "地址：");
                om.rr = app.getndstr(dd, "12", "<");
                str = om.GetNext();
                if (str != om.notFoundStr) {
                    ar = str;
                    // When the address holds that city-name literal, everything up to and
                    // including the first district character is dropped, leaving the street part.
                    if (ar.contains("高雄市")) {
                        pos = ar.indexOf("區");
                        if (pos != -1) {
                            ar = ar.substring(pos + 1);
                        }
                    }
                } else break;

                om.fr = app.getndstr(dd, "13", "目前數量：");
                om.rr = app.getndstr(dd, "14", "　");
                str = om.GetNext();
                if (str != om.notFoundStr) sbi = str;
                else break;

                om.fr = app.getndstr(dd, "15", "剩餘空位：");
                om.rr = app.getndstr(dd, "16", "'");
                str = om.GetNext();
                if (str != om.notFoundStr) bemp = str;
                else break;

                // Bound parameters are used for the scraped values, so quotes or other special
                // characters in names are stored as text.
                db.execSQL("insert into bike (sno,sna,sbi,bemp,mday,lat,lng,ar,city) values(?,?,?,?,?,?,?,?,?)", new Object[]{sno, sna, sbi, bemp, mday, lat, lng, ar, Integer.toString(conn.tag)});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // The refresh time is recorded only after the commit, which is what the 30-second
            // check in getBikeDataFromServer reads.
            settingseditor.putLong("lastupdatebike" + Integer.toString(conn.tag), new Date().getTime());
            settingseditor.commit();
            reloadtbl();
        }catch (Exception e)
        {
            Log.wtf(clsname,e.getLocalizedMessage());
        }
    }
    @Override
    public void mizUrlConnectionDidFinishLoadingHTML(String tmphtml, mizurlconnection conn) {
        if (app.version().equals("com.ralleza.ksbus"))
        {
            doksbike(tmphtml,conn);
        }else
        {
            try {
                NSDictionary dd = (NSDictionary) app.mdkey.get("bike");
                NSArray arr = (NSArray) dd.get("replace");
                for (int i = 0; i < arr.count(); i++) {
                    NSDictionary d = (NSDictionary) arr.objectAtIndex(i);
                    String k = d.get("k").toString();
                    String v = d.get("v").toString();
                    tmphtml = tmphtml.replace(k, v);
                }
                String json;
                mizstr o = new mizstr(tmphtml);

                String gostr = app.getndstr(dd, "0", "");
                if (gostr.length() > 0) {
                    if (o.GoBeginPoint(gostr) == false) {
                        return;
                    }
                }
                o.fr = app.getndstr(dd, "1", "arealist='");
                o.rr = app.getndstr(dd, "2", "'");
                json = o.GetNext();
                if (json == o.notFoundStr) return;

                // Pluses are protected before decoding so they survive as literal pluses; for
                // example "a+b%20c" becomes "a%2Bb%20c", decodes to "a+b c", and the final replace
                // finds nothing left to change.
                json = URLDecoder.decode(json.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
                JSONObject dret = new JSONObject(json);

                SQLiteDatabase db = bikedb.mydb;
                db.beginTransaction();
                String sql;
                sql = String.format(Locale.getDefault(), "delete from bike where city='%d'", conn.tag);
                db.execSQL(sql);
                Iterator<String> iter = dret.keys();
                // Each key's value is one station; a station missing any field is logged and
                // skipped while the others are still inserted.
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        JSONObject d = dret.getJSONObject(key);
                        db.execSQL("insert into bike (sno,sna,sbi,bemp,mday,lat,lng,ar,city) values(?,?,?,?,?,?,?,?,?)", new Object[]{d.getString("sno"), d.getString("sna"), d.getString("sbi"), d.getString("bemp"), d.getString("mday"), d.getString("lat"), d.getString("lng"), d.getString("ar"), Integer.toString(conn.tag)});
                    } catch (Exception e) {
                        Log.wtf(clsname,e.getLocalizedMessage());
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
                settingseditor.putLong("lastupdatebike" + Integer.toString(conn.tag), new Date().getTime());
                settingseditor.commit();
                reloadtbl();
            }catch (Exception e)
            {
                Log.wtf(clsname,e.getLocalizedMessage());
            }
        }
    }
    /**
     * Runs on the Timer thread and only posts a message, so the reload itself runs through
     * reloadHandler.
     */
    private class mytt extends TimerTask
    {
        @Override
        public void run() {
            reloadHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Adapter over the current station list; arr is swapped in place by reloadtbl before
     * notifyDataSetChanged.
     */
    public class vcAdapter extends BaseAdapter {
        SimpleDateFormat dfmdhm=new SimpleDateFormat("M/d HH:mm", Locale.getDefault());
        SimpleDateFormat dfymdhms=new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
        public ArrayList<Bundle> arr;
        public vcAdapter(ArrayList<Bundle> a)
        {
            arr=a;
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
            View v=convertView;
            Bundle d=arr.get(position);
            // A row marked nativead shows the shared ad view instead of a station cell.
            if (d.containsKey("nativead"))
            {
                v=app.nativead;
            }else {
                Boolean isnativeadview=false;
                // A recycled view that is the ad view is not reused as a station cell; a fresh
                // cell is inflated instead.
                if (v!=null && v.equals(app.nativead)) isnativeadview=true;
                if (v == null || isnativeadview) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.bikecell, parent, false);
                }
                try {
                    TextView txtsbi = v.findViewById(R.id.txtsbi);
                    TextView txtbemp = v.findViewById(R.id.txtbemp);
                    TextView txtsna = v.findViewById(R.id.txtsna);
                    TextView txttime = v.findViewById(R.id.txttime);
                    TextView txtdistance = v.findViewById(R.id.txtdistance);

                    if (txtsbi != null) txtsbi.setText(d.getString("sbi"));
                    if (txtbemp != null) txtbemp.setText(d.getString("bemp"));
                    if (txtsna != null) txtsna.setText(d.getString("sna"));

                    if (txttime != null) {
                        String str = d.getString("mday");
                        // mday is stored as yyyyMMddHHmmss and shown as month/day hour:minute; for
                        // example 20240305143000 shows as 3/5 14:30.
                        Date date = dfymdhms.parse(str);
                        txttime.setText(this.dfmdhm.format(date));
                    }

                    Location loc = app.currentLocation;
                    if (loc == null) {
                        loc = new Location("gps");
                        loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
                        loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
                    }
                    Location loc2 = new Location("gps");
                    loc2.setLatitude(Double.parseDouble(d.getString("lat")));
                    loc2.setLongitude(Double.parseDouble(d.getString("lng")));
                    // Distance runs from the station to the current or default location, in
                    // metres.
                    float distance = loc2.distanceTo(loc);
                    String str;
                    // Above 1000 m the value is shown in kilometres with one decimal, otherwise in
                    // whole metres; for example 1534 m shows as 1.5 with the kilometre suffix and
                    // 820 m as 820 with the metre suffix.
                    if (distance > 1000) {
                        str = String.format(Locale.getDefault(), "%.1f公里", distance / 1000);
                    } else str = String.format(Locale.getDefault(), "%.0f公尺", distance);
                    if (txtdistance != null) txtdistance.setText(str);
                } catch (Exception e) {

                }
            }
            return v;
        }
    }
}
