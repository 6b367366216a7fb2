/*
 * Shows the bus lines that serve one stop, one row per record in the tmpnearstop table, and lets
 * the user open a line's detail screen or tick several lines and save them as a favourite group.
 * reloadData turns each row into a listcell view that holds a Bundle of its columns, and the
 * adapter hands those cells back directly as row views. Ordering is applied by MsgHandler, which
 * re-sorts arrcell by orderby or by load index depending on btnorderby's tag. Edit mode is marked
 * only by btnaddtogroup being GONE, and getView, onItemClick and the handler all test that.
 * onPause stops every cell's timer, and onResume restores the saved order and rebuilds the cells.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class nearstoplistvc  extends templatevc implements AdapterView.OnItemClickListener, Ifavdialog {
	private Cursor cursor;
	DataBaseHelper mizsql;
	private Bundle pvcbundle;
	private ArrayList<listcell> arrcell;
	private	ListView tblview;
	Button btnaddtogroup, btnorderby;
	LinearLayout loconfirm;
	private vcAdapter adapter;
	/**
	 * Set true in onPause and false at the start of onResume, so that MsgHandler skips re-sorting
	 * and redrawing while the activity is not in the foreground.
	 */
	Boolean isOnPausing=false;
	CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			CheckBox cb = (CheckBox) buttonView;
			docheck(cb,isChecked);
		}
	};
	/**
	 * The checkbox tag holds the row position that getView gave it, so the check state is written
	 * to the cell at that position in arrcell. If setChecked changes the box, the listener runs
	 * docheck once more with the same value, and that second setChecked changes nothing, so the
	 * calls stop there.
	 */
	private void docheck(CheckBox cb,Boolean isChecked){
		int index=Integer.parseInt(cb.getTag().toString());
		arrcell.get(index).ischecked=isChecked;
		cb.setChecked(isChecked);
	}
	/**
	 * Rebuilds arrcell in place from tmpnearstop without sorting it; order is applied only when
	 * MsgHandler gets a message. The adapter reads this same list, so clearing and refilling it
	 * and then notifying is enough.
	 */
	public void reloadData() {
        Integer id=0;
		if (cursor!=null) cursor.close(); // the rows of the reload before are read already
		cursor = mizsql.query("select * from tmpnearstop");
		// Old cells are removed one at a time and each timer is cancelled first, so timers from
		// the earlier load stop before their cells are dropped.
		while (arrcell.size()>0){
			listcell v=arrcell.get(0);
			v.timer.cancel();
			arrcell.remove(v);
		}
		if (cursor.moveToFirst()) {
			for(int i=0;i<cursor.getCount();i++)
			{
				Bundle nd = new Bundle();
				// Every column is stored as a string under its column name, so later code reads
				// values such as dirid, lineid and city with getString.
				for(int j=0;j<cursor.getColumnCount();j++)
				{
					nd.putString(cursor.getColumnName(j), cursor.getString(j));
				}
				// Cells get index 0, 1, 2… in cursor order. comparator1 sorts on this index to
				// bring back the query order, e.g. rows A, B, C get 0, 1, 2.
				listcell v=new listcell(this,null,R.layout.nearstop_listcell);
				v.index=id;
				v.nd=nd;v.pvc=this;
				arrcell.add(v);
				cursor.moveToNext();
				id=id+1;
			}
		}
		// The adapter is created once; later reloads only notify it.
		if(adapter==null){
		adapter = new vcAdapter(this.arrcell);adapter.pvc=this;
		tblview.setAdapter(adapter);
		}
		else{
			this.adapter.notifyDataSetChanged();	
		}
	}
	public void btnaddtogroup_click(View v) {
        loconfirm.setVisibility(View.VISIBLE);
        // The tapped button itself is hidden; being GONE is what switches the adapter, the item
        // click and the handler into edit mode.
        adlayout.setVisibility(View.GONE);v.setVisibility(View.GONE);
        btnorderby.setVisibility(View.GONE);
        hidenews();

        // Editing mode starts here. Restoring query order and redrawing lets checkbox tags line up
        // with arrcell positions, and handleMessage stops re-sorting while btnaddtogroup is hidden.
        Collections.sort(arrcell, MsgHandler.comparator1);
        adapter.notifyDataSetChanged();
    }
	/**
	 * Leaves edit mode by showing btnaddtogroup again and clears every tick. News comes back only
	 * if the shownews setting, which defaults to true, is on.
	 */
	public void btncancel_click(View v) {
        btnorderby.setVisibility(View.VISIBLE);
        loconfirm.setVisibility(View.GONE);
        adlayout.setVisibility(View.VISIBLE);
        btnaddtogroup.setVisibility(View.VISIBLE);
        for (listcell c : arrcell) {
            c.ischecked=false;
        }
        if(settings.getBoolean("shownews", true)) {shownews(); }
    }
	/**
	 * The favourite dialog opens only when at least one row is ticked; otherwise the tap does
	 * nothing. The dialog receives the whole cell list, not only the ticked cells.
	 */
	public void btnsave_click(View v){
		try{
			Boolean isanyrowchecked=false;
			for (listcell c : arrcell) {
		        if(c.ischecked){isanyrowchecked=true;}
		    }
		if(isanyrowchecked){
			favdialog dg = new favdialog(this, this,pvcbundle.getString("st"));
			dg.arrcell=arrcell;
			dg.show();}
		}
		catch(Exception e){Log.wtf(clsname+"btnsave_click", e.getLocalizedMessage());}		
	}
	/**
	 * Tag "0" stores Integer 0 and any other value stores 1; other code compares the tag through
	 * toString, so both forms match.
	 */
	public void setbtnorderby(String tag){
		if(tag.equals("0")){
			btnorderby.setTag(0);
			btnorderby.setText("按路線名稱");
		}
		else{
			btnorderby.setTag(1);
			btnorderby.setText("按到站先後");
		}
}
	/**
	 * Flips the tag, then saves the new value, because b is btnorderby and setbtnorderby has
	 * already changed it. For example, tag 0 becomes 1, "1" is stored, and the handler then sorts
	 * with comparator1.
	 */
	public void btnorderby_click(View v){
		Button b=((Button)v);
		if(b.getTag().toString().equals("0")){
			setbtnorderby("1");
		}else{
			setbtnorderby("0");
	    }
		settingseditor.putString("nearstoplistvc_btnorderby_tag", b.getTag().toString());
		settingseditor.commit();
		Message message = new Message();
		message.what = 0;
		message.obj = this;
		handler.sendMessage(message);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
	}
	/**
	 * In edit mode a tap toggles the row's checkbox. Otherwise it opens tablevc with bundles for
	 * both directions of the tapped line.
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(btnaddtogroup.getVisibility()==View.GONE)
		{
			CheckBox cb=view.findViewById(R.id.cb);
			if(cb!=null){docheck(cb,!cb.isChecked());}
		}
		else{
		// The footer is a row of the list but has no cell, so it must return before arrcell.get,
		// whose index would be one past the end.
		if(view==vfooter){return;}
		listcell cell=this.arrcell.get(position);
		app.currentcell=cell;
		Bundle bundle = new Bundle();
		Integer pos=cell.selectedpos;
		// A cell with no selectedpos is passed on as -1.
		if(pos==null) {
			bundle.putInt("selectedpos", -1);
		}
		else
		{
			bundle.putInt("selectedpos", pos);
		}
		Intent newIntent = new Intent(getApplicationContext(), tablevc.class);
		Bundle dother = null;
		newIntent.putParcelableArrayListExtra("arrdata0", null);
		newIntent.putParcelableArrayListExtra("arrdata1", null);
		ArrayList<Bundle> a;
        DataBaseHelper db = new DataBaseHelper(this);
        db.openDataBase();
        
		// look up the opposite direction of the same line
		if(cell.nd.getString("dirid").equals("0"))
		{
			// Builds the bundle for the other direction from the line table: direction 0 asks for
			// the dirid 1 columns and keeps the same st. If no row matches, dother stays null and
			// that direction goes out as null.
			String sql=String.format("select '1' as dirid,'' as dir,city,lineid,linename,linefrom1 as linefrom,lineto1 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'", 
					cell.nd.getString("st"),cell.nd.getString("lineid"),cell.nd.getString("city"));
			a=db.querybundle(sql);
			if(a.size()>0){dother=a.get(0);}
			newIntent.putExtra("nd0", cell.nd); 
			newIntent.putExtra("nd1", dother);
			newIntent.putExtra("initsegdir","0");
			
		}
		else
		{
			String sql=String.format("select '0' as dirid,'' as dir,city,lineid,linename,linefrom0 as linefrom,lineto0 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'", 
								cell.nd.getString("st"),cell.nd.getString("lineid"),cell.nd.getString("city"));
			a=db.querybundle(sql);
			if(a.size()>0){dother=a.get(0);}
			newIntent.putExtra("nd0", dother);
			newIntent.putExtra("nd1", cell.nd);
			newIntent.putExtra("initsegdir", "1");
		}
        db.close();
		newIntent.putExtra("isaddline",false);
		startActivity(newIntent);
		}
	}
	/**
	 * Reads the activity's arrcell directly, so the list passed to the constructor is not used.
	 */
	public class vcAdapter extends BaseAdapter {
		public nearstoplistvc pvc;
		private void settvcolor(TextView v){
		}
		public vcAdapter(ArrayList<listcell> arrcell) {
		}
		public int getCount() {
			// An empty list hides the footer view and its divider.
			if(arrcell.size()==0){vfooter.setVisibility(View.GONE);
				tblview.setFooterDividersEnabled(false);
				}
			return arrcell.size();
		}
		public Object getItem(int position) {
			Log.wtf("vcAdapter_getItem", "vcAdapter_getItem");
			return arrcell.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Returns the stored listcell itself and ignores convertView, so each cell stays one view
		 * that keeps its own state and timer. The checkbox tag is reset to the current position on
		 * every draw.
		 */
		public View getView(int position, View convertView, ViewGroup parent){

			listcell v = arrcell.get(position); 
			try{
				TextView txtlinename = v.findViewById(R.id.txtlinename);
				TextView txtstatus = v.findViewById(R.id.txtstatus);
				TextView txtstatus2 = v.findViewById(R.id.txtstatus2);
				CheckBox cb=v.findViewById(R.id.cb);
				FrameLayout lostatus=v.findViewById(R.id.lostatus);
				if(cb!=null){cb.setTag(position);				
					cb.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
					cb.setChecked(v.ischecked);
				}
				// In edit mode the status area is swapped for the checkbox, and the cell is told
				// it is editing.
				if(btnaddtogroup.getVisibility()==View.GONE)
				{
					lostatus.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					v.isediting=true;
				}
				else{
					lostatus.setVisibility(View.VISIBLE);
					cb.setVisibility(View.GONE);
					v.isediting=false;
				}
				if (txtlinename != null) {
					String t=v.nd.getString("lineto");
					String str=String.format(Locale.getDefault(), "%s . 往%s", v.nd.getString("linename"),t);
					txtlinename.setText(str);
					settvcolor(txtlinename);
				}
				if (txtstatus2 != null) {
					txtstatus2.setText(v.status2);
					if (v.status2.length()==0){
						txtstatus2.setVisibility(View.GONE);
					}
					else{
						txtstatus2.setVisibility(View.VISIBLE);
					}
				}
				if (txtstatus != null) {
					// The replacements are written back to v.status, so the shorter wording stays
					// for later draws.
					v.status=v.status.replace("目前未發車", "未發車");
					v.status=v.status.replace("尚未發車", "未發車");
					v.status=v.status.replace("今日未營運", "本日停駛");
					txtstatus.setText(v.status);
					ViewGroup.MarginLayoutParams  mlp = (ViewGroup.MarginLayoutParams) txtstatus.getLayoutParams();
					// Font size shrinks with the CJK character count: 5 or more gives 11, 4 gives
					// 13, 3 gives 17, and anything shorter gives 24. For example, a four-character
					// status is drawn at 13.
					if(app.cjkcount(v.status)>=5){
						txtstatus.setTextSize(11);
					}else if(app.cjkcount(v.status)>=4){
						txtstatus.setTextSize(13);
					}else if(app.cjkcount(v.status)>=3){
						txtstatus.setTextSize(17);
					}else {
						txtstatus.setTextSize(24);
					}
					// A 14-unit bottom margin leaves room under the status when the second line is
					// shown.
					if(v.status2.length()==0){
						mlp.setMargins(0, 0, 0, 0);
					}else{
						mlp.setMargins(0, 0, 0, 14);
					}
						txtstatus.setLayoutParams(mlp);
						txtstatus.requestLayout();
						txtstatus.invalidate();
						
					
				}
			}catch(Exception e){Log.wtf("", e.getLocalizedMessage());}
			return v;
		}
	 
	}
	@Override
	public void dgfavcancel_click() {
		btncancel_click(null);
		
	}
	@Override
	public void onResume() {
		isOnPausing=false;
		super.onResume();
	// The sort order is restored before reloadData, and it defaults to "0" (comparator0, by
	// orderby).
	setbtnorderby(settings.getString("nearstoplistvc_btnorderby_tag", "0"));
	
	 // The cells are rebuilt here, which replaces those whose timers onPause cancelled.
	 reloadData();
	 lblnavtitle.setText(pvcbundle.getString("st"));

		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Each cell is marked cancelled and its timer stopped, and the flag stops the handler from
		// sorting and redrawing.
		isOnPausing=true;
		for(int i=0;i<arrcell.size();i++)
		{
			listcell v=arrcell.get(i);
			v.iscancel=true;
			v.timer.cancel();
		}

	}
	public void onCreate(Bundle savedInstanceState)
	{
		// These two flags are set before super.onCreate is called.
		isThisShowAD=true;
		isThisShowNews=true;
		super.onCreate(savedInstanceState);
		
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.nearstop_listvc);
		loconfirm=findViewById(R.id.loconfirm);
		handler = new MsgHandler(this);
		btnaddtogroup=findViewById(R.id.btnaddtogroup);
		
		btnorderby=findViewById(R.id.btnorderby);
		// Default order until onResume restores the saved tag.
		btnorderby.setTag(0);
		arrcell = new ArrayList<listcell>();
		tblview=findViewById(R.id.tblview);
		tblview.setOnItemClickListener(this);
		registerForContextMenu(tblview);
		tblview.setFooterDividersEnabled(false);
		// The footer is added once here; onItemClick filters out taps on it.
		tblview.addFooterView(vfooter);
		mizsql=new DataBaseHelper(this);
		mizsql.openDataBase();
		// The extras must carry "st"; onResume uses it as the title and btnsave_click passes it to
		// the favourite dialog.
		pvcbundle = this.getIntent().getExtras();
		
	}
	@Override
	protected void onDestroy() {
        super.onDestroy();
        if(mizsql!=null){mizsql.close();}
		if(cursor!=null){cursor.close();}
	}
	/**
	 * Static, and holds the activity only through a WeakReference, so queued messages do not keep
	 * a finished activity alive.
	 */
	static class MsgHandler extends Handler {
		private WeakReference<nearstoplistvc> mActivity;
		 static Comparator<listcell> comparator1 = new Comparator<listcell>() {
				@Override
				public int compare(listcell c1, listcell c2) {
					return c1.index.compareTo(c2.index);
				}
		 };
		 static Comparator<listcell> comparator0 = new Comparator<listcell>() {
				@Override
				public int compare(listcell c1, listcell c2) {
					return c1.orderby.compareTo(c2.orderby);
				}
		 };
		MsgHandler(nearstoplistvc activity) {
			mActivity = new WeakReference<nearstoplistvc>(activity);

		}
		@Override
		public void handleMessage(Message msg) {
			nearstoplistvc activity = mActivity.get();
			// Re-sorting in edit mode would move cells away from the positions stored in the
			// checkbox tags, so messages are ignored there.
			if(activity==null || activity.btnaddtogroup.getVisibility()==View.GONE) {
				return;
			}
			if(activity.isOnPausing){
				Log.wtf("Trying notify but denied", "Trying notify but denied");
			}
			else
			{
				try{
					if(activity.arrcell.size()>0){
						// Tag "0" sorts by orderby; any other tag brings back query order by
						// index.
						if(activity.btnorderby.getTag().toString().equals("0")){
							Collections.sort(activity.arrcell, comparator0);
						}
    					else
    					{
    						Collections.sort(activity.arrcell, comparator1);
    					}
					}
				}catch(Exception e){e.printStackTrace();}
				// The redraw still runs if sorting throws.
				activity.adapter.notifyDataSetChanged();
			}
		}
	}
}
