/*
 * Android screen for searching bus lines in a local SQLite line table, typed from an on-screen
 * keyboard, with a favourites view shown while the search text is empty. Keyboard taps in
 * btn_click edit txtsearch and call reloadData. reloadData builds a WHERE clause, queries the
 * table and hands the cursor to vcAdapter, which shares it with the activity. When the database is
 * absent, the query fails or nothing matches, a looklinetask is started and its rows come back
 * through looklinecallback. A tapped row is counted in linefav and opens tablevc; onResume keeps a
 * dbupdateastask running.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity that also receives the list's item clicks and the lookup task's results.
 */
public class linevc extends templatevc implements AdapterView.OnItemClickListener, Ilookline
{
	/**
	 * Created on the first non-empty result or callback, then reused by swapping its cursor.
	 */
	private vcAdapter adapter;
	private LinearLayout kbl;
	/**
	 * Two keyboard pages; only one is attached to kbl at a time, and vkb2 stays null when no kb2
	 * layout exists.
	 */
	private View vkb1,vkb2;
	private ListView tblview;
	private DataBaseHelper mizsql;
	/**
	 * Result currently shown; after a reload it is the same object as adapter.cursor, so closing
	 * it affects the list.
	 */
	private Cursor cursor;
	private EditText txtsearch;
	private Button btnmore,btnclose,btnclear;
	/**
	 * Non-selectable list footer that starts a remote lookup for the current text.
	 */
	private View vfooter;
	private looklinetask lktask;
    /**
     * Settings database that holds the linefav hit counts.
     */
    SettingHelper settingdb;
	/**
	 * Favourites view swapped into mainlayout in place of the list while the search text is empty.
	 */
	linefavvc favvc;
	ImageView ivsearch;
	RelativeLayout losearch;
	/**
	 * Filter fragments that loopOtherFilter appends to for the "other" search.
	 */
	private String prefixwhere,namewhere;
	TextWatcher mTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			reloadData();
		}
	};

    /**
     * Reopens the line database, and starts a new dbupdateastask only when none is running,
     * showing a progress dialog if the database file is not there yet.
     */
    public void onResume()
	{
		super.onResume();
		 
		if (mizsql!=null){
			if (mizsql.checkDataBase())
				mizsql.openDataBase();	
			 
		}
    	if (app.dbtask==null || app.dbtask.getStatus()!=AsyncTask.Status.RUNNING)
    	{
    		if (mizsql==null)
    			mizsql = new DataBaseHelper(this);
    		if (!mizsql.checkDataBase())
    			showDBProgressDialog();
        	app.dbtask = new dbupdateastask(this);
        	app.dbtask.execute();
	    	// Setting empty text again fires the afterTextChanged watcher, which swaps the
	    	// favourites view in and hides the list.
	    	if (txtsearch.getText().toString().length()==0 && tblview.getVisibility()==View.VISIBLE)
				txtsearch.setText("");
    	}
	}
	/**
	 * The cursor is closed before its helper.
	 */
	private void closedb()
	{
		if (cursor!=null)
			cursor.close();
		if (mizsql!=null)
			mizsql.close();
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		closedb();
	}
	// Builds exclusion filters from the keyboard buttons for the "other" lines search
	private void loopOtherFilter(LinearLayout layout)
	{
		// Walks nested LinearLayouts recursively, so keys in rows of a keyboard page are reached.
		for (int i=0;i<layout.getChildCount();i++)
		{
			View v = layout.getChildAt(i);
			// Exact class comparison, so Button subclasses are not treated as keys.
			if (v.getClass()==Button.class)
			{
				Button b = (Button)v;
				// Buttons without a tag count as tag 0.
				int tag=0;
				if (b.getTag()!=null)
					tag = Integer.parseInt(v.getTag().toString());
				// Appends to prefixwhere, so prefixwhere must be reset before the first call. Example:
				// key "R" with tag 0 adds " and substr(linename,1,1)<>'R' ".
				if (tag==0)
					prefixwhere = String.format("%s and substr(linename,1,%d)<>'%s' ", prefixwhere,b.getText().length(),b.getText());
				else if (tag>0 && tag!=99)
					namewhere = String.format("%s and linename not like '%%%s%%'", namewhere,b.getText());
			}
			else if (v.getClass()==LinearLayout.class)
				loopOtherFilter((LinearLayout)v);
		}
	}
	/**
	 * Searches the local table for the current text and updates the list, falling back to
	 * looklinetask when the local database cannot answer.
	 */
	public void reloadData()
	{			
    	try{
			if (!mizsql.checkDataBase())
			{
		    	// The remote lookup is skipped for empty text and for the "other" key.
		    	if (txtsearch.getText().length()>0 && !txtsearch.getText().toString().equals("其他"))
				{
					lktask = new looklinetask(this,ApplicationBanner.ndlocalize.getString("looklinecity"), txtsearch.getText().toString());
					lktask.execute();
				}
				return;
			}
			else
			{
				// Closes the previous cursor and helper before reopening; the adapter holds that
				// closed cursor until it is given the new one below.
				closedb();
    			mizsql.openDataBase();
			}
		} catch (SQLException e) 
		{
			if (txtsearch.getText().length()>0 && !txtsearch.getText().toString().equals("其他"))
			{
				lktask = new looklinetask(this,ApplicationBanner.ndlocalize.getString("looklinecity"), txtsearch.getText().toString());
				lktask.execute();
			}
			return;
		}
		// Left empty for empty text, so every line is listed.
		String where="";
		if (txtsearch.getText().toString().equals("其他"))
		{
			// Reset because loopOtherFilter only appends.
			prefixwhere="";namewhere="";
			loopOtherFilter((LinearLayout)vkb1);
			if (vkb2!=null)
				loopOtherFilter((LinearLayout)vkb2);
			where = String.format("%s%s",prefixwhere,namewhere);
		}
    	else if (txtsearch.getText().length()>0 )
    	{
    		// A leading digit means a prefix match, e.g. "30" gives " and linename like '30%'";
    		// otherwise a contains match, e.g. "R5" gives '%R5%'. Single quotes are doubled.
    		if (app.isnumeric(txtsearch.getText().toString().substring(0, 1)))
        		where = String.format(" and linename like '%s%%'",txtsearch.getText().toString().replace("'", "''"));
    		else
        		where = String.format(" and linename like '%%%s%%'",txtsearch.getText().toString().replace("'", "''"));
    	}
		// Direction 0 is aliased to linefrom/lineto and direction 1 to otherlinefrom/otherlineto,
		// which onItemClick reads by name and getView by index (1 name, 2 from, 3 to, 5 dir).
		// Sorting casts the whole name when it starts with a digit, else the rest after the first
		// character, e.g. "307" sorts by 307 and "R5" by 5.
		String sql = String.format("select lineid,linename,linefrom0 as linefrom,lineto0 as lineto,city,'' as dir,'0' as dirid,linefrom1 as otherlinefrom,lineto1 as otherlineto,'' as otherdir,'1' as otherdirid from line where 1=1 %s order by case when substr(linename, 1, 1) between '0' and '9' then cast(linename as decimal) else cast(substr(linename,2) as decimal) end,cast(linename as decimal)",where);
		cursor= mizsql.query(sql);
		if (cursor.getCount()==0)
		{
	    	if (txtsearch.getText().length()>0 && !txtsearch.getText().toString().equals("其他"))
			{
				lktask = new looklinetask(this,ApplicationBanner.ndlocalize.getString("looklinecity"), txtsearch.getText().toString());
				lktask.execute();
			}
			// The adapter drops the closed rows of the search before.
			if (adapter!=null) { adapter.cursor=cursor; adapter.notifyDataSetChanged(); }
	    	vfooter.setVisibility(View.GONE);
		}
		else
		{
			if (adapter==null)
			{
				adapter = new vcAdapter(cursor);
		    	tblview.setAdapter(adapter);
			}
			else
			{
				adapter.cursor=cursor;
				adapter.notifyDataSetChanged();
			}
	    	// The footer is shown only for a non-empty search.
	    	if (txtsearch.getText().length()>0)
	    		vfooter.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Receives the lookup task's rows and makes them the cursor of both the activity and the
	 * adapter.
	 */
	public void looklinecallback(MatrixCursor mc)
	{
		Cursor old=cursor;
		if (adapter==null)
		{
			adapter = new vcAdapter(mc);
			cursor=mc;
	    	tblview.setAdapter(adapter);
		}
		else
		{
			cursor=mc;
			adapter.cursor=mc;
			adapter.notifyDataSetChanged();
		}
		// The cursor shown before is closed once the lookup's rows replace it.
		if (old!=null && old!=mc) old.close();
	}
	/**
	 * Returns RESULT_OK and closes the screen.
	 */
	public void btncancel_click(View v)
	{
		setResult(RESULT_OK);
		finish();
	}
    /**
     * Opens tablevc for a favourite bundle holding st, lineid and city, adding the direction-1 row
     * from the line table when one matches; the data arrays are passed as null.
     */
    public void favSelected(Bundle d)
	{
    	Intent newIntent = new Intent(getApplicationContext(),tablevc.class);    	 
		Bundle dother = null;
		String sql;
		sql = String.format("select '1' as dirid,'' as dir,city,lineid,linename,linefrom1 as linefrom,lineto1 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'",d.getString("st"),d.getString("lineid"),d.getString("city"));
		ArrayList<Bundle> otherrows = mizsql.querybundle(sql);
		if (otherrows.size()>0)
			dother=otherrows.get(0);
		newIntent.putParcelableArrayListExtra("arrdata0",null);
		newIntent.putParcelableArrayListExtra("arrdata1",null);
		newIntent.putExtra("nd0", d);
		newIntent.putExtra("nd1", dother);
		newIntent.putExtra("initsegdir", "0");
		newIntent.putExtra("bundle", d);
		newIntent.putExtra("isaddline", true);
    	startActivity(newIntent);
	}
    /**
     * Copies the tapped row into a bundle keyed by column name, builds the other direction, bumps
     * the row's linefav hit count and opens tablevc.
     */
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
    	try	
    	{
    		cursor.moveToPosition(pos);
    		Bundle d=new Bundle();
			for (int i=0;i<cursor.getColumnCount();i++)
			{
				d.putString(cursor.getColumnName(i),cursor.getString(i));
			}
			Bundle dother=null;
			ArrayList<Bundle> arr0=null,arrOther=null;
			String sql;
			// The local query has no otherst column, so this branch runs only for cursors that
			// carry one, and the other direction is built from the row itself.
			if (d.containsKey("otherst"))
			{
				// No other-direction bundle when otherlinefrom is missing or empty.
				if (d.containsKey("otherlinefrom") && d.getString("otherlinefrom").length()>0)
				{
				dother = new Bundle();
						dother.putString("city", d.getString("city"));
						dother.putString("lineid", d.getString("lineid"));
						dother.putString("linename", d.getString("linename"));
						dother.putString("linefrom", d.getString("otherlinefrom"));
						dother.putString("lineto", d.getString("otherlineto"));
						dother.putString("dir", d.getString("otherdir"));
						dother.putString("dirid", d.getString("otherdirid"));
						dother.putString("st", d.getString("otherst"));
				}
			}
			else
			{
				// For local rows the direction-1 endpoints are read from the line table, keeping
				// the first matching row.
				sql = String.format("select '1' as dirid,'' as dir,city,lineid,linename,linefrom1 as linefrom,lineto1 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'",d.getString("st"),d.getString("lineid"),d.getString("city"));
				ArrayList<Bundle> otherrows = mizsql.querybundle(sql);
				if (otherrows.size()>0)
					dother=otherrows.get(0);
			}
			// Upsert by lookup: an existing favourite gets hitcount+1, otherwise a row is inserted
			// with hitcount 1.
			sql = String.format("select * from linefav where lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and city='%s' limit 1",d.getString("lineid"),d.getString("linename"),d.getString("linefrom"),d.getString("lineto"),d.getString("city"));
	        if (settingdb.querybundle(sql).size()>0)
	        	sql = String.format("update linefav set hitcount=hitcount+1 where lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and city='%s'",d.getString("lineid"),d.getString("linename"),d.getString("linefrom"),d.getString("lineto"),d.getString("city"));
	        else
	        	sql = String.format("insert into linefav (hitcount,city,dir,dirid,linefrom,lineid,linename,lineto,otherdir,otherdirid,otherlinefrom,otherlineto) values(1,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",d.getString("city"),d.getString("dir"),d.getString("dirid"),d.getString("linefrom"),d.getString("lineid"),d.getString("linename"),d.getString("lineto"),d.getString("otherdir"),d.getString("otherdirid"),d.getString("otherlinefrom"),d.getString("otherlineto"));
	        settingdb.execute(sql);
				app.currentcell=null;
				d.putInt("selectedpos", -1);
				if (dother!=null)
					dother.putInt("selectedpos", -1);
	    	Intent newIntent = new Intent(getApplicationContext(),tablevc.class);    	 
	    	// arr0 and arrOther are always null here.
	    	newIntent.putParcelableArrayListExtra("arrdata0",arr0);
	    	newIntent.putParcelableArrayListExtra("arrdata1",arrOther);
	    	newIntent.putExtra("nd0", d);
	    	newIntent.putExtra("nd1", dother);
	    	newIntent.putExtra("initsegdir", "0");
	    	newIntent.putExtra("bundle", d);
	    	newIntent.putExtra("isaddline", true);
	    	startActivity(newIntent);
    	}
    	catch(Exception e)	    	{	      Log.wtf(clsname,e.getLocalizedMessage());	    	}
	}
	/**
	 * "more" and "close" swap the keyboard pages; any other key edits the search text and reloads.
	 */
	public void btn_click(View v)
	{
		Button b = (Button)v;
		if (b==btnmore)
		{
			// The shown page is removed before the other is added, so kbl holds one page.
			kbl.removeView(vkb1);
			kbl.addView(vkb2);
		}
		else if (b==btnclose)
		{
			kbl.removeView(vkb2);
			kbl.addView(vkb1);
		}
		else
		{
			if (b==btnclear)
				txtsearch.setText("");
			else
			{
				// Non-numeric keys start a new search text
				try{Integer.valueOf(b.getText().toString());}catch(Exception e){txtsearch.setText("");}
				// Digits append, e.g. "30" then "7" gives "307"; a letter key "R" first clears, so
				// "30" then "R" gives "R".
				txtsearch.setText(txtsearch.getText().toString()+b.getText().toString());
			}
			// Called explicitly because the watcher registered in onCreate does not reload the
			// list.
			reloadData();
		}
	}
	/**
	 * Creates both database helpers and the linefav table before linefavvc is built, then wires
	 * the list, footer, keyboard and text watcher.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		int layoutid=0;
		setContentView(R.layout.linevc);

		mizsql = new DataBaseHelper(this);
		 settingdb = new SettingHelper(this);
		String sql = String.format("CREATE TABLE IF NOT EXISTS linefav (city text,dir text,dirid text,hitcount numeric,linefrom text,lineid text,linename text, lineto text, otherdir text, otherdirid text, otherlinefrom text,otherlineto text)");
		settingdb.execute(sql);
		favvc=new linefavvc(this,settingdb);
		tblview = (ListView)findViewById(R.id.tblview);
		txtsearch = (EditText)findViewById(R.id.txtsearch);
		losearch = (RelativeLayout)findViewById(R.id.losearch);
		ivsearch = (ImageView)findViewById(R.id.ivsearch);
		ivsearch.setTag(R.string.adjustuicolor,true);
		losearch.setBackgroundColor(app.navbgint);
		txtsearch.setText("");
		vfooter = View.inflate(this, R.layout.linefooter,null);
		TextView lbldesc =(TextView)vfooter.findViewById(R.id.lbldesc);
		// Added with isSelectable false, so the footer does not reach onItemClick.
		tblview.addFooterView(vfooter,null,false);
		vfooter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				vfooter.setVisibility(View.GONE);
				lktask = new looklinetask(linevc.this,ApplicationBanner.ndlocalize.getString("looklinecity"), txtsearch.getText().toString());
				lktask.execute();
			}});
		kbl = (LinearLayout)findViewById(R.id.kblayout);
		kbl.setTag(R.string.adjustuicolor,true);
		vkb1 = LayoutInflater.from(this).inflate(R.layout.kb, kbl, false);
		kbl.addView(vkb1);
		btnclear=(Button)vkb1.findViewById(R.id.btnclear);
		// The "more" button and second keyboard layout are optional resources, looked up by name
		try{
			// A missing btnmore id throws and is ignored, leaving btnmore null.
			layoutid = R.id.class.getField("btnmore").getInt(null);
			btnmore=(Button)vkb1.findViewById(layoutid);
		}catch(Exception e){}
		
		// A missing kb2 layout throws and is only logged.
		try{
			layoutid = R.layout.class.getField("kb2").getInt(null);
	    }
		catch (Exception e) {
	        e.printStackTrace();
	    }
		
		if (layoutid!=0)
		{
			vkb2 = LayoutInflater.from(this).inflate(layoutid, kbl, false);
			btnclose=(Button)vkb2.findViewById(R.id.btnclose);
		}
		tblview.setOnItemClickListener(this);
		txtsearch.addTextChangedListener(  
                new TextWatcher() {  
                    // Keeps the caret at the end of the text.
                    public void afterTextChanged(Editable s) {  
                    	txtsearch.setSelection(s.toString().length());
                    	try
                    	{
                    		if (s.toString().length()==0){
                    			// The favourites view is removed before being added at the list's
                    			// index, since a view that still has a parent cannot be added
                    			// again.
                    			mainlayout.removeView(favvc.mainview);
                    			int index = mainlayout.indexOfChild(tblview);
                    			favvc.mainview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    			mainlayout.addView(favvc.mainview, index);
		            			favvc.reloaddata();
                    			tblview.setVisibility(View.GONE);
                    		}else{
                    			tblview.setVisibility(View.VISIBLE);
                    			mainlayout.removeView(favvc.mainview);
                    		}
                    	}catch(Exception e) {}
                    }  
           
                    public void beforeTextChanged(CharSequence s, int start,  
                            int count, int after) {  
                    }  
           
                    public void onTextChanged(CharSequence s, int start,  
                            int before, int count) {  
                    }  
                });  
	}	
	/**
	 * List adapter over the shared cursor; it reads rows by moving that cursor to each position.
	 */
	public class vcAdapter extends BaseAdapter
	{
		public Cursor cursor;
	    public vcAdapter(Cursor c){
	    	this.cursor = c;
	    }
	    public int getCount() {
	    	// A null cursor shows an empty list.
	    	if  (cursor==null)
		    		return 0;
	    	else
	    		return cursor.getCount();
	    }
		/**
		 * Returns the cursor itself, positioned at the row, so it is valid only until the cursor
		 * moves again.
		 */
		public Object getItem(int position){
	        cursor.moveToPosition(position);
			return cursor;
		}
		public long getItemId(int index){
			return index;
		}
		/**
		 * Reuses convertView when given, else inflates linecell, then fills the line name and the
		 * from-to text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			View v = convertView;
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.linecell, null);
			}
			try
			{
	    		cursor.moveToPosition(position);
				if (cursor!=null)
				{
					TextView txtlinename = (TextView)v.findViewById(R.id.txtlinename);
					TextView txtfromto = (TextView)v.findViewById(R.id.txtfromto);
					Bundle d = new Bundle();
					for (int j=0;j<cursor.getColumnCount();j++)
						d.putString(cursor.getColumnName(j),cursor.getString(j));

					// A non-empty prefix from istaipeihighway replaces the name, and the from-to
					// line shows the name with the prefix removed.
					String prefix = app.istaipeihighway(d);
					if (prefix.length()>0)
					{
						if (txtlinename!=null) txtlinename.setText(prefix);
						if (txtfromto!=null) txtfromto.setText(d.getString("linename").replace(prefix, ""));
						return v;
					}
					
					// Shows name and direction, e.g. "307 " with the empty dir column of the local
					// query.
					if (txtlinename!=null) txtlinename.setText(cursor.getString(1) +" "+ cursor.getString(5));
	                // The from-to line is written only when at least one end is non-empty, else
	                // emptied, so a recycled view does not keep its old text.
	                if (txtfromto!=null && (cursor.getString(2).length()>0 || cursor.getString(3).length()>0))
	            		txtfromto.setText(cursor.getString(2)+" - "+ cursor.getString(3));
	                else if (txtfromto!=null) txtfromto.setText("");
				}
			}catch(Exception e) { Log.i("vcAdapter", e.getLocalizedMessage());}
			return v;
		}
	}
}
