/*
 * Base screen that other activities extend: it sets up the theme, the shared banner and native
 * ads, location and preferences, and on each resume it recolours the view tree, moves the app-wide
 * banner into this screen and starts a plist update task. When a subclass sets isThisShowNews, a
 * footer of news cards is built from local SQLite rows: a horoscope line, the air-quality station
 * and weather forecast nearest the last known location, and train delays, plus an ad slot. Static
 * flags, shared by every instance, are driven by focus, stop and back events so the next onStart
 * can tell a real return from the background and then refresh location and reload the banner.
 * Subclasses must set isThisShowNews before this onCreate runs, because the footer view that
 * getnews and shownews fill is only created there.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class templatevc extends FragmentActivity {
	public RelativeLayout navbar;
	public TextView lblnavtitle;
	LinearLayout adlayout, mainlayout;
	/**
	 * Subclasses set these two flags. isThisShowAD makes onResume attach the banner, and
	 * isThisShowNews makes onCreate build the footer.
	 */
	public Boolean isThisShowAD = false;
	public Boolean isThisShowNews = false;
	ApplicationBanner app;
	String clsname;
	ListView tblview;
	private getnewstask newstask;
	dbhelper mysql;
	LinearLayout vfooter;
	static int numberOfNews = 3;
	public ProgressDialog m_ProgressDialog;
	/**
	 * Request code for the activities opened from footer cards.
	 */
	static int NEWS_REQUEST_CODE = 3;
	public Handler handler;
	SharedPreferences settings;
	SharedPreferences.Editor settingseditor;
	/**
	 * These flags are static, so they hold one value for the whole process. Whichever activity
	 * changed focus or stopped last decides them.
	 */
	public static boolean isAppWentToBg = false;
    public static boolean isWindowFocused = false;
    public static boolean isMenuOpened = false;
    public static boolean isBackPressed = false;
	NativeExpressAdView newsnativead;
	/**
	 * Uses Rec. 601 luma weights. For example, white gives darkness 0 (light), black gives 1
	 * (dark), and grey 128,128,128 gives about 0.498 (still light). A background that is a
	 * drawable rather than a colour always reports false.
	 */
	public boolean isDarkBG() {
		
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = this.getTheme();
		theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
		boolean isdark = false;
		// first look for an rgb/argb color
		if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
		&& typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			int color = typedValue.data;
			double darkness = 1
			- (0.299 * Color.red(color) / 255)
			- (0.587 * Color.green(color) / 255)
			- (0.114 * Color.blue(color) / 255);
			if (darkness < 0.5) {
				isdark = false;
			}
			else {
				isdark = true;
			}
		}
		return isdark;
	}
	public void btnback_click(View v) {
		onBackPressed();
	}
	public void btnhome_click(View v) {
		Intent newIntent = new Intent(getApplicationContext(), rootvc.class);
		// CLEAR_TOP finishes every activity above an existing rootvc instead of stacking a new one
		// on top.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newIntent);	
	}	
	@Override
	protected void onStart() {
			// Runs before super.onStart, so the location refresh and ad reload start as early as
			// possible.
			applicationWillEnterForeground();
			super.onStart();
	}
	private void applicationWillEnterForeground() {
		if (isAppWentToBg) {
			
			app.updateLocation();
		}

		// The background flag is only cleared when a banner exists. Without one, every later start
		// refreshes location again.
		if (isAppWentToBg && app.adView!=null) {
			isAppWentToBg = false;
			app.adView.loadAd(app.getadreq());
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		applicationdidenterbackground();
	}
	public void applicationdidenterbackground() {
		// A stop while the shared window is unfocused counts as leaving the app. When moving to
		// another screen of the app, the new window has already taken focus, so the flag stays
		// false.
		if (!isWindowFocused) {
            isAppWentToBg = true;
        }
	}
	@Override
	public void onBackPressed() {
		// Only non-root screens mark a back press, because backing out of the root leaves the app.
		if (this instanceof rootvc == false) {
            isBackPressed = true;
        }
		super.onBackPressed();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		isWindowFocused = hasFocus;
        
        // A back press makes the closing window lose focus. Focus is forced back to true here so
        // the following onStop does not count as going to the background.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
	}
	public void getnews() {
		
		vfooter.setVisibility(View.GONE);
		// The pref defaults to true, and onCreate also writes true when the key is absent.
		if (settings.getBoolean("shownews", true)) {
			newstask = new getnewstask(this);
			newstask.execute();		
		}
	}
	public void SetVisibilityFooter() {		
		// The list is looked up on every call because it belongs to the subclass's layout.
		tblview = (ListView) findViewById(R.id.tblview);
		if (settings.getBoolean("shownews", true)) {
			vfooter.setVisibility(View.VISIBLE);
			tblview.setFooterDividersEnabled(false);
		}
		else {
			vfooter.setVisibility(View.GONE);
			tblview.setFooterDividersEnabled(false);
		}
	}
	/**
	 * Each card is a Bundle with "title", "time" and "href" keys. An extra key, "horoid" or
	 * "newsnativead", steers click handling and rendering in shownews. Cards appear in this order:
	 * horoscope, air quality, weather, train delays, ad.
	 */
	private ArrayList<Bundle> getRandomNews() {
		ArrayList<Bundle> arr = new ArrayList<Bundle>(); 
		try {
			String horoid = settings.getString("horoid", "");
			// With no stored sign, nextInt(11) picks an id from 0 to 10.
			if (horoid.length() == 0) {
				Random randomGenerator = new Random();
				int random = randomGenerator.nextInt(11);
				horoid = Integer.toString(random);
			}
			
			String sql = String.format(Locale.getDefault(), "select * from horoscope where horoid='%s'", horoid);
			ArrayList<Bundle> rows = mizsql.querybundlexx(this, "pm25.db", sql);
			if (rows.size() > 0) {
				Bundle hd = rows.get(0);
				Bundle d = new Bundle();
				d.putString("title", String.format("%s  %s", hd.getString("horoname"),hd.getString("comment")));
				d.putString("time", String.format("星座運勢每日送", ""));
				d.putString("href", "horoscope");
				d.putString("horoid", horoid);
				arr.add(d);
			}
		}
    	catch (Exception ee) {
    		
    	}
    	// The cards below need a location, and getLastKnownLocation can return null, so they are
    	// skipped entirely without one.
    	if (app.currentLocation!=null) {
	    	// The nearest row is picked by the sum of lat and lng differences, using absolute
	    	// coordinate values. Rows whose fpmi is empty are excluded.
	    	String sql = String.format(Locale.getDefault(), "select * from aqx where fpmi>'' order by abs(lat-%f)+abs(lng-%f) limit 1",
	    			Math.abs(app.currentLocation.getLatitude()), Math.abs(app.currentLocation.getLongitude()));
	    	ArrayList<Bundle> rows = mizsql.querybundlexx(this, "pm25.db", sql);
			if (rows.size() > 0) {		
				Bundle pmd = rows.get(0);
				String fpmi = pmd.getString("fpmi");
				String tmp = fpmi;
				if (tmp.equals("")) {
					tmp = "0";
				}
				// Maps a level from 1 to 10 to a concentration value, and index 0 stays 0. For
				// example, level 4 gives 41, then 41*0.039 = 1.599, so ml >= 1 and cigar =
				// (int)3.198 = 3. Level 1 gives 0.429, so no extra line is added.
				int abreak[] = new int[11];
				abreak[1]=11;
				abreak[2]=23;
				abreak[3]=35;
				abreak[4]=41;
				abreak[5]=47;
				abreak[6]=53;
				abreak[7]=58;
				abreak[8]=64;
				abreak[9]=70;
				abreak[10]=71;
				int avgpm25 = abreak[Integer.parseInt(tmp)];
				double ml = (avgpm25 * 0.039);
				String strml = "";
				if (ml >= 1) {
					int cigar = (int) (ml * 2);
					if (cigar > 0) {
						strml = String.format(Locale.getDefault(), "\n相當於 日抽 %d 根煙", cigar);
					}
				}
				String strlvl = "";
				// The level suffix is omitted for level 0.
				if (Integer.parseInt(tmp) > 0) {
					strlvl = String.format(Locale.getDefault(), "(等級%d)", Integer.parseInt(tmp));
				}	
				// Groups levels into four labels: up to 3, up to 6, up to 9, and 10 or more.
				if (Integer.parseInt(fpmi)<=3) {
					fpmi = "低";
				}
				else if (Integer.parseInt(fpmi)<=6) {
					fpmi = "中";
				}
				else if (Integer.parseInt(fpmi)<=9) {
					fpmi = "高";
				}
				else if (Integer.parseInt(fpmi)>=10) {
					fpmi = "非常高";
				}
				String time = pmd.getString("publishtime");
				// Dashes become slashes, and the text is cut to its first 16 characters when
				// longer.
				time = time.replace("-", "/");
				if (time.length() > 16) {
					time = time.substring(0, 16);
				}
				Bundle d = new Bundle();
				d.putString("title", String.format("%s %s 濃度%s%s%s", pmd.get("county"), pmd.getString("sitename"), fpmi, strlvl, strml));
				d.putString("time", String.format("PM2.5台灣 - %s",time));
				d.putString("href", "https://www.facebook.com/taiwanpm2.5");
				arr.add(d);
			}
			
			sql = String.format(Locale.getDefault(), "select * from cwb order by abs(lat-%f)+abs(lng-%f) limit 1",
					Math.abs(app.currentLocation.getLatitude()), Math.abs(app.currentLocation.getLongitude()));
			rows = mizsql.querybundlexx(this, "pm25.db", sql);
			if (rows.size() > 0) {
				Bundle wd = rows.get(0);	
				Calendar c = Calendar.getInstance();
			 	int hour = c.get(Calendar.HOUR_OF_DAY);
				String pop;
				// From noon on, the card shows tonight and next morning (pm/atpm,
				// nextam/atnextam). Before noon it shows this morning and tonight.
				if (hour >= 12) { 
					pop = String.format("今晚天氣 : %s %s℃\n明早天氣 : %s %s℃",wd.getString("pm"),wd.getString("atpm"),wd.getString("nextam"),wd.getString("atnextam"));
				}
				else {
					pop = String.format("早上天氣 : %s %s℃\n今晚天氣 : %s %s℃",wd.getString("am"),wd.getString("atam"),wd.getString("pm"),wd.getString("atpm"));
				}
			 	String url = app.getndstr(app.mdkey, "weatherlink", "http://www.cwb.gov.tw/m/f/town368/%@.php");
			 	// The configured link uses a "%@" placeholder. It is turned into "%s" so
			 	// String.format can insert the row's geocode.
			 	url = url.replace("%@", "%s");
				Bundle d = new Bundle();
				d.putString("title", pop);
				d.putString("time", String.format("%s - 中央氣象局",wd.getString("sitename")));
				d.putString("href", String.format(url, wd.getString("geocode")));
				arr.add(d);
			}
			
			File f = new File(app.pathtrainstdb);
			// Train delays are read only when the separate train database file exists and has a
			// "delay" table.
			if (f.exists()) {
				dbhelper traindb = new dbhelper(this, app.pathtrainstdb);	
				String sqlsearchtable="SELECT name FROM sqlite_master WHERE type='table' AND name='delay'";
				ArrayList<Bundle> arr_tbl = traindb.querybundle(sqlsearchtable);
				if (arr_tbl.size() > 0) {	
					ArrayList<Bundle> arrdelay = traindb.querybundle("select * from delay");
	    			if (arrdelay.size() > 0) {
	    				String title = "", time = "";
	    				for (int i = 0; i < arrdelay.size(); i++) {
							Bundle d = arrdelay.get(i);
							// The card's time line comes from the first delay row only. The titles
							// of all rows are joined with newlines, and the last one has no
							// trailing newline.
							if (i == 0) {
								time = String.format("%s", d.getString("stname") + "站\u3000" + d.getString("sttime"));	
							}
	    					title += String.format("往%s %s %s 晚%s分 %s車次", d.getString("dest"), d.getString("class"), d.getString("dep"), d.getString("status"), d.getString("lineid"));
	    					if (i < arrdelay.size()-1) {
	    						title += "\n";
	    					}
	    				}
	    				title = title.replace("區間車", "區間");
	    				title = title.replace("區間快", "區快");
	    				Bundle d = new Bundle();
						d.putString("title", title);
						d.putString("time", String.format("%s", time));
						d.putString("href", "trainvc");
						arr.add(d);
	    			}
				}
			}
    	}
		// The ad marker is appended only when at least two cards exist and the running class name
		// contains "rootvc". getClass returns the subclass, so this checks the actual screen.
		if (arr.size() >= 2) {
			if (clsname.contains("rootvc")) {
				Bundle d = new Bundle();
				d.putString("newsnativead", "newsnativead");
				arr.add(d);
			}
		}
		return arr;
	}
	public void hidenews() {
		try {
			// Failures are swallowed, for example when this screen never built a footer.
			vfooter.removeAllViews();
		}
		catch (Exception ee) {
			
		}
	}
	public void dbupdated(Boolean isfirstdownload) {
		
	}
	/**
	 * Rebuilds the footer from scratch: a header, then one view per card. Any exception stops the
	 * build quietly, which can leave a partly filled footer that is still hidden.
	 */
	public void shownews() {
		try {
			vfooter.removeAllViews();
			ArrayList<Bundle> arrd = getRandomNews();
			LayoutInflater vi= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v= vi.inflate(R.layout.sectionheader, null);
			// Keeps the navigation colour's RGB and sets alpha to 0xb2, about 70 percent. For
			// example, 0xFF336699 becomes 0xB2336699.
			v.setBackgroundColor(0xb2000000 | (app.navbgint & 0xffffff));
			TextView lblheader= (TextView)v.findViewById(R.id.lblheader);
			lblheader.setText("燒新聞");
			app.adjustUIColor((ViewGroup) v);
			// The empty listener makes the header take clicks without acting on them.
			v.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View customView) {
	            }});
			vfooter.addView(v);
			for (int i = 0; i < arrd.size(); i++) {
				Bundle d = arrd.get(i);
				if (d.containsKey("newsnativead")) {
					// The native ad is created and requested once per activity, then reused on
					// later rebuilds. Re-adding it works because removeAllViews has already
					// detached it.
					if (newsnativead == null) {
						newsnativead = new NativeExpressAdView(this);
						newsnativead.setAdUnitId(app.ndlocalize.getString("nativeid"));
						newsnativead.setAdSize(new AdSize(-1, 80));
						AdRequest request = new AdRequest.Builder()
							.build();
						newsnativead.loadAd(request);
					}
					vfooter.addView(newsnativead);
				}
				else {
					rootnewscell cell = new rootnewscell(this, null);
					vfooter.addView(cell);
					cell.lbltitle.setText(d.getString("title"));
					cell.lbltime.setText(d.getString("time"));
					cell.href = d.getString("href");
					cell.nd = d;
					cell.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View customView) {
			            	rootnewscell fv = (rootnewscell)customView;
			            	Intent newIntent;
			            	// The href picks the target. "trainvc" and "horoscope" open their own
			            	// screens, and anything else, such as a web link, goes to newsvc with
			            	// the href in the bundle.
			            	if (fv.href.equals("trainvc")) {
			            		newIntent = new Intent(app.getApplicationContext(), trainvc.class);
			            	}
			            	else if (fv.href.equals("horoscope")) {
			            		newIntent = new Intent(app.getApplicationContext(), horoscopevc.class);
			            	}
			            	else {
			            		newIntent = new Intent(app.getApplicationContext(), newsvc.class);
			            	}
			            	// A card with an empty href opens nothing.
			            	if (fv.href.length() > 0) {
			        			Bundle d = new Bundle();
		        				d.putString("href", fv.href);
		        				if (fv.nd.containsKey("horoid")) { 
		        					d.putString("horoid", fv.nd.getString("horoid"));
		        				}
			        			newIntent.putExtra("bundle", d);
			        			startActivityForResult(newIntent, NEWS_REQUEST_CODE);
			            	}			            	
			            }});				
				}
			}
			// Makes the footer visible only after all cards are added, and only if the pref still
			// allows news.
			SetVisibilityFooter();
		}
    	catch (Exception ee) {
    		
    	}
	}

	@Override
	protected void onActivityResult(int requestCode,
            int resultCode,
            Intent intent)
    {
    }
	final private int REQUEST_CODE_ASK_PERMISSIONS = 123;
	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the location request code is handled here. On grant, the location manager is set up
		// the same way onCreate does it without a prompt.
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					app.currentLocation = app.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					app.updateLocation();
				}
				else {
					Toast.makeText(this, "Access GPS Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getClass gives the concrete subclass name that getRandomNews checks.
		clsname = getClass().getName();
		app = (ApplicationBanner) getApplication();
		// The banner and native ad live on the application object. They are created by the first
		// activity only and shared by every later screen.
		if (app.adView == null) {
			app.initAD(this);
		}
		if (app.nativead == null) {
			app.nativead = new NativeExpressAdView(this);
			app.nativead.setAdUnitId(app.ndlocalize.getString("nativeid"));
			app.nativead.setAdSize(new AdSize(-1, 80));
			AdRequest request = new AdRequest.Builder()
				.build();
			app.nativead.loadAd(request);
		}
		// The theme only affects views inflated after this call, so subclasses must set their
		// content view afterwards.
		if (app.themeid == 0) {
			this.setTheme(R.style.Theme_AppCompat_NoActionBar);
		}
		else {
			this.setTheme(app.themeid);
		}
		
		try {
			// Location is set up only once per process, while the manager is still null. Below API
			// 23 no runtime permission exists, so it is read directly. Otherwise a permission
			// prompt is shown and the answer arrives in onRequestPermissionsResult.
			if (app.locationManager==null) {
				if(Build.VERSION.SDK_INT<23){
					app.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					app.currentLocation = app.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					app.updateLocation();
				}
				else {
					int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
					if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
						try {
							requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ASK_PERMISSIONS);
						}catch(Exception e){
							Log.wtf("",e.getLocalizedMessage());
						}
					}
					else {
						app.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						app.currentLocation = app.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						app.updateLocation();
					}
				}
			}
		}
		catch (Exception ee) {
			
		}
		
		// The preferences file name comes from the app's localized config. The "shownews" key is
		// written once so later reads find an explicit value.
		settings = getSharedPreferences(app.ndlocalize.getString("PREF_KEY"), MODE_PRIVATE);
		settingseditor = settings.edit();
		if (settings.contains("shownews") == false) {
			settingseditor.putBoolean("shownews", true);
			settingseditor.commit();
		}
		if (isThisShowNews) {
			// The footer is built with ListView layout params and starts hidden. It has 10 px top
			// padding.
			vfooter = new LinearLayout(this);
			vfooter.setOrientation(LinearLayout.VERTICAL);
			ListView.LayoutParams param = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
			vfooter.setLayoutParams(param);
			vfooter.setPadding(0, 10, 0, 0);
			vfooter.setVisibility(View.GONE);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Recolours the whole content tree on every resume, so theme changes made on another
		// screen show up here.
		app.adjustUIColor((ViewGroup) findViewById(android.R.id.content));
		mainlayout = (LinearLayout) findViewById(R.id.mainLayout);
		lblnavtitle = (TextView)findViewById(R.id.lblnavtitle);
		navbar = (RelativeLayout) findViewById(R.id.navbar);
		if(navbar != null) {
			navbar.setBackgroundColor(app.navbgint);
		}
		LinearLayout llsh = (LinearLayout)findViewById(R.id.losectionheader);
		if (llsh!=null) {
			llsh.setBackgroundColor(0xb2000000 | (app.navbgint & 0xffffff));
			app.adjustUIColor(llsh);
		}
		// Must run before getnews, since the cards use config values such as the weather link.
		app.loadKeyPlist();
		
		if(isThisShowNews) {
			getnews();
		}
		if (isThisShowAD) {
			if (adlayout==null && app.isShowAD) {
				adlayout = (LinearLayout)findViewById(R.id.banner);
			}
			if (adlayout != null && app.isShowAD) {
				// The banner is one shared view. It is detached from the previous screen's layout
				// first, because a view that already has a parent cannot be added again. The
				// parent is assumed to be a LinearLayout.
				LinearLayout ll = (LinearLayout)app.adView.getParent();
				if (ll != null) {
					ll.removeView(app.adView);
				}
				adlayout.addView(app.adView);
				adlayout.invalidate();
			}
		}
		if (app.plisttask!=null) {
			// An AsyncTask instance can execute only once, so a new task is created unless one is
			// still running.
			if(app.plisttask.getStatus() != AsyncTask.Status.RUNNING) {
				app.plisttask = new plistupdatetask(this);
				app.plisttask.execute();
			}
		}
		else {
			app.plisttask = new plistupdatetask(this);
			app.plisttask.execute();
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	public void showDBProgressDialog() {
		
		// Horizontal, determinate bar from 0 to 100 that the user can cancel.
		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setTitle("更新路線資料庫");
		m_ProgressDialog.setMessage("請確定網路狀態良好");
		m_ProgressDialog.setIndeterminate(false);
		m_ProgressDialog.setMax(100);
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.show();
	}
	public void retrydownloadDB() {
		Log.i("retrydownloadDB", "retrydownloadDB");
		// Creates a fresh task on each retry and stores it on the application, replacing any
		// earlier one.
		app.dbtask = new dbupdateastask(this);
		app.dbtask.execute();
	}
	public void FirstDownloadDBSuccess() {
		
	}
	/**
	 * Yes shows the progress dialog and restarts the download. No just closes the dialog.
	 */
	public void FirstDownloadDBFailed() {
		new AlertDialog.Builder(this)
		.setTitle("下載資料庫失敗")
		.setMessage("再試一次?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
    		public void onClick(DialogInterface dialog, int which) { 
    			showDBProgressDialog();
    			retrydownloadDB();
    	    	}
    	    })
    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {   
    			public void onClick(DialogInterface dialog, int which) {   
    	    	}
    	    })
    	.show();
	}
}
