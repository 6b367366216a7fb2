/*
 * Implements the transit route planning screen: the user fills an origin field (sba) and a
 * destination field (sbb), picks a time mode and time, and requests routes. While a field has
 * focus, psvc's suggestion list takes the place of the results list and is searched on every edit.
 * btnplan_click builds the request URL and starts mizurlconnection.
 * mizUrlConnectionDidFinishLoadingHTML flattens the JSON routes into arrdata, builds routecell
 * views through makeArrCell and makeRouteCell, shows them through vcAdapter, and records the
 * origin and destination pair in settingdb's routefav table. A two-tab pager switches between this
 * planning view and favvc's saved pairs, which come back through favSelected.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralleZa.TaipeiBusLibrary.mizurlconnection.connectiontype;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class routevc extends templatevc implements OnFocusChangeListener,
		Imizurlconnection, OnItemClickListener,IDateTimeDialogFragment {
	/**
	 * dfyymdhm both formats the time shown on btndatetime and parses it back in btnplan_click, so
	 * any text put on that button must follow the same pattern or planning fails with a parse
	 * error.
	 */
	SimpleDateFormat dfhm, dfyymdhm;
	/**
	 * Overwritten for each route that has these keys, so after parsing they hold the values from
	 * the last such route.
	 */
	String start_address, end_address;
	ProgressDialog dgloading;
	LinearLayout llinput1,llinput2;
	ImageButton btnreverse;
	LinearLayout mainlayout;
	SettingHelper settingdb;
	ViewPager mPager;
	/**
	 * Supplies the place suggestion list; its tblview is moved into mainlayout at the results
	 * list's position while a field is being edited.
	 */
	placevc psvc;
	routefavvc favvc;
	/**
	 * Holds the text a field had when it gained focus.
	 */
	String laststr;
	MySpinner spintime;
	ImageView ivpower;
	/**
	 * Simplified routes built from the response, one object per route with fare, departure_time,
	 * arrival_time, duration, durationinsec and a steps array of flat step objects.
	 */
	JSONArray arrdata;
	/**
	 * Order matters: index 0 resets the time to now, index 2 maps to arrival_time, and any other
	 * index to departure_time. favSelected matches saved strings against these entries.
	 */
	String[] arrspintime = { "立即出發", "出發時間", "到達時間" };
	/**
	 * One cell per entry in arrdata; vcAdapter.getView and onItemClick index this list directly by
	 * row position.
	 */
	ArrayList<routecell> arrcell;
	/**
	 * The request in flight; btnplan_click cancels it before starting a new one.
	 */
	mizurlconnection conn;
	/**
	 * btncurrentbook and currentsb record which field a picked contact address goes into;
	 * currentsb is also updated on focus changes.
	 */
	ImageButton btnbooka, btnbookb, btncurrentbook;
	ImageButton  btncleara,btnclearb;
	
	SlidingTabLayout tab;
	EditText sba, sbb, currentsb;
	Button btndatetime, btnplan;
	ListView tblview;
	private vcAdapter adapter;
	private DataBaseHelper mizsql;
	/**
	 * Request code that onActivityResult matches for the contact picker.
	 */
	final int PICK_CONTACT = 1000;
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

	private fragAdapter fragadapter;

	public routevc() {

	}

	/**
	 * Gives the pager two pages whose titles the tab strip shows; onPageSelected treats position 1
	 * as the records page and any other position as the planning page.
	 */
	public class fragAdapter extends FragmentPagerAdapter {

		private String[] mTitles = new String[] { "規劃","紀錄" };
		protected transient Activity pvc;

		public fragAdapter(FragmentManager fm,Activity vc) {
			super(fm);
			pvc=vc;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

	}

	/**
	 * Restores a saved pair from the records page and switches to page 0. For the index 0 mode the
	 * saved time is replaced by the current time; the other two modes reuse the saved time text.
	 * If the saved mode text matches none of the three entries, the mode and time are left as they
	 * were.
	 */
	public void favSelected(Bundle d) {
		mPager.setCurrentItem(0);
		sba.setText(d.getString("sba"));
		sbb.setText(d.getString("sbb"));
		if (d.getString("spintime").equals(arrspintime[0])) {
			spintime.setSelection(0);
			btndatetime.setText(dfyymdhm.format(new Date()));
		} else if (d.getString("spintime").equals(arrspintime[1])) {
			spintime.setSelection(1);
			btndatetime.setText(d.getString("btndatetime"));
		}else if (d.getString("spintime").equals(arrspintime[2])) {
			spintime.setSelection(2);
			btndatetime.setText(d.getString("btndatetime"));
		}
	}
	
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            // Only results for the contact picker are handled; a cancelled pick (any result other
            // than RESULT_OK) changes nothing.
            case (PICK_CONTACT) :
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // Only the first row of the picked contact is read; an error reading the
                    // address column is logged and the field is left unchanged, and the cursor is
                    // closed either way.
                    if (c.moveToFirst()) {
                        try{
                        String address = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        currentsb.setText(address);
                        }catch (Exception ex){
                            Log.wtf(clsname+"_onActivityResult",ex.getLocalizedMessage());
                        }                      }
                    c.close();
                }
                break;
        }
    }

	
    /**
     * Opens the system picker limited to postal address entries; the chosen row returns to
     * onActivityResult under PICK_CONTACT. If no activity can handle the intent, the exception is
     * caught and nothing happens.
     */
    public void getContacts() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
            startActivityForResult(intent, PICK_CONTACT);
        } catch (Exception e) {

        }
    }

    /**
     * Resumes the contact pick only if the first requested permission was granted; otherwise a
     * centred toast says that contact access must be allowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContacts();
            } else {

                    Toast toast = Toast.makeText(this, "必須允許存取聯絡人資料權限", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

            }
        }
    }



	/**
	 * currentsb must point at the target field before the picker returns, so it is set first. On
	 * API 23 and above without READ_CONTACTS, the permission is requested and
	 * onRequestPermissionsResult continues the pick; otherwise the picker opens at once.
	 */
	public void btnbookmark_click(View v) {
		btncurrentbook = (ImageButton) v;
		if (v == btnbooka) {
			currentsb = sba;
		}
		if (v == btnbookb) {
			currentsb = sbb;
		}
        if (Build.VERSION.SDK_INT >= 23 && this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSIONS_REQUEST_READ_CONTACTS);
        }else {
            getContacts();
        }
	}

	/**
	 * Shows the date-time dialog in 12-hour mode; the chosen value comes back through datetimeset.
	 */
	public void btndatetime_click(View v) {
		DateTimeDialogFragment dialog = new DateTimeDialogFragment(this);
		dialog.setIs24HourView(false);
		dialog.show(getFragmentManager(), "fragdatetime");

	}

	/**
	 * If the mode is index 0, it is switched to index 2, because btnplan_click overwrites the time
	 * with the current time while index 0 is selected. A plan is started when at least one field
	 * has text; the empty if-branch skips planning when both are empty.
	 */
	@Override
	public void datetimeset(Date d) {
		btndatetime.setText(dfyymdhm.format(d));
		if (spintime.getSelectedItemPosition() == 0) {
			spintime.setSelection(2, true);
		}
		if(sba.getText().length()==0 && sbb.getText().length()==0){}else{
			btnplan_click(null);
		}
	}

	/**
	 * Plans a route from sba to sbb. An empty field falls back to the current location, or to the
	 * configured default coordinates when no fix exists. Any exception before the request is sent
	 * is logged and the plan button is enabled again.
	 */
	public void btnplan_click(View v) {
		try{
			Location loc=app.currentLocation;
			// Without a current fix, the fallback coordinates from ndlocalize stand in for empty
			// fields.
			if(loc==null){
				loc=new Location("gps");
				loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
				loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));

			}

			// Closes any dialog still showing from a previous plan so only one loading dialog is
			// open.
			if (dgloading != null) {
				dgloading.dismiss();
			}

			dgloading = ProgressDialog.show(this, "", "路線規劃中...", true,
					true);
			btnplan.setEnabled(false);
			// Restores the results list and clears focus from the field being edited before the
			// request goes out.
			fadeout();
			// Cancels the earlier request so only the newest plan stays running.
			if (conn != null) {
				conn.cancel(true);
			}
			// Encoding an empty string gives an empty string, so the emptiness checks below still
			// detect blank fields.
			String a = URLEncoder.encode(sba.getText().toString(),"UTF-8");
			String b =URLEncoder.encode(sbb.getText().toString(),"UTF-8");

			if (a.length() == 0 && b.length() == 0) {
				Toast toast = Toast.makeText(this, "出發地與目的地不可皆為空白",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				dgloading.dismiss();
				btnplan.setEnabled(true);
			} else {
				if (a.length() == 0) {
					// An empty field becomes the location as "lat,lng" with six decimals, for
					// example 25.033 and 121.565 give "25.033000,121.565000" in a locale that uses
					// a dot as decimal separator.
					a = String.format("%f,%f",loc.getLatitude(),loc.getLongitude());
				}
				if (b.length() == 0) {
					b = String.format("%f,%f",loc.getLatitude(),loc.getLongitude());
				}
				String type="departure_time";
				if(spintime.getSelectedItemPosition()==0){
					// In the index 0 mode the button is first set to the current time so that the
					// parse below reads now.
					btndatetime.setText(dfyymdhm.format(new Date()));
				}else if(spintime.getSelectedItemPosition()==2){
					type="arrival_time";
				}
				// A parse failure here throws, and the catch block closes the dialog and
				// re-enables the button.
				Date date=dfyymdhm.parse(btndatetime.getText().toString());
				String directionurl=app.getndstr(app.mdkey, "directionurl", "");
				// The stored template uses %@ placeholders. After conversion it must take four
				// arguments in this order: origin, destination, time type, time in whole seconds
				// since the epoch.
				directionurl =directionurl.replace("%@","%s");
				// Integer division drops the milliseconds, for example 1,500,000,999 ms becomes
				// 1,500,000 seconds; the long is formatted through %s.
				String url = String.format(
						directionurl, a, b,type,date.getTime()/1000);

				// The result arrives in mizUrlConnectionDidFinishLoadingHTML, or the error in
				// mizUrlConnectionDidFailWithError. The thread pool executor keeps this request
				// from queueing behind tasks started with execute(), such as app.dbtask.
				conn = new mizurlconnection(this, app, url);
				conn.conntype = connectiontype.HTML;
				conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}catch(Exception ex){
		Log.wtf(clsname+"btnplan_click",ex.getLocalizedMessage());
			if (dgloading != null) dgloading.dismiss();
			btnplan.setEnabled(true);
		}
	}

	/**
	 * Clearing a field fires its text watcher, which reruns the suggestion search with empty text.
	 */
	public void btnclear_click(View v) {
		if (v == btncleara) {
			sba.setText("");
		} else if (v == btnclearb) {
			sbb.setText("");
		}
	}

	/**
	 * Each setText fires that field's watcher, so the suggestion search runs once for each field.
	 */
	public void btnreverse_click(View v) {
		String s = sba.getText().toString();
		sba.setText(sbb.getText().toString());
		sbb.setText(s);
	}

	/**
	 * A clear button is visible only while its own field has focus and holds at least one
	 * character; in every other case it is GONE.
	 */
	void checkClearButton() {
		if (sba.hasFocus() == false) {
			btncleara.setVisibility(View.GONE);
		} else {
			if (sba.getText().toString().length() > 0) {
				btncleara.setVisibility(View.VISIBLE);
			} else {
				btncleara.setVisibility(View.GONE);
			}
		}

		if (sbb.hasFocus() == false) {
			btnclearb.setVisibility(View.GONE);
		} else {
			if (sbb.getText().toString().length() > 0) {
				btnclearb.setVisibility(View.VISIBLE);
			} else {
				btnclearb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the screen to the results state. removeView does nothing if the suggestion list is
	 * not attached, and clearFocus triggers onFocusChange with hasFocus false for the edited
	 * field.
	 */
	public void fadeout() {
		btnreverse.setVisibility(View.VISIBLE);
		if (currentsb == sba) {
			btnbooka.setVisibility(View.VISIBLE);
		}
		if (currentsb == sbb) {
			btnbookb.setVisibility(View.VISIBLE);
		}
		mainlayout.removeView(psvc.tblview);
		tblview.setVisibility(View.VISIBLE);
		if (currentsb != null ) {
			currentsb.clearFocus();
		}
	}

	/**
	 * On gaining focus, the bookmark button becomes INVISIBLE rather than GONE, so the row keeps
	 * its width.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			tab.setVisibility(View.GONE);
			btnreverse.setVisibility(View.GONE);
			if (v == sba) {
				laststr = sba.getText().toString();
				btnbooka.setVisibility(View.INVISIBLE);
				currentsb = sba;
			}
			if (v == sbb) {
				laststr = sbb.getText().toString();
				btnbookb.setVisibility(View.INVISIBLE);
				currentsb = sbb;
			}
			// The suggestion list is removed before addView because adding a view that already has
			// a parent throws. It takes the results list's index with weight 1, so it fills the
			// space the hidden results list leaves.
			int index = mainlayout.indexOfChild(tblview);
			tblview.setVisibility(View.GONE);
			 mainlayout.removeView(psvc.tblview);
			psvc.tblview.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			psvc.tblview.setVisibility(View.VISIBLE);
			mainlayout.addView(psvc.tblview, index);
			psvc.search(currentsb.getText().toString(), currentsb);
		} else {
			InputMethodManager inputManager = (InputMethodManager) 
			 this.getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

			tab.setVisibility(View.VISIBLE);
			if(sba.hasFocus()==false&&sbb.hasFocus()==false){
				btnreverse.setVisibility(View.VISIBLE);
			}
			if (v == sba) {
				btnbooka.setVisibility(View.VISIBLE);
			}
			if (v == sbb) {
				btnbookb.setVisibility(View.VISIBLE);
			}
			tblview.setVisibility(View.VISIBLE);
		}
		// Runs for both branches so the clear buttons follow the new focus state.
		checkClearButton();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Reapplies theme colours each time the screen resumes, then reopens mizsql if its file
	 * exists. A new dbupdateastask starts unless the one stored on app is still running, and a
	 * progress dialog is shown only when the database file does not exist yet.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(isDarkBG()==true){
			ivpower.setBackgroundResource(R.drawable.powered_by_google_dark);
		}else{
			ivpower.setBackgroundResource(R.drawable.powered_by_google_light);
		}
		llinput1.setBackgroundColor(app.navbgint);
		llinput2.setBackgroundColor(app.navbgint);
		tab.setBackgroundColor(app.navbgint);



		app.adjustUIColor(llinput2);
		app.adjustUIColor(tab);
		app.adjustButton(btndatetime);
		btnreverse.setColorFilter(app.navfrontint);
		
		if (mizsql != null && mizsql.checkDataBase())
			mizsql.openDataBase();
		
        if (app.dbtask == null || app.dbtask.getStatus() != Status.RUNNING) {
            if (mizsql == null)
                mizsql = new DataBaseHelper(this);
            if (mizsql.checkDataBase() == false)
                showDBProgressDialog();
            app.dbtask = new dbupdateastask(this);
            app.dbtask.execute();
        }
		
	}

	/**
	 * The order matters: settingdb is opened and routefav prepared before psvc and favvc receive
	 * it, and psvc exists before spintime.setSelection(0) can trigger a plan that reaches fadeout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routevc);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tab = (SlidingTabLayout) findViewById(R.id.tab);

		mizsql = new DataBaseHelper(this);

		settingdb = new SettingHelper(this);
		// When copyDBNeeded is set, the database is created first; if that throws, the stack trace
		// is printed and openDataBase is skipped.
		if (settingdb.copyDBNeeded) {
			try {
				settingdb.createDataBase();
				settingdb.openDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			settingdb.openDataBase();
		}

		String sql = "CREATE TABLE IF NOT EXISTS routefav (sba text,sbb text,spintime text,btndatetime text,cc numeric default 0)";
		settingdb.execute(sql);

		// Tables created without the cc column get it added with default 0.
		if (settingdb.ColumnExists("routefav", "cc") == false) {
			sql = "ALTER TABLE routefav ADD COLUMN cc numeric default 0";
			settingdb.execute(sql);
		}

		// The unique index on (sba, sbb) makes the insert after a successful plan fail for a pair
		// already saved, leaving the following update to count the repeat.
		sql = "create unique index IF NOT EXISTS idx_routefav on routefav (sba,sbb)";
		settingdb.execute(sql);

		// Unpadded month and day, an AM/PM marker, a 12-hour hour and two-digit minutes, in the
		// default locale.
		dfyymdhm = new SimpleDateFormat("yyyy/M/d ah:mm");// 要轉換的格式
		dfhm = new SimpleDateFormat("ah:mm");// 要轉換的格式
		ivpower=(ImageView)findViewById(R.id.ivpower);



		mainlayout = (LinearLayout) findViewById(R.id.mainLayout);
		llinput1=(LinearLayout)findViewById(R.id.llinput1);
		llinput2=(LinearLayout)findViewById(R.id.llinput2);


		llinput1.setTag(R.string.adjustuicolor, true);

		btnreverse = (ImageButton) findViewById(R.id.btnreverse);
		btnreverse.setColorFilter(Color.parseColor("#FFFFFF"));
		btnbooka = (ImageButton) findViewById(R.id.btnbooka);
		btnbookb = (ImageButton) findViewById(R.id.btnbookb);
		btncleara = (ImageButton) findViewById(R.id.btncleara);
		btnclearb = (ImageButton) findViewById(R.id.btnclearb);
		tblview = (ListView) findViewById(R.id.tblview);
		tblview.setOnItemClickListener(this);
		sba = (EditText) findViewById(R.id.sba);
		sba.setHintTextColor(Color.BLUE);
		btnplan = (Button) findViewById(R.id.btnplan);
		btndatetime = (Button) findViewById(R.id.btndatetime);
		spintime = (MySpinner) findViewById(R.id.spintime);
		List<String> list = new ArrayList<String>();
		list.add(arrspintime[0]);
		list.add(arrspintime[1]);
		list.add(arrspintime[2]);

		// Only the closed spinner view is recoloured with app.navfrontint at size 16; drop-down
		// rows use the separate drop-down resource set below.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this,android.R.layout.simple_list_item_1, list){
			@Override
			public View getView(int position,View convertView,ViewGroup parent){
				View view=super.getView(position,convertView,parent);
				TextView text=(TextView) view.findViewById(android.R.id.text1);
				text.setTextColor(app.navfrontint);
				text.setTextSize(16);
				return view;
			}
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spintime.setAdapter(dataAdapter);



		// Selecting index 0 resets the time to now. A plan starts only when both fields have text,
		// unlike datetimeset, which needs only one.
		spintime.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					btndatetime.setText(dfyymdhm.format(new Date()));
				}
				if(sba.getText().length()!=0 && sbb.getText().length()!=0){
				btnplan_click(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}

		});



		Geocoder gc=new Geocoder(this,Locale.TRADITIONAL_CHINESE);
		Location loc=app.currentLocation;
		if(loc==null){
			loc=new Location("gps");
			loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
			loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
		}
		double lat=Math.abs(loc.getLatitude());
		double lng=Math.abs(loc.getLongitude());
		List<Address> lstAddress;
		try {
			lstAddress = gc.getFromLocation(lat, lng, 1);
			String countryName=lstAddress.get(0).getCountryName();
			String postalcode=lstAddress.get(0).getPostalCode();
		} catch (Exception e1) {

		}

		sba.setOnFocusChangeListener(this);
		// After each edit of sba, the clear buttons are refreshed and psvc searches with the new
		// text for sba; the two other callbacks only log.
		sba.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				Log.wtf("ontextchange", "ontextchange");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				Log.wtf("beforetextchanged", "beforetextchanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkClearButton();
				psvc.search(sba.getText().toString(), sba);
				Log.wtf("aftertextchanged", "afterchanged");
			}
		});

		sbb = (EditText) findViewById(R.id.sbb);
		sbb.setOnFocusChangeListener(this);
		// Same as sba's watcher, for sbb.
		sbb.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkClearButton();
				psvc.search(sbb.getText().toString(), sbb);
			}
		});
		// Both helpers share the already opened settingdb connection.
		psvc = new placevc(this, settingdb);
		favvc = new routefavvc(this, settingdb);

		fragadapter = new fragAdapter(getSupportFragmentManager(), this);
		// The pager is created in code and used through the tab strip, which reports page changes
		// to the listener below.
		mPager = new ViewPager(this);
		mPager.setAdapter(fragadapter);
		mPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page 1 hides the inputs, the plan button, the results list and the suggestion
				// list, puts favvc's list at the results list's index with weight 1, and reloads
				// it. It is removed first so that a repeated selection does not add it twice.
				if (position == 1) {
					btnplan.setVisibility(View.GONE);
					int index = mainlayout.indexOfChild(tblview);
					tblview.setVisibility(View.GONE);
					llinput1.setVisibility(View.GONE);
					llinput2.setVisibility(View.GONE);
					mainlayout.removeView(favvc.tblview);
					psvc.tblview.setVisibility(View.GONE);
					favvc.tblview.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1));
					mainlayout.addView(favvc.tblview, index);
					favvc.reloaddata();
				} else {
					// Back on the planning page, the suggestion list is shown again if it is still
					// attached; otherwise the results list is shown.
					btnplan.setVisibility(View.VISIBLE);
					mainlayout.removeView(favvc.tblview);
					if(psvc.tblview.getParent()!=null){
						psvc.tblview.setVisibility(View.VISIBLE);
					}else{
					tblview.setVisibility(View.VISIBLE);
				}
					llinput1.setVisibility(View.VISIBLE);
					llinput2.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		// Looks up the same view as the tab field, so the colours applied in onResume reach the
		// tab strip bound here.
		SlidingTabLayout tab = (SlidingTabLayout) findViewById(R.id.tab);
		tab.setDistributeEvenly(true);
		tab.setViewPager(mPager);


		// Starts in the index 0 mode with the suggestion list in place of the results list,
		// searched with empty text for sbb.
		spintime.setSelection(0);
		int index = mainlayout.indexOfChild(tblview);
		tblview.setVisibility(View.GONE);
		mainlayout.removeView(psvc.tblview);
		psvc.tblview.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		mainlayout.addView(psvc.tblview, index);
		psvc.search("", sbb);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mizsql.close();
		settingdb.close();
	}

	/**
	 * Closes the loading dialog, re-enables the plan button and shows the error message in a long
	 * toast.
	 */
	@Override
	public void mizUrlConnectionDidFailWithError(Exception error,
			mizurlconnection conn) {
		dgloading.dismiss();
		btnplan.setEnabled(true);
		Toast toast = Toast.makeText(
				this,
				"路線規畫失敗" + "\n" + error.getLocalizedMessage(),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File tmpfile,
			mizurlconnection conn) {

	}
	
	/**
	 * Recolours only the direct children of vg whose class is exactly TextView or ImageView;
	 * subclasses such as Button or ImageButton fail the equals test and keep their colour.
	 */
	void setsvllColor(ViewGroup vg,int color){
		for(int i=0;i<vg.getChildCount();i++){
			View v=vg.getChildAt(i);
			if(v.getClass().equals(TextView.class)){
				TextView t=(TextView)v;
				t.setTextColor(color);
			}else if(v.getClass().equals(ImageView.class)){
				ImageView iv=(ImageView)v;
				iv.setColorFilter(color);
			}
		}
	}
	
	/**
	 * Builds one collapsible route cell from a simplified arrdata item: a title with times,
	 * duration and fare, one stepcell row per step, and a summary strip in svll with an icon per
	 * step and the line name after each transit icon. Any JSON or view error is logged and null is
	 * returned.
	 */
	routecell makeRouteCell(JSONObject d){
		try{
			routecell c=new routecell(this,null,R.layout.routecell);
			c.sba=sba.getText().toString();
			c.sbb=sbb.getText().toString();
			c.lbltitle.setText(String.format("%s - %s\n %s  %s", d.getString("departure_time"),d.getString("arrival_time"),d.getString("duration"),d.getString("fare")));			
			c.lblarrivaltime.setText("");
			JSONArray arrstep=d.getJSONArray("steps");
			for(int i=0;i<arrstep.length();i++){
				JSONObject sd=arrstep.getJSONObject(i);
				stepcell sc=new stepcell(this,null,R.layout.stepcell,this);
				sc.vline.setBackgroundColor(sc.btntitle.getCurrentTextColor());
				// Walking steps show the instruction and duration text in the row and a walking
				// icon in the strip.
				if(sd.getString("travel_mode").equalsIgnoreCase("WALKING")){					
					sc.iv.setImageResource(R.drawable.routewalk);
					sc.btntitle.setText(String.format("%s %s", sd.getString("html_instructions"),sd.getString("distanceduration")));

					ImageView iv=new ImageView(this);
					iv.setImageResource(R.drawable.routewalk);
					c.svll.addView(iv,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );
				}else if(sd.getString("travel_mode").equalsIgnoreCase("TRANSIT")){
					ImageView iv=new ImageView(this);
					// Vehicle types other than heavy rail, subway and bus fall back to the rail
					// icon.
					if(sd.getString("vehicletype").equalsIgnoreCase("HEAVY_RAIL")){
						sc.iv.setImageResource(R.drawable.routerail);
						iv.setImageResource(R.drawable.routerail);
					}else if(sd.getString("vehicletype").equalsIgnoreCase("SUBWAY")){
						sc.iv.setImageResource(R.drawable.routemrt);
						iv.setImageResource(R.drawable.routemrt);
					}else if(sd.getString("vehicletype").equalsIgnoreCase("BUS")){						
						sc.iv.setImageResource(R.drawable.routebus);
						iv.setImageResource(R.drawable.routebus);
						if(sd.has("short_name")){
							// Prefix match on the line name with single quotes doubled, so "307"
							// matches "307" and "3071"; rows with an empty linefrom0 are excluded.
							// Aliases present direction 0 as the main direction and direction 1 as
							// the other one.
							String sql=String.format("select lineid,linename,linefrom0 as linefrom,lineto0 as lineto,city,'' as dir,'0' as dirid,linefrom1 as otherlinefrom,lineto1 as otherlineto,'' as otherdir,'1' as otherdirid from line where linefrom0>'' and linename like '%s%%'", sd.getString("short_name").replace("'", "''") );
							ArrayList<Bundle> arr=mizsql.querybundle(sql);
							// The tag is set by default and cleared only when a matching line
							// exists, before app.adjustUIColor runs on the row.
							sc.btntitle.setTag(R.string.adjustuicolor,true);
							if(arr.size()>0){
								sc.btntitle.setTag(R.string.adjustuicolor,null);
								sc.btntitle.setBackgroundColor(app.navbgint);
								ImageView ivarrow=new ImageView(this);
									ivarrow.setImageResource(R.drawable.arrowright);
								sc.btntitle.setCompoundDrawablesWithIntrinsicBounds(   null,null,ivarrow.getDrawable(),null );
								// The first matching line becomes the row's busnd bundle, with the
								// departure stop added under "st" when the step has one.
								sc.busnd=arr.get(0);
								if(sd.has("departure_stop")){
									sc.busnd.putString("st", sd.getString("departure_stop"));
								}
							}
						}
						app.adjustUIColor(sc.mainlayout);
					}else {						
						sc.iv.setImageResource(R.drawable.routerail);
						iv.setImageResource(R.drawable.routerail);
					}
					c.svll.addView(iv,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );
					// The stop count is appended only when the step carries one; it is an empty
					// string otherwise.
					String num_stopstr="";
					if(sd.getString("num_stops").length()>0){
						num_stopstr=String.format(" ( %s站 )",sd.getString("num_stops"));
					}
					String title=String.format("%s 搭乘 %s\n%s→%s  %s%s", sd.getString("departure_time"),sd.getString("short_name"),sd.getString("departure_stop"),sd.getString("arrival_stop"),sd.getString("distanceduration"),num_stopstr);
					sc.btntitle.setText(title);
					
					TextView t=new TextView(this);
					t.setTextSize(14);
					t.setTextColor(Color.parseColor("#FFFFFF"));
					t.setText(sd.getString("short_name"));
					c.svll.addView(t,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );					
				}
				
				// Arrows go between steps only, so three steps give two arrows.
				if(i<arrstep.length()-1){
					ImageView iv=new ImageView(this);
					iv.setImageResource(R.drawable.routearrow);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					iv.setLayoutParams(params);
	
					c.svll.addView(iv);
				}
				
				// The strip is recoloured on every pass, so icons and line names added in this
				// step take the title's text colour too.
				sc.iv.setColorFilter(c.lbltitle.getCurrentTextColor());				
				setsvllColor(c.svll,c.lbltitle.getCurrentTextColor());
				c.arrcell.add(sc);
			}
			// Origin and destination markers use app.arrcolor[2], with black or white text chosen
			// to contrast with it.
			c.ivsba.setColorFilter(app.arrcolor[2]);
			c.txta.setTextColor(Colour.blackOrWhiteContrastingColor(app.arrcolor[2]));
			c.ivsbb.setColorFilter(app.arrcolor[2]);
			c.txtb.setTextColor(Colour.blackOrWhiteContrastingColor(app.arrcolor[2]));
			return c;
		}catch(Exception ex){			
			Log.wtf(clsname+"makeRouteCell",ex.getLocalizedMessage());
		}
		return null;
	}
	
	/**
	 * When the database file exists, mizsql is closed and opened again before makeRouteCell
	 * queries its line table. One cell is built per arrdata item in order, and the first cell is
	 * expanded. Any exception stops the loop and leaves the cells built so far.
	 */
	void makeArrCell(){
		try{
			if(mizsql.checkDataBase()==true){
				mizsql.close();
				mizsql.openDataBase();
			}
			arrcell=new ArrayList<routecell>();
			for(int i=0;i<arrdata.length();i++){
				JSONObject d=arrdata.getJSONObject(i);
				routecell c=makeRouteCell(d);
				arrcell.add(c);				
			}
			if(arrcell.size()>0){
				arrcell.get(0).expand();
			}			
		}catch(Exception ex){
			
		}
	}

	/**
	 * Parses the response; only status "OK" yields results, any other status shows a no-results
	 * toast. The loading dialog and plan button are reset first, so a parse error afterwards is
	 * only logged.
	 */
	@Override
	public void mizUrlConnectionDidFinishLoadingHTML(String html,
													 mizurlconnection conn) {
		try {
			dgloading.dismiss();
			btnplan.setEnabled(true);
			JSONObject d=new JSONObject(html);

			if(d!=null ){
				if(d.getString("status").equals("OK")){
					arrdata=new JSONArray();
					JSONArray arrroute=d.getJSONArray("routes");
					for(int i=0;i<arrroute.length();i++){
						JSONObject dr=arrroute.getJSONObject(i);
						// Only the first leg of each route is used.
						JSONObject leg=dr.getJSONArray("legs").getJSONObject(0);
						JSONArray arrstep=leg.getJSONArray("steps");
						JSONObject ditem=new JSONObject();						
						// The fare is shown as "$" followed by its value, for example "15" becomes
						// "$15"; without a fare the text is empty.
						if(dr.has("fare")){
							JSONObject fare=dr.getJSONObject("fare");
							ditem.put("fare", String.format("$%s", fare.getString("value")));
						}else{
							ditem.put("fare", "");
						}
						
						if(leg.has("start_address")){
							start_address=leg.getString("start_address");
						}
						if(leg.has("end_address")){
							end_address=leg.getString("end_address");
						}

						if(leg.has("departure_time")){
							ditem.put("departure_time", leg.getJSONObject("departure_time").getString("text"));
							long departure_time_value=leg.getJSONObject("departure_time").getLong("value");
						}else{
							ditem.put("departure_time", "");
						}
						
						if(leg.has("arrival_time")){
							ditem.put("arrival_time", leg.getJSONObject("arrival_time").getString("text"));
						}else{
							ditem.put("arrival_time", "");
						}
											
						ditem.put("duration", leg.getJSONObject("duration").getString("text"));						
						ditem.put("durationinsec", leg.getJSONObject("duration").getString("value"));
						JSONArray arrsum=new JSONArray();

						for(int j=0;j<arrstep.length();j++){
							JSONObject dd=arrstep.getJSONObject(j);
							// The step's duration text is stored under distanceduration and shown
							// in each step row.
							String distanceduration=String.format("%s",dd.getJSONObject("duration").get("text"));
							String short_name=null;
							String departure_stop=null;
							String departure_time = null;
							String arrival_stop=null;
							String vehicletype=null;
							String headsign="";
							String num_stops="";
							// Transit fields are filled only for steps with transit_details;
							// missing values become empty strings, so makeRouteCell can call
							// getString on every key without a missing-key exception.
							if(dd.has("transit_details")){
								 short_name=dd.getJSONObject("transit_details").getJSONObject("line").getString("short_name");
								 departure_stop=dd.getJSONObject("transit_details").getJSONObject("departure_stop").getString("name");
								 arrival_stop=dd.getJSONObject("transit_details").getJSONObject("arrival_stop").getString("name");
								 vehicletype=dd.getJSONObject("transit_details").getJSONObject("line").getJSONObject("vehicle").getString("type");
								 departure_time=dd.getJSONObject("transit_details").getJSONObject("departure_time").getString("text");
								 if(dd.getJSONObject("transit_details").has("headsign")){
								   headsign=dd.getJSONObject("transit_details").getString("headsign");
								 }
								 if(dd.getJSONObject("transit_details").has("num_stops")){
									 num_stops=dd.getJSONObject("transit_details").getString("num_stops");
								 }
							}
							if(departure_stop==null){departure_stop="";}
							if(arrival_stop==null){arrival_stop="";}
							if(vehicletype==null){vehicletype="";}
							if(short_name==null){short_name="";}
							if(departure_time==null){departure_time="";}
							JSONObject nd=new JSONObject();
							nd.put("travel_mode", dd.getString("travel_mode"));
							nd.put("short_name", short_name);
							nd.put("distanceduration", distanceduration);
							nd.put("departure_stop", departure_stop);
							nd.put("departure_time", departure_time);
							nd.put("arrival_stop", arrival_stop);
							nd.put("vehicletype", vehicletype);
							nd.put("headsign", headsign);
							nd.put("num_stops", num_stops);
							nd.put("html_instructions", dd.getString("html_instructions"));
							arrsum.put(nd);
						}
						ditem.put("steps",arrsum);
						arrdata.put(ditem);
					}
					// arrcell must be rebuilt before the adapter is created, because getView reads
					// it by position.
					makeArrCell();
					adapter = new vcAdapter(arrcell);
					tblview.setAdapter(adapter);
					
					// single quotes are doubled so user text cannot break the SQL literal
					String sql = String
							.format("insert into routefav(sba,sbb,spintime,btndatetime) values('%s','%s','%s','%s')",
									sba.getText().toString().replace("'", "''"), sbb.getText()
											.toString().replace("'", "''"), spintime
											.getSelectedItem().toString().replace("'", "''"),
									btndatetime.getText().toString().replace("'", "''"));

					// The insert fails for a pair already saved because of the unique index; the
					// update below then runs in both cases, so a new pair ends with cc 1 and each
					// repeat adds 1.
					try {
						settingdb.execute(sql);
					} catch (Exception ex) {
					}

					try {
						sql = String.format("update routefav set cc=cc+1 where sba='%s' and sbb='%s'", sba.getText().toString().replace("'", "''"),sbb.getText().toString().replace("'", "''"));
						settingdb.execute(sql);
					} catch (Exception ex) {

					}

					Toast toast = Toast.makeText(this, "規劃完成", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					tblview.setVisibility(View.VISIBLE);
				}else{
					Toast toast = Toast.makeText(this, "查無規劃結果", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}				
			}


			
		} catch (Exception ex) {
			Log.wtf(clsname+"mizUrlConnectionDidFinishLoadingHTML",ex.getLocalizedMessage());
		}
	}

	/**
	 * Serves the route cells as the list's rows; each position returns its own prebuilt cell and
	 * never reuses convertView.
	 */
	public class vcAdapter extends BaseAdapter {
		public ArrayList<routecell> arr;
		public int selectedpos = -1;

		public vcAdapter(ArrayList<routecell> items) {
			arr = items;
			selectedpos =  - 1;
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
			routecell cell = arrcell.get(position);
			ViewGroup v= cell;
			// A cell whose sba is "nativead" is replaced by app.nativead.
			if(cell.sba.equals("nativead")){
                v=app.nativead;
            }else{
				try {
					// Stripes rows when the window background resolves to a colour: even rows take
					// it as is, and odd rows move each channel 20 toward the middle, for example
					// red 250 becomes 230 and red 30 becomes 50.
					TypedValue windowbg = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.windowBackground, windowbg, true);
					if (windowbg.type >= TypedValue.TYPE_FIRST_COLOR_INT && windowbg.type <= TypedValue.TYPE_LAST_COLOR_INT) {
						int c = windowbg.data;
						int r = Color.red(c);
						int g = Color.green(c);
						int b = Color.blue(c);
						if (r > 128) r -= 20; else r += 20;
						if (g > 128) g -= 20; else g += 20;
						if (b > 128) b -= 20; else b += 20;
						if (position % 2 == 0) {
							cell.setBackgroundColor(c);
						} else {
							cell.setBackgroundColor(Colour.rgb(r, g, b));
						}
					}

				} catch (Exception ex) {
				}

				// Route labels show the fields' current text each time the row is drawn, not the
				// text sent with the plan.
				String str = sba.getText().toString();
				cell.lblsba.setText(str);
				str = sbb.getText().toString();
				cell.lblsbb.setText(str);
			}
			return v;
		}

	}

	/**
	 * Toggles the tapped cell; collapsing also requests a new layout of the cell's inner list. Any
	 * exception, such as a position outside arrcell, is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			routecell c=arrcell.get(position);
			if(c.isexpand){
				c.collapse();
				c.tblview.requestLayout();
			}else{
				c.expand();
			}
		}catch(Exception ex){

		}
	}
}
