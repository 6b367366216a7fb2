/*
 * Sets up process-wide state when the app starts and gives activities shared helpers. onCreate
 * reads the theme from stored settings and applies the colour, then builds US-locale date formats
 * fixed to Asia/Taipei. It picks a per-package Bundle of strings and keys, opens the preferences
 * named in it, loads or seeds the key plist, and copies bundled databases from assets. It then
 * runs one-off migrations of the favourites tables. The other methods read ndlocalize, appnd,
 * appndeditor, mdkey and the colour fields, so they depend on onCreate having filled them first.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplicationBanner extends Application {
	/**
	 * Preferences file named by the PREF_KEY entry of ndlocalize, opened in onCreate; holds
	 * lastgadi, the migration flags, dbversion and lastupdatedb.
	 */
	public SharedPreferences appnd;
	/**
	 * Single shared editor; callers write through it and then call apply or commit.
	 */
	public SharedPreferences.Editor appndeditor;
	private static Context context;
	/**
	 * Per-package settings chosen in onCreate by package name; stays unset if the name matches
	 * none of the three package constants.
	 */
	public static Bundle ndlocalize;
	public static ApplicationBanner app;
	/**
	 * navbgint is the theme background and navfrontint its black-or-white contrast colour, both
	 * set by makeColor.
	 */
	public int navbgint, navfrontint,themeid;
	public int[] arrcolor;
	/**
	 * fnplist is the key.plist path in the app files directory; pathtrainstdb is where train.db is
	 * copied.
	 */
	public String fnplist,pathtrainstdb;
	public int groupselected = 0;
	public Location currentLocation = null;
	public static final String tcpackage = "com.ralleza.tcbus";
	public static final String taipeipackage = "com.ralleza.taipeibus";
	public static final String kspackage = "com.ralleza.ksbus";
	listcell currentcell;
	public static String useapikey = "5284api";
	public SimpleDateFormat dfhm,dfymdhm,dfymd;
	public plistupdatetask plisttask;
	public static boolean isShowAD = true;
	public dbupdateastask dbtask;
	public LocationManager locationManager;
	Activity activity;
	public NativeExpressAdView nativead;
	/**
	 * Parsed key plist; null until loadKeyPlist or getkeyplist succeeds.
	 */
	public NSDictionary mdkey;
	public AdView adView;
	public InterstitialAd gadi;
	private String favid;
	private String favname;

	/**
	 * Only a button that already has a background gets its compound drawables tinted and its
	 * background filled, so a background-less button keeps its look and only changes text colour.
	 * The text shadow is cleared whenever the foreground is not white and left alone otherwise.
	 */
	public void adjustButton(Button b) {
		if (b.getBackground() != null) {
			Drawable[] drawables = b.getCompoundDrawables();
			for (Drawable d : drawables) {
				if (d != null) {
					d.setColorFilter(navfrontint, PorterDuff.Mode.SRC_ATOP);
				}
			}
			b.setBackgroundColor(navbgint);
			b.setTextColor(navfrontint);
			if (navfrontint != Color.WHITE)
				b.setShadowLayer(0, 0, 0, 0);
		} else {
			b.setTextColor(navfrontint);
			if (navfrontint != Color.WHITE)
				b.setShadowLayer(0, 0, 0, 0);
		}
	}

	/**
	 * Walks the tree depth-first and recolours only views whose class is exactly Button, TextView,
	 * ImageButton or ImageView, so subclasses are left untouched. Any non-null adjustuicolor tag
	 * opts a view, or a whole subtree, out. ListViews are never entered.
	 */
	public void adjustUIColor(ViewGroup vg) {
		Object obj = vg.getTag(R.string.adjustuicolor);
		if ((obj != null)||(vg instanceof ListView)) {
			// No need to change
			return;
		}
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof ViewGroup)
				adjustUIColor((ViewGroup) vg.getChildAt(i));
			View v = vg.getChildAt(i);
			if (v.getTag(R.string.adjustuicolor) != null)
				continue;
			if (v.getClass().equals(Button.class)) {
				Button b = (Button) v;
				adjustButton(b);
			} else if (v.getClass().equals(TextView.class)) {
				TextView b = (TextView) v;
				b.setTextColor(navfrontint);
				if (navfrontint != Color.WHITE)
					b.setShadowLayer(0, 0, 0, 0);
			} else if (v.getClass().equals(ImageButton.class)) {
				ImageButton b = (ImageButton) v;
				b.setColorFilter(navfrontint);
			} else if (v.getClass().equals(ImageView.class)) {
				ImageView b = (ImageView) v;
				b.setColorFilter(navfrontint);
			}

		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included; when none matches, the stack
	 * trace is printed and null is returned.
	 */
	public Method respondsToSelector(Object obj, String methodName, Class<?>[] parameterTypes) {
		Method method = null;
		Class<?> objectClass = obj.getClass();
		try {
			method = objectClass.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return method;
	}

	public String getndstr(NSDictionary d, String k, String strifnull) {
		String ret;
		try {
			ret = d.get(k).toString();
		} catch (Exception e) {
			ret = strifnull;
		}
		return ret.replace("%@", "%s");
	}
	/**
	 * Marks the emulator and one fixed device as test devices on every request built here.
	 */
	public AdRequest getadreq()
	{
		AdRequest.Builder bb = new AdRequest.Builder();
		bb.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		bb.addTestDevice("D599816C442501D3E8CE7B9A05F8A9BA");
		return bb.build();
	}
	/**
	 * The banner is created and starts loading here, but it is not placed in a layout; the caller
	 * has to add adView to a view.
	 */
	public void initAD(Activity activity) {
		adView = new AdView(activity);
		adView.setAdUnitId(ndlocalize.getString("gadbid"));
		adView.setAdSize(AdSize.BANNER);
		adView.loadAd(getadreq());
		
	}

	/**
	 * The last show time is kept in preferences, so the one-minute limit holds across restarts.
	 * Example: last show at 1,000,000 ms and now 1,050,000 ms gives a gap of 50,000, which is not
	 * above 60,000, so nothing is shown. Any exception is swallowed.
	 */
	public void showgadi() {
		try {
			if (gadi != null) {
				long longnow = (new Date()).getTime();
				long lastgadi = appnd.getLong("lastgadi", 0);
				// show the interstitial at most once a minute
				if (gadi.isLoaded() && (longnow - lastgadi > 60000L)) {
					appndeditor.putLong("lastgadi", longnow);
					appndeditor.apply();
					gadi.show();
				}
			}
		}catch(Exception e) {
			
		}
	}
	/**
	 * The interstitial is tied to the given activity, and its listener callbacks do nothing. After
	 * a failed load gadi stays non-null but unloaded, which showgadi guards against with isLoaded.
	 */
	public void initGADI(templatevc vc) {
		// Create Interstitial Ad
		
		gadi = new InterstitialAd(vc);
		gadi.setAdUnitId(ndlocalize.getString("gadiid"));
		AdRequest.Builder bb = new AdRequest.Builder();
		bb.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		AdRequest req = bb.build();
		gadi.loadAd(req);
		gadi.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				
			}

			@Override
			public void onAdLeftApplication() {
			}
		});
	}
	/**
	 * plist2bundle returns null when parsing fails, so mdkey can still be null afterwards.
	 */
	public void loadKeyPlist()
	{
		try {
			mdkey = plist2bundle(fnplist);
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * Example: c = 0xFF008000 masks to 0x008000 and gets alpha 0xB2 (178 of 255), giving
	 * 0xB2008000 as the base of the monochromatic scheme. navbgint keeps the full c.
	 */
	public int[] makeColor(int c) {
		navbgint = c;
		navfrontint = Colour.blackOrWhiteContrastingColor(c);
		arrcolor = Colour.colorSchemeOfType(c & 0x00FFFFFF | 0xB2000000, Colour.ColorScheme.ColorSchemeMonochromatic);
		return arrcolor;
	}
	/**
	 * Step order matters: ndlocalize must be set before the preferences and databases are opened.
	 * Any exception reaching the outer catch skips every later step, including the database copies
	 * and migrations.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			context = getApplicationContext();
			fnplist = context.getFilesDir().toString() + "/key.plist";
			// An empty setting means the default theme. Otherwise the value must be a resource id
			// in decimal; a bad value throws, and the outer catch ends startup.
			String themestr = new SettingHelper(this).getpref("themeid");
			if(themestr.length()==0)
			{
				themeid = R.style.Theme_AppCompat_NoActionBar;
			}
			else
			{
				themeid = Integer.parseInt(themestr);
			}
			String themecolor = new SettingHelper(this).getpref("themebgcolor");
			// A stored colour is a signed decimal ARGB int; only the default is parsed from hex.
			if(themecolor.length()==0)
			{
				themecolor = "#008000";
				makeColor(Color.parseColor(themecolor));
			}
			else
			{
				makeColor(Integer.parseInt(themecolor));
			}
		// Fixed zone and US locale keep displayed times in local bus time whatever the device
		// zone, with ASCII digits.
		dfhm = new SimpleDateFormat("HH:mm", Locale.US);
		dfhm.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		dfymd = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		dfymd.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		dfymdhm = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		dfymdhm.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));

		
			
			// version() lowercases the package name, which matches the lowercase constants.
			if(version().equals(ApplicationBanner.tcpackage))
			{
				ApplicationBanner.ndlocalize= tcstring();
			}
			else
			if(version().equals(ApplicationBanner.taipeipackage))
			{
				ApplicationBanner.ndlocalize= taipeistring();
			}
			else
			if(version().equals(ApplicationBanner.kspackage))
			{
				ApplicationBanner.ndlocalize= ksstring();
			}

			// If ndlocalize is still null this throws, and the outer catch skips the rest of
			// startup.
			appnd = this.getSharedPreferences(ndlocalize.getString("PREF_KEY"), MODE_PRIVATE);
			appndeditor = appnd.edit();

			// The key plist comes from the saved file if it exists. Otherwise the asset named by
			// the last path segment of PLIST_URL is copied in. If that also fails, plistupdatetask
			// fetches it in the background.
			File fplist = new File(fnplist);
			if (fplist.exists()) {
				loadKeyPlist();
			}
			if ( mdkey == null ) {
					try {
						File f = new File(ndlocalize.getString("PLIST_URL"));
						String fn = f.getName();
						InputStream myInput = getAssets().open(fn);
						// 開啟空的資料檔案
						OutputStream myOutput = new FileOutputStream(fnplist);
						// 將檔案內容複製到空的資料檔案
						byte[] buffer = new byte[1024];
						int length;
						while ((length = myInput.read(buffer)) > 0) {
							myOutput.write(buffer, 0, length);
						}
						// Close the streams
						myOutput.flush();
						myOutput.close();
						myInput.close();
						loadKeyPlist();

					} catch (Exception e) {
						plisttask = new plistupdatetask(this);
						plisttask.execute();


					}
			}

		// train.db is copied only once. This copy sits outside the inner try, so an I/O failure
		// here aborts the remaining steps.
		String stdbname = "train.db";
		pathtrainstdb = trainvc.getpathtrain(this) + stdbname;
		fplist = new File(pathtrainstdb);
		if (fplist.exists() == false) {
			InputStream myInput = getAssets().open(stdbname);
			// 開啟空的資料檔案
			OutputStream myOutput = new FileOutputStream(pathtrainstdb);
			// 將檔案內容複製到空的資料檔案
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

		}
			try {
				DataBaseHelper busdb = new DataBaseHelper(this);
				String dbname = ndlocalize.getString("DB_NAME");
				// The bundle database is copied from assets only when checkDataBase reports it
				// missing.
				Boolean checkdb = busdb.checkDataBase();
				if (!checkdb) {
					copyBundleDB(busdb.DB_PATH, dbname);
				}

					// Example: the plist gives UpdateLineNameFromTO = 3 and preferences hold 2, so
					// updateTCLine runs and 3 is stored only on success; a failure keeps 2 and
					// retries next launch. With mdkey null, getndstr yields "0", which never
					// exceeds the stored value.
					if (version().equals(ApplicationBanner.tcpackage)) {
						int ret = Integer.parseInt(getndstr(mdkey, "UpdateLineNameFromTO", "0"));
						int UpdateLineNameFromTO_done = appnd.getInt("UpdateLineNameFromTO", 0);
						if (UpdateLineNameFromTO_done < ret) {
							// update favorite table
							if (updateTCLine()) {
								appndeditor.putInt("UpdateLineNameFromTO", ret);
								appndeditor.apply();
							}
						}
					}

					if (version().equals(ApplicationBanner.taipeipackage)) {//台北公車
						ArrayList<Bundle> arr;
						busdb.openDataBase();

						// an outdated bundled database still has this line; replace it
						arr = busdb.querybundle("select uid from line where city='newtaipei' and linename='藍15' and lineid='5511'");
						// The database is closed before its file is deleted and replaced.
						// copyBundleDB also rewrites dbversion and lastupdatedb.
						busdb.close();
						if (arr.size() > 0) {
							File fdb = new File(busdb.DB_PATH + dbname);
							if (fdb.exists()) {
								fdb.delete();
							}
							copyBundleDB(busdb.DB_PATH, dbname);
						}

						// Runs once; the flag is set to 1 only when the migration reports success.
						if (appnd.getInt("MajorUpdate2017", 0) == 0) {
							if (updateNTPLineID()) {
								appndeditor.putInt("MajorUpdate2017", 1);
								appndeditor.apply();
							}
						}
					}
				}
			catch(Exception e)
			{
				Log.wtf("ApplicationBanner_onCreate",e.getLocalizedMessage());
			}

	}
		catch(Exception e)
		{
			Log.wtf("",e.getLocalizedMessage());
		}
	}
	/**
	 * Linear search returning the first element whose value for k, as a string, equals v. Each
	 * element must be an NSDictionary that holds k, otherwise the cast or the null value throws to
	 * the caller.
	 */
	NSDictionary searchNSArray(NSArray array ,String k,String v)
	{
		for (int i = 0; i < array.count(); i++)
		{
			NSDictionary d = (NSDictionary)array.objectAtIndex(i);
			if(d.get(k).toString().equals(v))
			{

				return d;
			}

		}
		return null;
	}
	/**
	 * Refreshes the city "tc" favourites from the line table by lineid. linefav takes both
	 * directions, while favd takes direction 0 when its dirid is "0" and direction 1 otherwise.
	 * When the settings database still has to be copied there are no favourites yet, so true is
	 * returned and the flag gets stored. Any exception returns false.
	 */
	Boolean updateTCLine() {
		try {
			SettingHelper sdb = new SettingHelper(this);
			DataBaseHelper busdb = new DataBaseHelper(this);
			busdb.openDataBase();

			if (sdb.copyDBNeeded) {
				busdb.close();
				return true;
			}
			sdb.openDataBase();
			// update favorite table
			ArrayList<Bundle> arr;
			if (sdb.TableExists("linefav")) {
				arr = sdb.querybundle("select *,rowid from linefav");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("tc")) {
						String lineid = d.getString("lineid");
						String sql = String.format("select * from line where lineid='%s'", lineid);
						ArrayList<Bundle> rows = busdb.querybundle(sql);

						if (rows.size() > 0) {

							Bundle tmpd = rows.get(0);
							sql = String.format("update linefav set linename='%s',linefrom='%s',"
											+ "lineto='%s',otherlinefrom='%s',otherlineto='%s' where rowid=%s",
									tmpd.getString("linename"), tmpd.getString("linefrom0"), tmpd
											.getString("lineto0"), tmpd.getString("linefrom1"), tmpd
											.getString("lineto1"), d.getString("rowid"));
							sdb.execute(sql);
						}
					}
				}
			}

			if (sdb.TableExists("favd")) {
				arr = sdb.querybundle("select * from favd");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("tc")) {
						String lineid = d.getString("lineid");
						String sql = String.format("select * from line where lineid='%s'", lineid);
						ArrayList<Bundle> rows = busdb.querybundle(sql);
						if (rows.size() > 0) {
							String linename, linefrom, lineto;
							Bundle tmpd = rows.get(0);
							linename = tmpd.get("linename").toString();
							if (d.getString("dirid").equals("0")) {
								linefrom = tmpd.getString("linefrom0");
								lineto = tmpd.getString("lineto0");
							} else {
								linefrom = tmpd.getString("linefrom1");
								lineto = tmpd.getString("lineto1");
							}
							sql = String.format("update favd set linename='%s',linefrom='%s',"
											+ "lineto='%s' where uid=%s", linename,
									linefrom, lineto, d.getString("uid"));
							sdb.execute(sql);
						}
					}
				}
			}
			sdb.close();
			busdb.close();
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	/**
	 * For each favourites table there are two passes. The first renames city "newtaipei" rows,
	 * either by the oldname-to-newname map in ntp2017.plist or by dropping a trailing 去 or 返 from
	 * names starting with F. The second looks the renamed line up by name to refresh lineid and
	 * endpoints. Any exception returns false so the flag stays unset.
	 */
	Boolean updateNTPLineID() {
		try {
			SettingHelper sdb = new SettingHelper(this);
			DataBaseHelper busdb = new DataBaseHelper(this);
			busdb.openDataBase();
			if (sdb.copyDBNeeded) {
				busdb.close();
				return true;
			}
			sdb.openDataBase();

			NSArray arrfind = (NSArray) PropertyListParser.parse(getAssets().open("ntp2017.plist"));


			// update favorite table
			ArrayList<Bundle> arr;
			if (sdb.TableExists("linefav")) {
				arr = sdb.querybundle("select *,rowid from linefav");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("newtaipei")) {
						String linename = d.getString("linename");
						// An empty linename makes substring throw, which ends the migration with
						// false.
						String cf = linename.substring(0,1);
						String cl = linename.substring(linename.length()-1);
						NSDictionary tmpd = searchNSArray(arrfind,"oldname",d.getString("linename"));
						if(tmpd!=null)
						{
							// For a mapped linefav row the direction pair is reset to 0 and 1.
							String sql = String.format("update linefav set linename='%s',dirid='0',otherdirid='1' where rowid=%s",tmpd.get("newname").toString(),d.getString("rowid"));
							sdb.execute(sql);
						}
						else
						if(cf.equals("F") && cl.equals("去"))
						{
							//去
							String sql = String.format("update linefav set linename='%s',dirid='0',otherdirid='1' where rowid=%s",linename.substring(0,linename.length()-1),d.getString("rowid"));
							sdb.execute(sql);

						}
						else
						if(cf.equals("F") && cl.equals("返"))
						{
							//返
							String sql = String.format("update linefav set linename='%s',dirid='0',otherdirid='1' where rowid=%s",linename.substring(0,linename.length()-1),d.getString("rowid"));

							sdb.execute(sql);
						}



					}
				}

				// Re-queried so this pass sees the names renamed just above.
				arr = sdb.querybundle("select *,rowid from linefav");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("newtaipei")) {
						String linename = d.getString("linename");
						String sql = String.format("select * from line where linename='%s' and city='newtaipei'", linename);
						ArrayList<Bundle> rows = busdb.querybundle(sql);

						if (rows.size() > 0) {
							Bundle tmpd = rows.get(0);
							sql = String.format("update linefav set lineid='%s',linefrom='%s',"
											+ "lineto='%s',otherlinefrom='%s',otherlineto='%s' where rowid=%s",
									tmpd.getString("lineid"),tmpd.getString("linefrom0"), tmpd
											.getString("lineto0"), tmpd.getString("linefrom1"), tmpd
											.getString("lineto1"), d.getString("rowid"));
							sdb.execute(sql);
						}
					}
				}
			}

			if (sdb.TableExists("favd")) {
				arr = sdb.querybundle("select * from favd");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("newtaipei")) {
						String linename = d.getString("linename");
						String cf = linename.substring(0,1);
						String cl = linename.substring(linename.length()-1);
						NSDictionary tmpd = searchNSArray(arrfind,"oldname",d.getString("linename"));
						if(tmpd!=null)
						{
							// favd keeps one direction, so a mapped row takes newdirid from the
							// map entry.
							String dirid = tmpd.get("newdirid").toString();
							String sql = String.format("update favd set linename='%s',dirid='%s' where uid=%s",tmpd.get("newname").toString(),dirid,d.getString("uid"));
							sdb.execute(sql);
						}
						else
						if(cf.equals("F") && cl.equals("去"))
						{
							//去
							String sql = String.format("update favd set linename='%s',dirid='0' where uid=%s",linename.substring(0,linename.length()-1),d.getString("uid"));
							sdb.execute(sql);
							
						}
						else
						if(cf.equals("F") && cl.equals("返"))
						{
							//返
							String sql = String.format("update favd set linename='%s',dirid='1' where uid=%s",linename.substring(0,linename.length()-1),d.getString("uid"));
							sdb.execute(sql);
						}
						


					}



				}

				// Re-read after renaming. The dirid set above picks which endpoint pair is copied.
				arr = sdb.querybundle("select * from favd");
				for (int i = 0; i < arr.size(); i++) {
					Bundle d = arr.get(i);
					if (d.getString("city").equals("newtaipei")) {
						String linename = d.getString("linename");
						String sql = String.format("select * from line where linename='%s' and city='newtaipei'", linename);
						ArrayList<Bundle> rows = busdb.querybundle(sql);
						if (rows.size() > 0) {
							String lineid, linefrom, lineto;
							Bundle tmpd = rows.get(0);
							lineid = tmpd.get("lineid").toString();
							if (d.getString("dirid").equals("0")) {
								linefrom = tmpd.getString("linefrom0");
								lineto = tmpd.getString("lineto0");
							} else {
								linefrom = tmpd.getString("linefrom1");
								lineto = tmpd.getString("lineto1");
							}
							sql = String.format("update favd set lineid='%s',linefrom='%s',"
											+ "lineto='%s' where uid=%s", lineid,
									linefrom, lineto, d.getString("uid"));
							sdb.execute(sql);
						}
					}
				}
			}
			sdb.close();
			busdb.close();
		} catch (Exception e) {
			return false;
		}

		return true;
	}
