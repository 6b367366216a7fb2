/*
 * Shows one day's train timetable as a swipeable strip of stations, where each page lists the
 * trains stopping at that station in departure order. preparedb makes sure a per-day SQLite file
 * exists for the chosen date: it deletes stale files and starts a download when the file is
 * missing. relocation then picks a centre station, either by id or nearest to the device, and
 * builds arrdata, a window of stations around it. fragAdapter cycles 100 pages over arrdata by
 * modulo, and fragready fills each page through the shared mysql helper. For today's date,
 * scrolling to a station of kind tra schedules an HTML fetch, and the parsed delays are merged
 * into the visible page's rows.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class trainvc extends templatevc implements AdapterView.OnItemClickListener,ViewPager.OnPageChangeListener,Isitedialog,Imizurlconnection{
    /**
     * arrdata is the station window the pager pages over; page i shows the station at i %
     * arrdata.size().
     */
    ArrayList<Bundle> arrdata0,arrdata1,arrdata;
	Bundle currentnd;
	AlertDialog diaBox;
	/**
	 * currentstid is the station of the selected page, or of the station chosen in the site
	 * dialog, and is the centre relocation uses when the date changes; an empty value makes
	 * relocation pick the nearest station instead.
	 */
	String nativestid="",currentstid="";
	dltraindbtask dbtask;
	int initsegdir;
	Boolean isaddline,istbl0selected=false,istbl1selected=false;
	ProgressBar progressBar;
	public SimpleDateFormat dfymd,dfmdw;
	Date ddate,lastokdate;
	ImageButton btndate;
	Button btnhome;
	TextView lblnavtitle;
    public long caltmptime;
	private CalendarView calendarView;
	private AlertDialog dateDialog;
    private FragmentManager fragmentManager;
    SlidingTabLayout tabLayout;
    private ViewPager mPager;
    private fragAdapter fragadapter;
    fragtrain currentfg;
    int totalpage=0;
	ListView tblview0,tblview1;
	Timer timer;
	mizurlconnection conn;
	/**
	 * Departure time of the row last scrolled to on any page, so that other pages open at the same
	 * time; while it is empty, fragready falls back to the current time.
	 */
	String userscrollnow="";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1 && resultCode==RESULT_OK){
            reloadData();
        }
    }
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
	}
			
	/**
	 * Only one delay request is kept in flight: a running one is cancelled before the new one
	 * starts, and its HTML result arrives in mizUrlConnectionDidFinishLoadingHTML.
	 */
	void gettraindelay(){
		if(conn!=null && conn.getStatus()==AsyncTask.Status.RUNNING){
			conn.cancel(true);
		}
		NSDictionary traind=(NSDictionary) app.mdkey.get("train");
		String url=app.getndstr(traind,"url1", "http://twtraffic.tra.gov.tw/twrail/mobile/StationSearchResult.aspx?searchdate=%s&fromstation=%s");
		// The configured template may use "%@" placeholders, which are turned into "%s" so that
		// String.format can fill in the date and station id in that order.
		url=url.replace("%@", "%s");
		url=String.format(url, app.dfymd.format(ddate),currentstid);
		conn=new mizurlconnection(this, app, url);
		conn.conntype=mizurlconnection.connectiontype.HTML;
		conn.execute();
	}

    public void btnlist_click(View v){
        sitedialog site=new sitedialog(this, this,getpathtraindb());
        site.show();
    }
    
    public void btndate_click(View v){
        diaBox.show();
    }
	/**
	 * Rebuilds the station window around stid, or around the station nearest the current location
	 * when stid is empty, then resets the pager to its centre page; it also points mysql at the
	 * selected date's database, which fragready queries later.
	 */
	public void relocation(String stid){
		lblnavtitle.setText(dfmdw.format(ddate));
		lastokdate=ddate;
		String path=getpathtraindb();
		mysql=new dbhelper(this,path);
		String sql;
		int stnum=10;
		Boolean isNewLocation=false;
		if(stid.length()>0){
			sql=String.format("select * from trainst where stid='%s'", stid);
			isNewLocation=true;
		}else{
			// Without a known device position, the configured default latitude and longitude are
			// used.
			Location loc=app.currentLocation;
			if(loc==null){
				loc=new Location("gps");
				loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
				loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
			}
			double lat=Math.abs(loc.getLatitude());
			double lng=Math.abs(loc.getLongitude());
			// Stations are ordered by squared degree distance from the absolute latitude and
			// longitude, so the first row is the nearest.
			sql=String.format("select * from trainst order by (lat-%f)*(lat-%f)+(lng-%f)*(lng-%f)", lat,lat,lng,lng);
		}
		ArrayList<Bundle> found=mysql.querybundle(sql);
		if(found.size()!=0){
			Bundle d=found.get(0);
			if(!isNewLocation){
				nativestid=d.getString("stid");
			}
			// Takes up to stnum stations on each side of the found uid, which is 21 rows for a
			// station well inside the uid range.
			sql=String.format("select * from trainst where uid between %s-%d and %s+%d",d.getString("uid"),stnum,d.getString("uid"),stnum);
			arrdata=mysql.querybundle(sql);
			// A negative value counts the slots missing before the first uid. For example, uid 5
			// gives 5-10-1 = -6, so the six area-14 stations with the highest seq are placed in
			// front, in seq order.
			int uiddiff=Integer.parseInt(d.getString("uid"))-stnum-1;
			if(uiddiff<0){
				sql=String.format("select * from (select * from trainst where area=14 order by seq desc limit %d) a order by seq", Math.abs(uiddiff));
				ArrayList<Bundle> wrapped=mysql.querybundle(sql);
				arrdata.addAll(0,wrapped);
			}else{
				// Near the end of area 14, the window is topped up from the start of area 0. For
				// example, maxuid 100 and uid 95 give 10-(100-95) = 5, so rows outside area 14 are
				// dropped and the first five area-0 stations are appended.
				if(Integer.parseInt(d.getString("area"))==14){
					sql="select max(uid) as maxuid from trainst where area=14";
					ArrayList<Bundle> rows=mysql.querybundle(sql);
					if(rows.size()>0){
						int maxuid=Integer.parseInt(rows.get(0).getString("maxuid"));
						int uid=Integer.parseInt(d.getString("uid"));
						uiddiff=stnum-(maxuid-uid);
						if(uiddiff>0){
							sql=String.format("select * from trainst where area=0 order by seq limit %d",uiddiff);
							rows=mysql.querybundle(sql);
							// The loop stops at index 1, so the row at index 0 is kept whatever
							// its area.
							for(int i=arrdata.size()-1;i>0;i--){
								Bundle station=arrdata.get(i);
								if(Integer.parseInt(station.getString("area"))!=14){
									arrdata.remove(station);
								}
							}
							arrdata.addAll(rows);
						}
					}
				}else{
					// For areas 15 to 18, the window is built only from that area's own stations,
					// repeated as a ring so that it still holds 21 entries.
					if(Integer.parseInt(d.getString("area"))==15 ||
							Integer.parseInt(d.getString("area"))==16 ||
							Integer.parseInt(d.getString("area"))==17 ||
							Integer.parseInt(d.getString("area"))==18){
						int totalnum=stnum+1+stnum;
						sql=String.format("select * from trainst where area='%s'",d.getString("area"));
						arrdata=mysql.querybundle(sql);
						Boolean isstid_exists=false;
						for(Bundle station:arrdata){
							// The test uses the stid argument, so a station found by location
							// (empty stid) leaves the window as the range query built it.
							if(station.getString("stid").equals(stid)){
								isstid_exists=true;
								break;
							}
						}
						if(isstid_exists){
							ArrayList<Bundle> arearows=new ArrayList<Bundle>();
							arearows.addAll(arrdata);
							// The area list is repeated in front until it has at least 21 rows.
							// For example, four stations grow 4, 8, 12, 16, 20, 24, and the trim
							// below then drops rows alternately from the front and the back: 24,
							// 23, 22, 21.
							while(arrdata.size()<totalnum){
								arrdata.addAll(0,arearows);
							}
							int removeindex=0;
							while(arrdata.size()>totalnum){
								if(removeindex==0){
									arrdata.remove(0);
									removeindex=arrdata.size()-1;
								}else{
									arrdata.remove(removeindex);
									removeindex=0;
								}
							}
							// The list is rotated by moving its head to the tail until the wanted
							// station sits at index stnum, the middle of the window; it ends
							// because that station is known to be in the list.
							while(!arrdata.get(stnum).getString("stid").equals(stid)){
								arrdata.add(arrdata.get(0));
								arrdata.remove(0);
							}
						}
					}
				}
			}
			// The page count is fixed at 100, and the pages wrap around arrdata, so swiping keeps
			// cycling through the same stations.
			totalpage=100;
            mPager.setAdapter(fragadapter);
            tabLayout.setViewPager(mPager);
            // With stnum 10 the window is 21 long, so centerindex = 11 + (50-11)/21*21 - 1 = 11 +
            // 21 - 1 = 31, and 31 % 21 = 10 is the middle slot holding the chosen station.
            int i=stnum+1;
			int totalnum=stnum+1+stnum;
            // page near the middle whose station is the selected one
            int centerindex=i+(totalpage/2-i)/totalnum*totalnum-1;
            fragadapter.centerindex=centerindex;
            mPager.setCurrentItem(centerindex);
		}
	}
	
	@Override
	public void dbupdated(Boolean isdone){
		// A failed download shows a toast saying no timetable is yet available for that day; a
		// successful one rebuilds the window around the current station.
		if(!isdone){
			Toast.makeText(getApplicationContext(), "Oops!尚無該日列車時刻表可供下載", Toast.LENGTH_SHORT).show();
		}else{
			relocation(currentstid);
		}
	}
	/**
	 * Uses the external files directory when there is one and the configured DB_PATH otherwise,
	 * then adds a train/ folder, creating that single level when it is missing.
	 */
	public static String getpathtrain(Context context){
		String fp=ApplicationBanner.ndlocalize.getString("DB_PATH");
        File SDRoot=context.getExternalFilesDir(null);
        if(SDRoot!=null){fp=SDRoot.getAbsolutePath()+"/";}
		fp=fp+"train/";
		File f=new File(fp);
		if(!f.isDirectory()){f.mkdir();}
		return fp;
	}
	private String getpathtraindb(){
		String fp=getpathtrain(this);
		// One database file per day, named train plus the yyyyMMdd date, so changing ddate
		// switches files.
		String fn=String.format("train%s.db", dfymd.format(ddate));
		return String.format("%s%s", fp,fn);
	}
	private void preparedb(){
		File dir=new File(getpathtrain(this));
		File[] files=dir.listFiles();
		for(int i=0;i<files.length;i++){
			try{
				// The date is read from the file name by removing "train", ".db" and "-journal",
				// so trainYYYYMMDD.db-journal parses too; names that do not parse throw and are
				// skipped.
				int filedate=Integer.parseInt(files[i].getName().replace("train", "").replace(".db", "").replace("-journal", ""));
				int today=Integer.parseInt(dfymd.format(new Date()));
				// Files for days before today are deleted, and so are empty files, which forces
				// them to be downloaded again.
				if(today>filedate || files[i].length()==0 ){
					files[i].delete();
				}
			}catch(Exception ex){}
		}
		File f=new File(getpathtraindb());
		if(f.exists()){
			relocation(currentstid);
		}else{
			// A new download starts only when none is running, so repeated date changes do not
			// start parallel downloads of the zip.
			if(dbtask==null || dbtask.getStatus()!=AsyncTask.Status.RUNNING){
				showProgressDialog();
				dbtask=new dltraindbtask(this,String.format("train%s.zip", dfymd.format(ddate)));
		    	dbtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Remembers the departure time of the row at index; if that row is a native ad, the row before
	 * it is used. Any exception, such as index -1 for an ad in the first row, is ignored.
	 */
	public void fragscroll(fragtrain f,int index){
		try{
            vcAdapter vca=(vcAdapter)f.tblview.getAdapter();

            Bundle d=vca.arr.get(index);
            if(d.containsKey("nativead")){
                d=vca.arr.get(index-1);
            }
            userscrollnow=d.getString("dep");
		}catch (Exception ex){

		}
    }
	public void fragready(fragtrain f, int index,Bundle station){
		try {
			int centerindex;
			// Loads every train stopping at the station, joined with its line data and sorted by
			// the dep text.
			String sql = String.format("select b.*,a.dep from traintime a,trainline b where  a.stid='%s' and a.lineid=b.lineid order by dep", station.getString("stid"));
			ArrayList<Bundle> trains = mysql.querybundle(sql);
			vcAdapter vca = new vcAdapter(trains);
			f.tblview.setAdapter(vca);
			int offset=0;
			String dividertime=userscrollnow;
			if(dividertime.length()==0){
			    // When the current time is used, the list stops two rows early so that two
			    // departed trains stay visible above the next one.
			    offset=2;
				dividertime=app.dfhm.format(new Date());
			}
			for (int i = 0; i < trains.size(); i++) {
				// dep values are compared as strings, which assumes they order the same way as
				// times. For example, with rows 06:10, 07:00, 08:15 and a divider of 07:30, i is 2
				// and the selection is row 0 when offset is 2.
				if (trains.get(i).getString("dep").compareTo(dividertime) >= 0) {
					centerindex=fragadapter.centerindex;
					final int scrollPosition=i-offset;
					// setSelection is posted so that it runs after the ListView has taken the new
					// adapter and laid out; with no train at or after the divider, no scroll
					// happens.
					f.tblview.post(new Runnable() {
						@Override
						public void run() {
						f.tblview.setSelection(scrollPosition);
						}
					});
					break;
				}
			}
		}catch (Exception ex){
			Log.wtf(clsname,ex.getLocalizedMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// If the activity comes back on a later day, the past date is replaced by today, which
			// also lets preparedb delete the older file.
			if(ddate!=null){
				Date today=dfymd.parse(dfymd.format(new Date()));
				if(ddate.before(today)){
					ddate=today;
					preparedb();
				}
			}
		}catch(Exception ex){}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void showProgressDialog(){
		m_ProgressDialog=new ProgressDialog(this);
		m_ProgressDialog.setTitle("下載火車時刻表");
		m_ProgressDialog.setMessage("請確定網路狀態良好");
		m_ProgressDialog.setIndeterminate(false);
		m_ProgressDialog.setMax(100);
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		try{
            isThisShowAD = false;
			// Both formats use Taipei time so that the day boundary and the db file name do not
			// depend on the device time zone.
			dfymd=new SimpleDateFormat("yyyyMMdd",Locale.US);
			dfymd.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			dfmdw=new SimpleDateFormat("M/d E",Locale.TAIWAN);
			dfmdw.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy);
            setContentView(R.layout.trainvc);
			btndate=(ImageButton)findViewById(R.id.btndate);
			lblnavtitle=(TextView)findViewById(R.id.lblnavtitle);
			// Formatting and then parsing back cuts today down to midnight Taipei time, which the
			// date comparisons elsewhere rely on.
			ddate=dfymd.parse(dfymd.format(new Date()));
            fragmentManager = getSupportFragmentManager();
            fragadapter=new fragAdapter(fragmentManager,this);
            mPager = (ViewPager)findViewById(R.id.pager);
            tabLayout=(SlidingTabLayout)findViewById(R.id.tab);
            tabLayout.numperpage=3;
            tabLayout.setDistributeEvenly(true);
            tabLayout.setOnPageChangeListener(this);
			tabLayout.setBackgroundColor(app.navbgint);
			// preparedb may call relocation, which needs mPager, tabLayout and fragadapter, so it
			// has to come after they are set up; ddate must also be set before dateDialogBox reads
			// it.
			preparedb();

            diaBox=dateDialogBox();

		}catch(Exception ex){Log.wtf(clsname, ex.getLocalizedMessage());}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(timer!=null){
			timer.cancel();
		}
	}
	public class fragAdapter extends FragmentStatePagerAdapter {
		private String[] mTitles;
	    public int centerindex;
        // Sparse array to keep track of registered fragments in memory
        private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<WeakReference<Fragment>>();
        protected transient Activity pvc;
        public fragAdapter(FragmentManager fm,Activity vc) {
            super(fm);
            pvc=vc;
        }
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Fragment f = (Fragment) super.instantiateItem(container, position);
            // record the fragment in our sparse array
            instantiatedFragments.put(position, new WeakReference<Fragment>(f));
            return f;
        }
        @Override
        public void destroyItem(final ViewGroup container,final int position, final Object object) {
            instantiatedFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        /**
         * Returns null for a position whose fragment has not been created yet or has been
         * destroyed.
         */
        public Fragment getFragment(int position) {
            final WeakReference<Fragment> wr = instantiatedFragments.get(position);
            return wr != null ? wr.get() : null;
        }
	    @Override
	    public int getCount() {
	    	return totalpage;
	    }
	    @Override
	    public Fragment getItem(int i) {
			// Each page gets its station by position modulo the window size, along with the
			// current day's database path.
			fragtrain fg=fragtrain.newInstance(i,arrdata.get(i%arrdata.size()),trainvc.this.getpathtraindb());
            fg.pvc=trainvc.this;
	        return fg;
	    }

		@Override
		public CharSequence getPageTitle(int position) {
			Bundle d=arrdata.get(position % arrdata.size());
			String stname=d.getString("stname");
			// Stations of kind hsr, matched ignoring case, are titled with a high-speed-rail
			// prefix and suffix.
			if(d.getString("kind").equalsIgnoreCase("hsr"))stname=String.format("高鐵%s站", stname);
			return stname;
		}
	}
	private class ttdelay extends TimerTask{
		@Override
		public void run() {
			// The request is started on the main thread, where conn is kept.
			runOnUiThread(new Runnable(){public void run(){gettraindelay();}});
		}
	}
	@Override
    public void onPageScrollStateChanged(int state) {
    }

	@Override
    public void onPageScrolled(int index  , float positionOffset, int positionOffsetPixels) {
            // Each scroll call cancels the pending timer and schedules a new one a second later,
            // so the delay fetch runs only once scrolling has paused. Before any page is selected,
            // currentnd is null and the exception is logged.
            currentfg=(fragtrain)fragadapter.getFragment(index);
        try {
            if(ddate.equals(dfymd.parse(dfymd.format(new Date())))){
                if(currentnd.getString("kind").equalsIgnoreCase("tra")){
                    if(timer!=null){
                        timer.cancel();
                    }
                    ttdelay tt=new ttdelay();
                    timer=new Timer();
                    timer.schedule(tt, 1000);
                }
            }
        }catch (Exception ex){
            Log.wtf(clsname+"trainvc_onPageScrolled",ex.getLocalizedMessage());
        }

	}
	@Override
    public void onPageSelected(int index) {
            // Records the selected station so that date changes and delay fetches apply to it.
            Bundle d=arrdata.get(index % arrdata.size());
            currentstid=d.getString("stid");
            currentnd=d;
            currentfg=(fragtrain)fragadapter.getFragment(index);
    }
	
	public class vcAdapter extends BaseAdapter {

		public ArrayList<Bundle> arr;
        /**
         * Set to -1 here and not changed within this class.
         */
        public int selectedpos;
		public vcAdapter(ArrayList<Bundle> list){
            arr=list;
            selectedpos=-1;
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
	    
	    public View getView(int index, View convertView, ViewGroup parent) {
			View v=convertView;
			try{
				Bundle d=arr.get(index);
				// The tag records which of the two cell layouts (dir 0 or other) a view was
				// inflated from, so that recycled views are reused only for rows with the same
				// direction.
				final String tag=String.format("dir%s", d.getString("dir"));
				if(d.containsKey("nativead")){
					// Ad rows all return the one shared app.nativead view.
					v=app.nativead;
				}else{
					Boolean isnativeadview=false;
					// A recycled ad view, or one inflated for the other direction, is discarded so
					// that a fresh cell is inflated.
					if(v!=null && v.equals(app.nativead)) isnativeadview=true;
					if(isnativeadview)v=null;
					if(v!=null && !tag.equals(v.getTag())){
						v=null;
					}
					if(v == null) {
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if(d.getString("dir").equals("0")){
						v= vi.inflate(R.layout.traincell0, null);
					}else{
						v= vi.inflate(R.layout.traincell1, null);
					}
					v.setTag(tag);
					}
					if (d != null) {
						TextView txtdep= (TextView) v.findViewById(R.id.txtdep);
						TextView txtclass= (TextView) v.findViewById(R.id.txtclass);
						TextView txttitle= (TextView) v.findViewById(R.id.txttitle);
						TextView txtlineid= (TextView) v.findViewById(R.id.txtlineid);
						TextView txtnote= (TextView) v.findViewById(R.id.txtnote);
                        TextView txtdelay= (TextView) v.findViewById(R.id.txtdelay);
                        FrameLayout fldelay=(FrameLayout)v.findViewById(R.id.fldelay);
						FrameLayout flclass=(FrameLayout)v.findViewById(R.id.flclass);
						// The delay badge is hidden first because recycled views may still show a
						// previous row's delay; it is shown again only when status holds a number,
						// as "N minutes late".
						fldelay.setVisibility(View.GONE);
                        txtdelay.setVisibility(View.GONE);
						if(d.getString("status")!=null && d.getString("status").length()>0){
                            int mindelay=Integer.parseInt(d.getString("status"));
                            String strdelay=String.format("晚%s分",mindelay);
                            txtdelay.setText(strdelay);
                            fldelay.setVisibility(View.VISIBLE);
                            txtdelay.setVisibility(View.VISIBLE);
						}
						txtnote.setText(d.getString("note"));
						txtlineid.setText(d.getString("lineid"));
						txtdep.setText(d.getString("dep"));
						String line="";
						if(d.getString("line").length()>0){line=String.format("(%s)", d.getString("line"));}
						txttitle.setText(String.format("%s - %s %s",d.getString("st1"), d.getString("st2"),line));
						txtclass.setText(d.getString("class"));
						String carclass=d.getString("class");
						// The background colour depends on the train class. The "區快" class is
						// shown with a shorter one-character label, and its full name is put at
						// the front of the note.
						if(carclass.equals("普") || carclass.equals("直")){
						    flclass.setBackgroundColor(Color.parseColor("#FFFF0000"));
						}else if(carclass.equals("太")){
							flclass.setBackgroundColor(Color.parseColor("#FF334D32"));
						}else if(carclass.equals("自")){
							flclass.setBackgroundColor(Color.parseColor("#FF627560"));
						}else if(carclass.equals("莒")){
							flclass.setBackgroundColor(Color.parseColor("#FFFF8000"));
						}else if(carclass.equals("區快")){
							txtclass.setText("區");
							flclass.setBackgroundColor(Color.parseColor("#FF82C1F4"));
							txtnote.setText(String.format("%s、%s","區間快車",d.getString("note")));
						}else{
						    flclass.setBackgroundColor(Color.parseColor("#FF0080FF"));
						}
					}

					String nowstr= app.dfhm.format(Calendar.getInstance().getTime());
                    Date dnow=new Date();
					// Trains whose dep is before the current time are dimmed only when ddate is
					// not after now. Since ddate is midnight, this holds for today and not for
					// future dates.
					if(d.getString("dep").compareTo(nowstr)<0 && !ddate.after(dnow)){
						v.setAlpha(0.5f);
					}else{
						v.setAlpha(1f);
					}

				}
			}catch(Exception e){Log.wtf("trainvc_vcAdapter", e.getLocalizedMessage());}
			return v;
	    }

	}
	@Override
	public void btnnear_click() {
		
	}
	@Override
	public void btnok_click(JSONObject d) {
		try {
			// A station picked in the site dialog becomes the new centre, and the window is
			// rebuilt around it.
			currentstid=d.getString("stid");
			relocation(currentstid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void btnclose_click() {
		
	}

    public void reloadData() {
    }
	private AlertDialog dateDialogBox() {
		LayoutInflater inflater=getLayoutInflater();
		View view=inflater.inflate(R.layout.calendar_view,null);
		// The neutral button jumps back to today and reloads. The positive button applies the day
		// last tapped, which is held in caltmptime. The negative button has no action of its own.
		dateDialog=new AlertDialog.Builder(this).setView(view)
				.setNeutralButton("今天",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						calendarView.setDate(Calendar.getInstance().getTimeInMillis());
						try{ddate=dfymd.parse(dfymd.format(new Date()));}catch(Exception ex){}
						caltmptime=ddate.getTime();
						diaBox.dismiss();
						preparedb();
					}
				})
				.setPositiveButton("確定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						ddate=new Date(caltmptime);
						diaBox.dismiss();
						preparedb();
					}
				})
				.setNegativeButton("關閉",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				}).create();

		calendarView = (CalendarView) view.findViewById(R.id.calendarView);
		// Starting caltmptime from ddate means pressing OK without tapping a day keeps the current
		// date.
		caltmptime=ddate.getTime();
		Calendar c=Calendar.getInstance();
		// Dates can be picked up to 21 days ahead.
		c.add(Calendar.DAY_OF_MONTH, 21);
		calendarView.setMaxDate(c.getTimeInMillis());
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// The picked day is turned into midnight in the Taipei zone used by dfymd, so
				// getpathtraindb names the matching file.
				Calendar c=Calendar.getInstance(dfymd.getTimeZone());
				c.clear();
				c.set(year,month,dayOfMonth);
				caltmptime=c.getTime().getTime();
			}
		});
		return dateDialog;
	}
	/**
	 * Turns the delay HTML into one Bundle per train that is reported late by a positive number of
	 * minutes. The configured k to v replacements are applied first, and then values are taken in
	 * order from the mizstr scanner.
	 */
	public static ArrayList<Bundle> deploydelay(ApplicationBanner app,String html){
		ArrayList<Bundle> arr=new ArrayList<Bundle>();
		NSDictionary traind=(NSDictionary)app.mdkey.get("train");
		if(traind==null)traind=new NSDictionary();
		NSArray arrreplace=(NSArray)traind.get("replace");
		if(arrreplace!=null){	
			for(int i=0;i<arrreplace.count();i++){
				NSDictionary d=(NSDictionary)arrreplace.objectAtIndex(i);
				String k=d.get("k").toString();
				String v=d.get("v").toString();
				html=html.replace(k, v);
			}			
		}	
		mizstr om=new mizstr(html);
		String k1= app.getndstr(traind,"1", "TRSearchResult.push('");
		String k2= app.getndstr(traind,"2", "')");
		om.fr=k1;
		om.rr=k2;
		String carclass,lineid,dep,dest,dir,status,s;
		// Each train uses six values in the order class, line id, departure, destination,
		// direction and status, followed by one more value that is read and dropped. The loop ends
		// as soon as any read returns notFoundStr.
		while(true){
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			carclass=s;
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			lineid=s;
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			dep=s;
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			dest=s;
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			dir=s;
			s =om.GetNext();
			if(s==om.notFoundStr)break;
			status=s;
			// Rows whose status is empty, not numeric or zero are skipped, so only late trains are
			// kept.
			if(status.length()>0 && app.isnumeric(status)){
				if(Integer.parseInt(status)>0){
					Bundle d=new Bundle();
					d.putString("lineid", lineid);
					d.putString("status",status);
					d.putString("dest", dest);
					d.putString("dep", dep);
					d.putString("class", carclass);
					d.putString("dir", dir);
					arr.add(d);				
				}
			}
			om.GetNext();
		}
		return arr;
	}
	@Override
	public void mizUrlConnectionDidFinishLoadingHTML(String html,mizurlconnection conn) {
		try {
            ArrayList<Bundle> delays=deploydelay(app, html);
			// Delays are matched to the visible page's trains by lineid, and only the first match
			// is updated. The list is refreshed only when at least one row changed; a missing page
			// or adapter throws, and the exception is logged.
			ArrayList<Bundle> arr=((vcAdapter)currentfg.tblview.getAdapter()).arr;
            Boolean istoreload=false;
			for (Bundle d:delays) {
				for(Bundle arrd:arr){
                    if(d.getString("lineid").equals(arrd.getString("lineid"))){
						arrd.putString("status", d.getString("status"));
						istoreload=true;
						break;
					}
				}
			}
            if(istoreload){
                ((vcAdapter)currentfg.tblview.getAdapter()).notifyDataSetChanged();
            }
		}catch (Exception ex){
			Log.wtf(clsname+"trainvc_mizUrlConnectionDidFinishLoadingHTML", ex.getLocalizedMessage());
		}

	}
	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File tmpfile,mizurlconnection conn) {

	}

	@Override
	public void mizUrlConnectionDidFailWithError(Exception ex,mizurlconnection conn) {

	}
}
