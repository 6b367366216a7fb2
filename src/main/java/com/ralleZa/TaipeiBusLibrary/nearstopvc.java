/*
 * Shows bus stops near the device in two linked views: a list of the ten stored stops closest to
 * the current location (or the default point in ApplicationBanner.ndlocalize when none is known),
 * filtered by the search box, and a map that draws a labelled marker for each stop inside the
 * visible area after every camera move. Both views read the database helper in mizsql, which
 * onResume opens and reloads and which FirstDownloadDBSuccess reopens after a download. Tapping a
 * row calls gostop, which fills the tmpnearstop table and opens listbystgroupvc. A row's button
 * moves the map to that stop instead.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

public class nearstopvc extends templatevc implements
        ListView.OnItemClickListener,
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        View.OnFocusChangeListener {
    EditText txtsearch;
    ViewGroup vheader;
    private ListView tblview;

    /**
     * Rows from the last reloadtbl query. onItemClick indexes this list by row position, so it
     * must stay the same list the adapter shows.
     */
    ArrayList<Bundle> arrdata;
    vcAdapter adapter;
    private Bundle pvcbundle;
    private DataBaseHelper mizsql;

    SupportMapFragment mapfm;
    private GoogleMap mmap;
    /**
     * Markers now on the map. The camera listener removes those that leave the view and adds only
     * names not already here, so each stop appears once.
     */
    ArrayList<Marker> arrpin;
    /**
     * Matched against marker snippets after each camera move. While it is empty, no info window is
     * opened.
     */
    String currentar = "";

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // While the search box has focus, the map is removed from the layout. Losing focus
        // restores it and hides the keyboard, which is how the row button's clearFocus brings the
        // map back.
        if (v == txtsearch) {
            if (hasFocus) {
                mapfm.getView().setVisibility(View.GONE);
            } else {
                mapfm.getView().setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtsearch.getWindowToken(), 0);
            }
        }
    }

    /**
     * Re-runs the nearest-stop query with the current search text and gives the rows to the list.
     * The adapter is created on the first call and reused after that. Any failure is only logged,
     * and the previous rows stay on screen.
     */
    private void reloadtbl() {
        try {


            String sql;
            String wherestr = "";
            Location loc = app.currentLocation;

            // With no known fix, the stored default coordinates are used, so the list can still be
            // ordered.
            if (loc == null)
            {
                loc=new Location("gps");
                loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
                loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));

            }

            // Signs are dropped here, so the ordering below compares stop coordinates against
            // absolute values.
            double lat = Math.abs(loc.getLatitude());
            double lng = Math.abs(loc.getLongitude());

            if (txtsearch.getText().length() > 0) {
                // Matches the text anywhere in the stop name. %% gives a literal percent and
                // single quotes are doubled, so typing ab gives like '%ab%'.
                wherestr = String.format(" and st like '%%%s%%'", txtsearch.getText().toString().replace("'", "''"));
            }
            // Groups stmap by stop name, takes the smallest lat and lng for each stop, sorts by
            // squared planar distance and keeps 10. Locale.US keeps a dot as the decimal
            // separator. Example: from 25.00,121.50, a stop at 25.01,121.52 scores
            // 0.0001+0.0004=0.0005.
            sql = String.format(Locale.US, "select st, (select min(lat) from stmap where st=a.st)lat,(select min(lng) from stmap where st=a.st)lng,rowid _id from stmap a where 1=1 %s group by st order by (lat-%f)*(lat-%f)+(lng-%f)*(lng-%f) limit 10", wherestr, lat, lat, lng, lng);
            arrdata = mizsql.querybundle(sql);

            if (tblview.getAdapter() == null) {
                adapter = new vcAdapter(arrdata);
                tblview.setAdapter(adapter);
            } else {
                adapter.arr = arrdata;
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
        }
    }

    /**
     * Binds stop rows to nearstopcell views. A row that has a nativead key shows the app's shared
     * ad view instead.
     */
    public class vcAdapter extends BaseAdapter {
        SimpleDateFormat dfmdhm = new SimpleDateFormat("M/d HH:mm", Locale.getDefault());
        SimpleDateFormat dfymdhms = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        public ArrayList<Bundle> arr;
        public int selectedpos;

        public vcAdapter(ArrayList<Bundle> items) {
            this.arr = items;
            this.selectedpos = -1;
        }

        public int getCount() {
            return arr.size();
        }

        public Object getItem(int position) {
            return arr.get(position);

        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Bundle d = arr.get(position);
            if (d.containsKey("nativead")) {

                v = app.nativead;
            } else {
                // A recycled view may be the shared ad view, which has none of the cell's widgets.
                // In that case a fresh cell is inflated instead of reusing it.
                Boolean isnativeadview = false;
                if (v != null) {
                    if (v.equals(app.nativead)) {
                        isnativeadview = true;
                    }
                }
                if (v == null || isnativeadview) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.nearstopcell, parent, false);
                }
                try {

                    String st = d.getString("st");

                    TextView txtsna = v.findViewById(R.id.txtsna);
                    TextView txtdistance = v.findViewById(R.id.txtdistance);
                    Button btngomap = v.findViewById(R.id.btngomap);

                    app.adjustButton(btngomap);

                    // The route count is cached in the row bundle under cc, so the count query
                    // runs only the first time a row is bound.
                    if (d.containsKey("cc")) {
                        btngomap.setText(String.format("%s條路線", d.getString("cc")));

                    } else {
                        // Counts st rows for this stop whose linefrom equals a non-empty linefrom0
                        // or linefrom1 of the same line.
                        String sql = String.format("select count(*) as cc from st a,line b  where a.st='%s' and a.lineid=b.lineid and (b.linefrom0>'' and a.linefrom=b.linefrom0 or b.linefrom1>'' and a.linefrom=b.linefrom1)", st);

                        ArrayList<Bundle> rows = mizsql.querybundle(sql);
                        if (rows.size() > 0) {
                            Bundle nd = rows.get(0);
                            d.putString("cc", nd.getString("cc"));
                            btngomap.setText(String.format("%s條路線", nd.getString("cc")));
                        } else {
                            btngomap.setText("");
                        }
                    }
                    // Final copies let the click listener capture this row's coordinates.
                    final double lat = Double.parseDouble(d.getString("lat"));
                    final double lng = Double.parseDouble(d.getString("lng"));

                    btngomap.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {

                                // Clearing focus fires onFocusChange, which makes the map visible
                                // again before the camera moves.
                                txtsearch.clearFocus();

                                LatLng latLng = new LatLng(lat, lng);
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(latLng)
                                        .zoom(16)
                                        .tilt(40)      // Sets the tilt of the camera to 40 degrees
                                        .build();                   // Creates a CameraPosition from the builder
                                // If onMapReady has not yet set mmap, the exception is swallowed
                                // and the tap does nothing.
                                mmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            } catch (Exception ignored) {
                            }

                        }
                    });

                    if (txtsna != null) {
                        txtsna.setText(d.getString("st"));
                    }
                    // Same fallback as reloadtbl, so the shown distance is measured from the same
                    // point the list was sorted by.
                    Location loc = app.currentLocation;

                    if (loc == null)
                    {
                        loc=new Location("gps");
                        loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
                        loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));

                    }

                    Location loc2=new Location("gps");
                    loc2.setLatitude(Double.parseDouble(d.getString("lat")));
                    loc2.setLongitude(Double.parseDouble(d.getString("lng")));

                    // Straight-line distance in metres. Above 1000 it is shown divided by 1000
                    // with one decimal (1534 gives 1.5); otherwise it is shown as whole metres
                    // (420 gives 420).
                    float distance = loc2.distanceTo(loc);
                    String str = "";
                    if (distance > 1000) {
                        str = String.format(Locale.getDefault(), "%.1f公里", distance / 1000);
                    } else {
                        str = String.format(Locale.getDefault(), "%.0f公尺", distance);
                    }
                    if (txtdistance != null) {
                        txtdistance.setText(str);
                    }

                } catch (Exception e) {
                    // A failure leaves the cell partly filled, but the view is still returned.
                    Log.wtf(clsname, e.getLocalizedMessage());
                }

            }
            return v;
        }
    }

    /**
     * Null-safe, so it can run both on cancel and on destroy.
     */
    private void closedb() {
        if (mizsql != null) {
            mizsql.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closedb();
    }

    /**
     * Closes the database before handing over to listvc with pvcbundle as extras, request code 0.
     */
    public void btncancel_click(View v) {
        closedb();
        Intent newIntent = new Intent(getApplicationContext(), listvc.class);
        newIntent.putExtras(pvcbundle);
        startActivityForResult(newIntent, 0);
    }

    /**
     * Uses its own helper, separate from the mizsql field, and closes it. Does nothing if the database file is
     * missing or the stop has no routes; otherwise stores every route through the stop in
     * tmpnearstop and opens listbystgroupvc.
     */
    void gostop(String st) {
        // Any exception, including one from the database, is discarded and no screen opens.
        try {
            DataBaseHelper mizsql;
            mizsql = new DataBaseHelper(this);
            if (!mizsql.checkDataBase()) {
                return;
            }
            mizsql.openDataBase();
            // For each line through the stop, dirid is 0 when the stop's linefrom equals the
            // line's linefrom0 and 1 otherwise. nextst is the next stop by uid on the same line,
            // direction and city, or the previous stop when there is no next one. Rows are sorted
            // by nextst, then linename.
            String sql = String.format("select * from (select * from (select a.lineid,a.linefrom,a.lineto,a.st,a.city,b.linename,case when a.linefrom=b.linefrom0 then 0 else 1 end as dirid,'' as dir,  case when (select st from st where linefrom=a.linefrom and lineid=a.lineid and city=a.city and uid>a.uid order by uid limit 1)  >'' then (select st from st where linefrom=a.linefrom and lineid=a.lineid and city=a.city and uid>a.uid order by uid limit 1) else  (select st from st where linefrom=a.linefrom and lineid=a.lineid and city=a.city and uid<a.uid order by uid desc limit 1) end as nextst from st a,line b  where a.st='%s' and a.lineid=b.lineid and a.city=b.city) a) c order by nextst,linename", st);
            ArrayList<Bundle> arr = mizsql.querybundle(sql);
            if (arr.size() > 0) {
                // Dropped and rebuilt on each call, so the table holds only this stop's routes.
                mizsql.execute("DROP TABLE IF EXISTS tmpnearstop");

                sql = "create table tmpnearstop (lineid TEXT,linefrom TEXT,lineto TEXT,st TEXT,city TEXT,linename TEXT,dirid TEXT,dir TEXT,keyst TEXT)";
                mizsql.execute(sql);
                for (int i = 0; i < arr.size(); i++) {
                    Bundle nd = arr.get(i);
                    // nextst is stored in the keyst column.
                    sql = String.format(Locale.getDefault(), "INSERT INTO tmpnearstop (lineid,linefrom,lineto,st,city,linename,dirid,dir,keyst) values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                            nd.getString("lineid"), nd.getString("linefrom"), nd.getString("lineto"), nd.getString("st"), nd.getString("city"), nd.getString("linename"), nd.getString("dirid"), nd.getString("dir"), nd.getString("nextst")

                    );
                    mizsql.execute(sql);

                }

                // Passes the stop name and two fixed flags to listbystgroupvc, which reads its
                // rows from tmpnearstop.
                Intent newIntent = new Intent(getApplicationContext(), listbystgroupvc.class);
                Bundle d = new Bundle();
                d.putString("st", st);
                d.putBoolean("isSwitchable",false);
                d.putBoolean("initSwitchStatus",true);

                newIntent.putExtras(d);
                startActivity(newIntent);
            }
            mizsql.close();

        } catch (Exception ignored) {
        }
    }

    /**
     * The position indexes arrdata directly, because the list has no header rows.
     */
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        try {
            final String st = arrdata.get(position).getString("st");
            gostop(st);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void FirstDownloadDBSuccess() {
        super.FirstDownloadDBSuccess();
        closedb();
        if (mizsql.checkDataBase()) {
            mizsql.openDataBase();
            reloadtbl();
            moveMaptoCurrentLocation();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mizsql != null) {
            if (mizsql.checkDataBase()) {
                mizsql.openDataBase();
                reloadtbl();
            }
        }

        if (app.dbtask == null || app.dbtask.getStatus() != AsyncTask.Status.RUNNING) {//背景沒有下載資料庫在執行才做
            if (mizsql == null) {
                mizsql = new DataBaseHelper(this);
            }
            if (!mizsql.checkDataBase()) {
                showDBProgressDialog();
            }


            app.dbtask = new dbupdateastask(this);
            app.dbtask.execute();
        }

    }

    private Bundle bundle;
    TimerTask tt;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearstopvc);

        txtsearch = findViewById(R.id.txtsearch);
        tblview = findViewById(R.id.tblview);
        tblview.setOnItemClickListener(this);
        tblview.setFooterDividersEnabled(false);
        arrpin = new ArrayList<>();
        mizsql = new DataBaseHelper(this);
        txtsearch.setOnFocusChangeListener(this);
        // Every edit re-queries the list and moves the cursor to the end of the text.
        txtsearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                txtsearch.setSelection(s.toString().length());
                reloadtbl();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // The map loads asynchronously; onMapReady sets mmap, and code that moves the camera
        // depends on it.
        mapfm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mapfm.getMapAsync(this);
        mapfm.getView().setTag(R.string.adjustuicolor, true);


    }

    /**
     * Returning true consumes the tap, so the map does not run its default behaviour of centering
     * on the marker and opening its info window.
     */
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Tapping an open info window only closes it.
     */
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }


    /**
     * Uses the same default point as the list when there is no fix. It animates to zoom 13, then
     * to a zoom 16 view tilted 40 degrees at the same point. It needs mmap to be set.
     */
    public void moveMaptoCurrentLocation() {
        Location loc = app.currentLocation;

        if (loc == null) {
            loc=new Location("gps");
            loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
            loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
        }
        mmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .zoom(16)
                .tilt(40)      // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        mmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Stores the map, registers the tap listeners, enables the my-location layer and centers the
     * camera. Then it adds the camera listener that keeps the markers in step with the visible
     * area. If a call throws, the rest is skipped and only logged.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        try {

            mmap = map;
            map.setOnInfoWindowClickListener(this);
            map.setOnMarkerClickListener(this);
            map.setMyLocationEnabled(true);

            moveMaptoCurrentLocation();
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    //定出地圖中心點及左上右下座標
                    Point ptcenter = new Point(mapfm.getView().getWidth() / 2, mapfm.getView().getHeight() / 2);
                    map.getProjection().fromScreenLocation(ptcenter);

                    // The top-left and bottom-right screen corners give two opposite map corners.
                    // The comparisons below sort them into south/north and west/east bounds
                    // whichever way round they come.
                    Point pt = new Point(0, 0);
                    LatLng n = map.getProjection().fromScreenLocation(pt);
                    Point pt2 = new Point(mapfm.getView().getWidth(), mapfm.getView().getHeight());
                    LatLng s = map.getProjection().fromScreenLocation(pt2);


                    double latn, lats, lnge, lngw;
                    if (n.latitude > s.latitude) {
                        lats = s.latitude;
                        latn = n.latitude;
                    } else {
                        latn = s.latitude;
                        lats = n.latitude;
                    }
                    if (n.longitude > s.longitude) {
                        lnge = n.longitude;
                        lngw = s.longitude;
                    } else {
                        lngw = n.longitude;
                        lnge = s.longitude;
                    }
                    ArrayList<Bundle> arr;

                    //選取範圍內的站牌
                    String sql = String.format(Locale.US, "select st, (select min(lat) from stmap where st=a.st)lat,(select min(lng) from stmap where st=a.st)lng from stmap a where lat>=%f and lat<=%f and lng>=%f and lng<=%f group by st",
                            lats, latn, lngw, lnge);
                    // Uses the same smallest lat and lng per stop as reloadtbl, so each marker
                    // sits at the point used for the list's distance.
                    arr = mizsql.querybundle(sql);


                    //移除不在範圍內的既有站牌
                    for (int i = arrpin.size() - 1; i >= 0; i--) {
                        Marker pin = arrpin.get(i);

                        LatLng p = pin.getPosition();
                        if (!(p.latitude >= lats && p.latitude <= latn
                                && p.longitude >= lngw && p.longitude <= lnge)) {
                            pin.remove();
                            arrpin.remove(i);
                        }
                    }


                    for (int i = 0; i < arr.size(); i++) {
                        Bundle d = arr.get(i);
                        LatLng p = new LatLng(Double.parseDouble(d.getString("lat")), Double.parseDouble(d.getString("lng")));

                        // Each stop's label is inflated, coloured with app.arrcolor[0] and a
                        // contrasting text colour, and rendered to a bitmap that becomes the
                        // marker icon.
                        View markview = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nearstopmark, null);
                        TextView txtst = markview.findViewById(R.id.txtst);
                        txtst.setText(d.getString("st"));
                        txtst.setBackgroundColor(app.arrcolor[0]);
                        txtst.setTextColor(Colour.blackOrWhiteContrastingColor(app.arrcolor[0]));


                        MarkerOptions pinoption = new MarkerOptions().position(p)
                                .title(d.getString("st"))
                                .snippet(d.getString(""))
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(nearstopvc.this, markview)));

                        // Markers are matched by title (the stop name), so a stop already added on
                        // an earlier camera move is not added again.
                        Boolean badd = true;
                        for (Marker pin : arrpin) {
                            if (pin.getTitle().equals(pinoption.getTitle())) {
                                badd = false;
                                break;
                            }
                        }
                        if (badd) {
                            Marker pin = map.addMarker(pinoption);
                            arrpin.add(pin);
                        }

                    }

                    if (currentar.length() > 0) {
                        for (Marker m : arrpin) {
                            if (m.getSnippet().equals(currentar)) {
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

    /**
     * Renders a view that is not attached to any window into a bitmap. The view is measured with
     * the screen width and height as specs, laid out over the full screen, and drawn onto an
     * ARGB_8888 bitmap of its measured size. The context must be an Activity because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

}