/**
 * Overwrites path + dbname with the asset of the same name. It then records the plist's dbversion
 * (dbversion3 for the Taipei package) and the copy time in milliseconds, using a synchronous
 * commit. With mdkey null the version write throws after the copy, and the error is only logged.
 */
void copyBundleDB(String path,String dbname)
{
	try {
		InputStream myInput = getAssets().open(dbname);
		// 開啟空的資料檔案
		OutputStream myOutput = new FileOutputStream(path + dbname);
		// 將檔案內容複製到空的資料檔案
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

		String dbv = "dbversion";
		if (version().equals(ApplicationBanner.taipeipackage))
			dbv = "dbversion3";
		appndeditor.putString("dbversion", mdkey.get(dbv).toString());
		Date dt = new Date();
		Long nowlong = dt.getTime();
		appndeditor.putLong("lastupdatedb", nowlong);
		appndeditor.commit();
	}
	catch(Exception e)
	{
		Log.wtf("copyBundleDB",e.getLocalizedMessage());
	}
}
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return context;
	}

	/**
	 * Settings for the Kaohsiung package: display name, ad unit ids, plist URL, database path and
	 * name, preferences name, city code and a coordinate pair.
	 */
	private Bundle ksstring() {
		Bundle nd = new Bundle();
		nd.putString("productname", "高雄公車");
		nd.putString("gadbid", "YOUR_BANNER_AD_UNIT_ID");
		nd.putString("gadiid", "YOUR_INTERSTITIAL_AD_UNIT_ID");
		nd.putString("nativeid", "YOUR_NATIVE_AD_UNIT_ID");
		nd.putString("PLIST_URL", "http://bus-data.example/bus/kskey.plist");
		nd.putString("DB_PATH", "/data/data/com.ralleZa.ksbus/");
		nd.putString("DB_NAME", "ksbus.db");
		nd.putString("PREF_KEY", "ksbuspref");
		nd.putString("looklinecity", "ks");
		nd.putDouble("lat", 22.620226);
		nd.putDouble("lng", 120.312432);
		return nd;
	}
	 private Bundle tcstring() {
		Bundle nd = new Bundle();
		nd.putString("productname", "台中公車");
		nd.putString("gadbid", "YOUR_BANNER_AD_UNIT_ID");
		nd.putString("gadiid", "YOUR_INTERSTITIAL_AD_UNIT_ID");
		nd.putString("nativeid", "YOUR_NATIVE_AD_UNIT_ID");
		nd.putString("PLIST_URL", "http://bus-data.example/bus/tckey.plist");
		nd.putString("DB_PATH", "/data/data/com.ralleZa.tcbus/");
		nd.putString("DB_NAME", "tcbus.db");
		nd.putString("PREF_KEY", "tcbuspref");
		nd.putString("looklinecity", "tc");
		nd.putDouble("lat", 24.161586);
		nd.putDouble("lng", 120.646925);
		return nd;
	}
	private Bundle taipeistring() {
		Bundle nd = new Bundle();
		nd.putString("productname", "雙北公車");
		nd.putString("gadbid", "YOUR_TAIPEI_BANNER_AD_UNIT_ID");
		nd.putString("gadiid", "YOUR_TAIPEI_INTERSTITIAL_AD_UNIT_ID");
		nd.putString("nativeid", "YOUR_TAIPEI_NATIVE_AD_UNIT_ID");
		nd.putString("PLIST_URL", "http://bus-data.example/bus/key.plist");
		nd.putString("DB_PATH", "/data/data/com.ralleZa.TaipeiBus/");
		nd.putString("DB_NAME", "bus.db");
		nd.putString("PREF_KEY", "taipeibuspref");
		nd.putString("looklinecity", "tp");
		nd.putDouble("lat", 25.037534);
		nd.putDouble("lng", 121.563795);
		return nd;
	}
	/**
	 * dd-plist detects the file format. The root must be a dictionary, and any failure, including
	 * a missing file, gives null.
	 */
	public NSDictionary plist2bundle(String fn)
	{
		NSDictionary nd;
		try
		{
			File f = new File(fn);
			nd = (NSDictionary)PropertyListParser.parse(f);


		}
		catch(Exception e)
		{
			nd = null;
			Log.wtf("plist2bundle",e.getLocalizedMessage());
		}
		return nd;
	}
	/**
	 * Flat XML walk. The text of a key tag sets strkey, the text of a string tag sets strvalue and
	 * newkey, and the next end tag stores the pair. Example: <key>a</key><string>b</string> stores
	 * a = "b". Other value types are not stored and only their tag name is printed. strname is
	 * cleared after use so whitespace between tags is ignored. Returns null on a parse error.
	 */
	public Bundle plist2bundleOLD(String s) {
		String strname, strkey, strvalue;
		Boolean newkey = false;
		Bundle d = new Bundle();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(s));
			int eventType = xpp.getEventType();

			strname = "";
			strkey = "";
			strvalue = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					strname = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					if (newkey) {
						newkey = false;
						d.putString(strkey, strvalue);
					}

				} else if (eventType == XmlPullParser.TEXT) {
					if (strname.length() > 0) {
						String tmp = xpp.getText().replace("\n", "").replace("\t", "");
						if (strname.equals("key")) {
							strkey = tmp;
							strname = "";
						} else if (strname.equals("string")) {
							strvalue = tmp;
							strname = "";
							newkey = true;
						} else {
							System.out.println(strname);
						}

					}
				}
				eventType = xpp.next();
			}

			return d;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Blocking network read, so it must not run on the main thread. Lines are joined without
	 * separators before parsing. The file is saved only when the dictionary has more than 10
	 * entries, but mdkey is set either way. Any exception returns null and leaves mdkey unchanged.
	 */
	public NSDictionary getkeyplist() {

		NSDictionary d;
		try {
			String strurl = ndlocalize.getString("PLIST_URL");
			URL url = new URL(strurl);
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("User-Agent", getPackageName());
			// retrieve the plist page sourcecode...
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			StringBuilder content = new StringBuilder();

			String line;

			while ((line = bufferedReader.readLine()) != null) {
				content.append(line);
			}

			bufferedReader.close();

			// parse the received content...
			byte[] bytes = content.toString().getBytes();
			d = (NSDictionary) PropertyListParser.parse(bytes);

			System.out.println("End document of plist");
			if (d.count() > 10) {
				OutputStream outputStream = new FileOutputStream(fnplist);
				outputStream.write(bytes);
				outputStream.close();
			}
		} catch (Exception e) {
			return null;
		}
		mdkey = d;
		return d;

	}

	public String version() {
		return getPackageName().toLowerCase();
	}

	/**
	 * True only when the whole string parses as an int, so "0012" gives true, while "12a" and
	 * values past the int range give false.
	 */
	public boolean isnumeric(String s) {
		boolean numeric;
		try {
			numeric = Integer.parseInt(s) == Integer.parseInt(s);
		} catch (Exception e) {
			numeric = false;
		}
		return numeric;

	}

	/**
	 * Returns the first four characters only when they are numeric, the city is "taipei" and the
	 * name contains → or the full-width －. Example: "1234→X" gives "1234". A name of four or fewer
	 * characters always gives "".
	 */
	public String istaipeihighway(Bundle d) {
		String prefix = "";
		String linename = d.getString("linename", "");
		if (linename.length() > 4) {
			prefix = linename.substring(0, 4);
			if (!isnumeric(prefix) || !d.getString("city", "").equals("taipei")
					|| !(linename.contains("→") || linename.contains("－"))) {
				prefix = "";
			}
		}
		return prefix;
	}

	/**
	 * Each column is read with getString and keyed by column name, so a repeated name keeps the
	 * later value. An empty cursor gives an empty list. The cursor is left open for the caller.
	 */
	public static ArrayList<Bundle> cursor2bundle(Cursor cursor) {
		ArrayList<Bundle> arr = new ArrayList<Bundle>();
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				Bundle nd = new Bundle();
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					nd.putString(cursor.getColumnName(j), cursor.getString(j));
				}
				arr.add(nd);
				cursor.moveToNext();
			}

		}
		return arr;
	}
	/**
	 * Requests one fine, high-power fix that arrives later in currentLocation. With a null looper
	 * the callback needs a looper on the calling thread. Failures such as a missing permission are
	 * swallowed. The local locationManager hides the field, which stays unset.
	 */
	public void updateLocation() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		android.location.Criteria criteria = new android.location.Criteria();
		criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(android.location.Criteria.POWER_HIGH);

		try {
			locationManager
					.requestSingleUpdate(
							criteria,
							new android.location.LocationListener() {
								@Override
								public void onLocationChanged(final Location location) {

									currentLocation = location;
									Log.i("LAT", String.format("%f", currentLocation.getLatitude()));
									Log.i("LNG", String.format("%f", currentLocation.getLongitude()));

								}

								@Override
								public void onProviderDisabled(String provider) {
								}

								@Override
								public void onProviderEnabled(String provider) {
								}

								@Override
								public void onStatusChanged( String provider , int status , final Bundle extras ) {
								}
							},
							null);
		} catch (Exception e) {
		}
	}

	/**
	 * Counts chars in the basic, compatibility and Extension A ideograph blocks. Characters
	 * outside the BMP are UTF-16 surrogate pairs and are not counted. Example: "藍15" gives 1.
	 */
	public int cjkcount(String str) {
		int length = str.length();
		int cc = 0;
		for (int i = 0; i < length; i++) {
			char ch = str.charAt(i);

			Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);

			if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
					|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
					|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					.equals(block)) {
				cc++;
			}
		}
		return cc;
	}

	/**
	 * Android calls onTerminate only in emulated process environments. The banner is destroyed
	 * before the process is killed.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		if(adView!=null)
		{
			adView.destroy();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
