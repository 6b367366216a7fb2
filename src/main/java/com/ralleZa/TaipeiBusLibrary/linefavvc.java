/*
 * Shows the saved favourite bus lines from the linefav table as a list, most-used first, inside a
 * view that belongs to a parent linevc screen. The constructor inflates the layout and wires the
 * list's tap and long-press handlers, then calls reloaddata. reloaddata queries the rows into
 * arrdata and hands them to vcAdapter. A tap raises the row's hitcount and passes its Bundle to
 * the parent's favSelected, while a long-press offers one menu entry that deletes the matching row
 * and reloads. In SQL, rows are matched on five fields: lineid, linename, linefrom, lineto and
 * city.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class linefavvc extends templatevc implements OnItemClickListener {
	public ListView tblview;
	public View mainview;
	public linevc pvc;
	/**
	 * Created on the first reloaddata and reused after that, so the list keeps a single adapter.
	 */
	vcAdapter adapter;
	/**
	 * Holds the same list as adapter.arr, so a list position indexes both the row on screen and
	 * the Bundle that the tap and menu handlers use.
	 */
	ArrayList<Bundle> arrdata;
	TextView lblheader;
	ImageButton btnshhelp;
	SettingHelper settingdb;
	EditText currentsb;

	// escapes single quotes so a value can sit inside a quoted SQL literal
	private static String sqlquote(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Activity-level path for menu id 0, reached when the item's own click listener does not
	 * consume the click; it deletes the row at the long-pressed position and reloads.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		Bundle d = arrdata.get(menuInfo.position);

	/* Switch on the ID of the item, to get what the user selected. */
	    switch (item.getItemId()) {
			case 0:
				String sql=String.format("delete from linefav where lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and city='%s' limit 1",sqlquote(d.getString("lineid")),sqlquote(d.getString("linename")),sqlquote(d.getString("linefrom")),sqlquote(d.getString("lineto")),sqlquote(d.getString("city")));
				settingdb.execute(sql);
				reloaddata();
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenuInfo menuInfo){
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		// The entry gets id 0, which both delete paths switch on.
		contextMenu.add(Menu.NONE, 0, Menu.NONE, "刪除");
		contextMenu.getItem(0).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

            	// The AdapterContextMenuInfo carries the list position that was long-pressed.
            	AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

        	/* Switch on the ID of the item, to get what the user selected. */
                int menuindex = item.getItemId();
                switch (menuindex) {
				case 0:
					Bundle d = arrdata.get(menuInfo.position);
					// Every row that is equal on all five fields is removed, so duplicate
					// favourites are deleted together.
					String sql=String.format("delete from linefav where lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and city='%s'",sqlquote(d.getString("lineid")),sqlquote(d.getString("linename")),sqlquote(d.getString("linefrom")),sqlquote(d.getString("lineto")),sqlquote(d.getString("city")));
					settingdb.execute(sql);
					reloaddata();

					// handled here, so the activity does not delete a second entry
					return true;
				
				default:
					break;
				}			
                return false;
            }
           });
	}
	
	/**
	 * Re-reads the whole table ordered by hitcount descending, so the most-tapped lines come
	 * first. It needs tblview to be set already, which is why the constructor calls it last.
	 */
	public void reloaddata()
	{
		arrdata=settingdb.querybundle("select * from linefav order by hitcount desc");
		if (adapter==null)
		{
			adapter=new vcAdapter(arrdata);
			tblview.setAdapter(adapter);
		}
		else
		{
			// Swapping the list and notifying the adapter keeps the existing adapter on the
			// ListView instead of setting a new one.
			adapter.arr=arrdata;
			adapter.notifyDataSetChanged();
		}

	}
		
	public linefavvc(linevc vc,SettingHelper db)
	{
		pvc=vc;
		settingdb=db;
		// app supplies the header colours here and the highway prefix check in getView.
		app=(ApplicationBanner)pvc.getApplication();
		{
			LayoutInflater layoutInflater 
	        = (LayoutInflater)pvc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			mainview=layoutInflater.inflate(R.layout.linefavvc,null);
			tblview=(ListView) mainview.findViewById(R.id.tblview);
			tblview.setOnItemClickListener(this);
			// A long-press on a row opens the context menu built in onCreateContextMenu.
			registerForContextMenu(tblview);
	        tblview.setOnCreateContextMenuListener(this);
			lblheader=(TextView) mainview.findViewById(R.id.lblheader);
			btnshhelp=(ImageButton) mainview.findViewById(R.id.btnshhelp);
			LinearLayout sectionheader=(LinearLayout) mainview.findViewById(R.id.losectionheader);
			// Keeps the RGB of the navigation colour and forces alpha to 0xB2; for example,
			// 0xFF336699 becomes 0xB2336699, about 70% opaque.
			sectionheader.setBackgroundColor(app.navbgint & 0x00ffffff | 0xB2000000);
			lblheader.setTextColor(app.navfrontint);
			lblheader.setText("常用路線");
			btnshhelp.setVisibility(View.VISIBLE);
			btnshhelp.setColorFilter(app.navfrontint);
			btnshhelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast t=Toast.makeText(pvc, "這裡列出您常搜尋的路線\n長按可刪除\n搜尋路線使用下方鍵盤不受影響", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		 
		reloaddata();
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Any exception from the lookup, the update or favSelected is dropped silently.
		try
		{
			Bundle d=arrdata.get(position);
			// Only the count changes and the list is not reloaded, so the new order appears on the
			// next reloaddata.
			String sql=String.format("update linefav set hitcount=hitcount+1 where lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and city='%s'",sqlquote(d.getString("lineid")),sqlquote(d.getString("linename")),sqlquote(d.getString("linefrom")),sqlquote(d.getString("lineto")),sqlquote(d.getString("city")));
			settingdb.execute(sql);
			pvc.favSelected(d);
		}
		catch (Exception e) {
		}
	}
	    
    public class vcAdapter extends BaseAdapter{
		
		public ArrayList<Bundle> arr;
		public int selectedpos;
		
		public vcAdapter(ArrayList<Bundle> data)
		{
			arr=data;
			selectedpos=-1;
		}
		
		@Override
		public int getCount() 
		{
			return arr.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			// An out-of-range position yields the Integer 0 instead of throwing.
			Object item=0;
			try {
				item=arr.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return item;
		}
		
		@Override
		public long getItemId(int position) 
		{
			// Ids are just positions, so they shift after a reload.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the ListView offers one, and inflates linecell
			// otherwise.
			View v = convertView;
	        if(v == null)  
	        {
	            LayoutInflater vi = 
					(LayoutInflater)pvc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	            v = vi.inflate(R.layout.linecell, null);
	        }
	        try
	        {
				Bundle d = arr.get(position);
				TextView txtlinename=(TextView) v.findViewById(R.id.txtlinename);
				TextView txtfromto=(TextView) v.findViewById(R.id.txtfromto);
				String prefix=app.istaipeihighway(d);
				// For a highway line, the prefix goes in the name field and linename with every
				// copy of the prefix removed goes below it; for example, with prefix "ABC", a
				// linename of "ABC 12" shows "ABC" over " 12".
				if (prefix.length()>0){
					if (txtlinename!=null) txtlinename.setText(prefix);
					if (txtfromto!=null) txtfromto.setText(d.getString("linename").replace(prefix, ""));
				}
				else
				{
					if (txtlinename!=null) txtlinename.setText(d.getString("linename"));
					// The endpoints line is only set when at least one endpoint is non-empty, else emptied.
					if (txtfromto!=null && (d.getString("linefrom").length()>0 || d.getString("lineto").length()>0))
						{txtfromto.setText(d.getString("linefrom")+" - "+d.getString("lineto"));  }
					else if (txtfromto!=null) txtfromto.setText("");
				}

			}
	        catch (Exception e) 
	        {
		     	// Errors in a row are logged rather than thrown, so one bad Bundle does not stop
		     	// the list from drawing.
		     	Log.i("vcAdapter", e.getLocalizedMessage());
			}

            return v;
		}
	}
}
