/*
 * Shows the favd rows saved under one favourite id as a list of live cells, and keeps that list in
 * step with the local settings database. On each resume, reloadData queries the rows for the id
 * passed in the launching intent, rebuilds one listcell per row and refreshes the adapter. Pausing
 * stops every cell's timer and sets isOnPausing, so MsgHandler skips its sort-and-redraw. A long
 * press deletes a row and reloads the list. A tap opens tablevc with the tapped direction plus the
 * opposite direction, which is looked up in the line database.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class listvc extends templatevc implements AdapterView.OnItemClickListener {
	private ListView tblview;
	/**
	 * Backing list for the adapter. Row positions in tblview equal indexes here because the footer
	 * is added after the rows.
	 */
	private ArrayList<listcell> arrcell;
	/**
	 * Result of the latest favd query, kept open until the next reload or onDestroy.
	 */
	private Cursor cursor;
	private vcAdapter adapter;
	private Bundle pvcbundle;
	SettingHelper settingdb;
    /**
     * Set in onPause and cleared in onResume; MsgHandler reads it to decide whether to touch the
     * list.
     */
    Boolean isOnPausing = false;

    /**
     * Re-sorts the cells by their orderby value and redraws the list whenever a message arrives,
     * but only while the activity is still reachable and not paused.
     */
    static class MsgHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a finished activity reachable; once the
         * activity is collected, messages are ignored.
         */
        private WeakReference<listvc> mActivity;

        MsgHandler(listvc activity) {
            mActivity = new WeakReference<listvc>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            listvc activity = mActivity.get();
            if (activity != null) {
                if (activity.isOnPausing) {
                    Log.wtf("Trying notify but denied", "Trying notify but denied");
                } else {
                    Comparator<listcell> comparator = new Comparator<listcell>() {
                        @Override
                        public int compare(listcell cell1, listcell cell2) {
                            return cell1.orderby.compareTo(cell2.orderby);
                        }
                    };

                    // A failure while sorting is only printed, and the adapter is still notified
                    // so the rows redraw.
                    try {
                        if (activity.arrcell.size() > 0) {
                            Collections.sort(activity.arrcell, comparator);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so they are already in place when the superclass's onCreate
		// runs.
		isThisShowAD=true;
		isThisShowNews=true;
        super.onCreate(savedInstanceState);
		// Keeps the screen on while this list is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setContentView(R.layout.listvc);
        handler=new MsgHandler(this);
	    arrcell=new ArrayList<listcell>();
        tblview=findViewById(R.id.tblview);
        tblview.setOnItemClickListener(this);
        tblview.setFooterDividersEnabled(false);
        registerForContextMenu(tblview);
        tblview.setFooterDividersEnabled(false);
        // vfooter comes from the superclass; onItemClick ignores taps on it.
        tblview.addFooterView(vfooter);	
        
        // The settings database stays open for the activity's whole life and is closed in
        // onDestroy; reloadData and row deletion both use it.
        settingdb = new SettingHelper(this);
		settingdb.openDataBase(); 
		
		// The extras carry uid, which selects the favd rows, and favname, which becomes the title;
		// btnadd_click forwards the whole bundle to linevc.
		pvcbundle=getIntent().getExtras();
	}
	
	@Override 
	protected void onDestroy() {  
        Log.wtf("listvc_ondestory", "listvc_ondestory");
        super.onDestroy();  
        if(settingdb!=null) settingdb.close();
        if(cursor!=null) cursor.close();
	}
	
	/**
	 * Rebuilds arrcell from scratch from the favd table. The new cursor is fetched before the old
	 * one is closed, so the field always holds an open result.
	 */
	public void reloadData() {
        Integer index = 0;
		Cursor old=cursor;
		cursor=settingdb.query("select * from favd where favid="+pvcbundle.getString("uid")+" order by oid,uid");
		if(old!=null) old.close();
        // Each old cell's timer is cancelled before the cell is dropped, so no timer from a
        // previous load keeps running.
        while(arrcell.size() > 0) {
            listcell cell=arrcell.get(0);
            cell.timer.cancel();
            arrcell.remove(cell);
        }
        if(cursor.moveToFirst()) {
            for(int i=0;i<cursor.getCount();i++){
            	Bundle nd=new Bundle();
	            // Every column is stored as a string under its column name; later code reads keys
	            // such as uid, dirid, lineid, city and st from this bundle.
	            for(int k=0;k<=cursor.getColumnCount()-1;k++){
	            	nd.putString(cursor.getColumnName(k), cursor.getString(k));
	            }
	            listcell cell = new listcell(this,null,R.layout.listcell);
                // Indexes run 0, 1, 2 and on, following the query's oid then uid order.
                cell.index=index++;
                cell.nd=nd;
                cell.pvc=this;
                arrcell.add(cell);
                cursor.moveToNext();
	        }
        }
        // The adapter is created only on the first load; later loads refill the same list in place
        // and just notify it.
        if(adapter ==null) {
            adapter=new vcAdapter(arrcell);
            adapter.pvc=this;
            tblview.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
	}

    /**
     * Opens linevc with the same extras this activity received; onResume reloads the list when
     * this activity comes back.
     */
    public void btnadd_click(View view) {
	    Intent intent = new Intent(getApplicationContext(), linevc.class);
        intent.putExtras(pvcbundle);
        startActivityForResult(intent, 0);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		cursor.moveToPosition(info.position);
		if(item.getItemId()==0) {
			Bundle nd=arrcell.get(info.position).nd;
			settingdb.execute("delete from favd where uid="+nd.getString("uid"));
			reloadData();
        }
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds one item with id 0, which onContextItemSelected treats as delete.
		menu.add(0,0,0,"刪除");
	}

	/**
	 * Adapter over the outer activity's arrcell. Each listcell is itself the row view, so getView
	 * fills its fields and returns it instead of reusing convertView.
	 */
	public class vcAdapter extends BaseAdapter{
        public listvc pvc;
        public vcAdapter(ArrayList<listcell> arrcell){
        }
        private void settvcolor(TextView txtlabel) {
        }
        @Override
        public int getCount() {
            // When there are no rows, the footer is hidden.
            if(arrcell.size()==0){
                vfooter.setVisibility(View.GONE);
                tblview.setFooterDividersEnabled(false);
            }
        return arrcell.size();//數來源
        }
        @Override
        public Object getItem(int position) {
            Log.wtf("vcAdapter_getItem", "vcAdapter_getItem");
            return arrcell.get(position);//列出來源
        }
        @Override
        public long getItemId(int position) {
        	return position;//ID
        }
        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            listcell  cell  = arrcell.get(position);
            // Any exception while filling the row is printed, and the cell is still returned.
            try{
                TextView txtlinename=cell.findViewById(R.id.txtlinename);
	            TextView txtstop=cell.findViewById(R.id.txtstop);
	            TextView txtfromto=cell.findViewById(R.id.txtfromto);
	            TextView txtstatus=cell.findViewById(R.id.txtstatus);
                TextView txtstatus2=cell.findViewById(R.id.txtstatus2);
                TextView txtcarloc=cell.findViewById(R.id.txtcarloc);
                FrameLayout flayout=cell.findViewById(R.id.flayout);
                flayout.setBackgroundColor(app.arrcolor[0]);
                txtfromto.setTextColor(Colour.blackOrWhiteContrastingColor(app.arrcolor[0]));
                // A non-empty name from app.istaipeihighway replaces the line name, and that name
                // is removed from the full line name to form the second label.
                String hwyname=app.istaipeihighway(cell.nd);
                if(hwyname.length()>0){
                    if(txtlinename!=null){
                        txtlinename.setText(hwyname);
                        if(txtfromto!=null){
                            txtfromto.setText(cell.nd.getString("linename").replace(hwyname,""));
                        }
                    }
                }else{
                    {
                        if(txtlinename!=null){ txtlinename.setText(cell.nd.getString("linename")); settvcolor(txtlinename);}
                        if(txtfromto!=null){
                            int maxlen=20;
                            String linefrom = cell.nd.getString("linefrom");
                            if(linefrom.length()>maxlen){
                                linefrom = linefrom.substring(0,maxlen);
                            }
                            String lineto = cell.nd.getString("lineto");
                            if(lineto.length()>maxlen){
                                lineto = lineto.substring(0,maxlen);
                            }
                            txtfromto.setText("往 "+lineto);
                        }
                    }
                }
                if(txtstop!=null){
                    txtstop.setText(cell.nd.getString("st"));
                }
	            if(txtstatus2!=null){
	                txtstatus2.setText(cell.status2);
                    // status2 is hidden when empty so it takes no space.
                    if(cell.status2.length()==0){
                        txtstatus2.setVisibility(View.GONE);
                    }else{
                        txtstatus2.setVisibility(View.VISIBLE);
                    }
                }
                if(txtcarloc!=null){
                    if(cell.carloc.length()>0){
                        txtcarloc.setText(String.format("車在 %s", cell.carloc));
                    }else{
                        txtcarloc.setText("");
                    }
                }
                if(txtstatus!=null){
                    // Several wordings of the status are shortened before display, and the
                    // shortened text is written back to the cell.
                    cell.status = cell.status.replace("目前未發車","未發車");
                    cell.status = cell.status.replace("尚未發車","未發車");
                    cell.status = cell.status.replace("今日未營運","本日停駛");
                    txtstatus.setText(cell.status);
                    ViewGroup.MarginLayoutParams mlp;
                    mlp=(ViewGroup.MarginLayoutParams)txtstatus.getLayoutParams();
                    // The font shrinks as app.cjkcount grows: 5 or more gives 14, 4 gives 16, 3
                    // gives 18, and fewer gives 26. For example, a four-character status is shown
                    // at 16.
                    if(app.cjkcount(cell.status)>=5){
                        txtstatus.setTextSize(14);
                    }
                    else if(app.cjkcount(cell.status)>=4){
                        txtstatus.setTextSize(16);
                    }
                    else if(app.cjkcount(cell.status)>=3){
                        txtstatus.setTextSize(18);
                    }
                    else{
                        txtstatus.setTextSize(26);
                    }
	                // A 14-pixel bottom margin leaves room for status2 when it has text.
	                if(cell.status2.length()==0){
                        mlp.setMargins(0,0,0,0);
                    }else{
                        mlp.setMargins(0,0,0,14);
                    }
                    // The params are set again and a layout is requested so the new margin takes
                    // effect.
                    txtstatus.setLayoutParams(mlp);
                    txtstatus.requestLayout();
                    txtstatus.invalidate();
                }
            }catch(Exception e){
            	e.printStackTrace();
            }
            return cell;
        }
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(view==vfooter) return;
		
			listcell cell=arrcell.get(position);
	        // The tapped cell is shared with other screens through app.currentcell.
	        app.currentcell=cell;
	        Bundle bundle=new Bundle();
	        Integer selectedpos=cell.selectedpos;
	        // A null selectedpos is sent as -1.
	        if(selectedpos==null){
	            bundle.putInt("selectedpos",-1);
	        }
	        else{
	            bundle.putInt("selectedpos",selectedpos);
	        }
	        Intent intent = new Intent(this.getApplicationContext(), tablevc.class);
	        intent.putParcelableArrayListExtra("arrdata0", null);
	        intent.putParcelableArrayListExtra("arrdata1", null);
	        Bundle nd0=null;Bundle nd1=null;
	        DataBaseHelper mizsql=null;
	        // If the line database cannot be opened, mizsql stays null and the other direction is
	        // sent as null.
	        try{
	            mizsql= new DataBaseHelper(this);
	            mizsql.openDataBase();
	        }catch(Exception e){}
	        if(cell.nd.getString("dirid").equals("0")){
	            if(mizsql!=null){
	                ArrayList<Bundle> rows=mizsql.querybundle(String.format("select '1' as dirid,'' as dir,city,lineid,linename,linefrom1 as linefrom,lineto1 as lineto,'%s' as st from line "
	                    +"where lineto>'' "
	                    +"and lineid='%s' and city='%s'",
	                    sqlliteral(cell.nd.getString("st")),
	                    sqlliteral(cell.nd.getString("lineid")),
	                    sqlliteral(cell.nd.getString("city"))
	                ));
	                // Only the first matching line row is used; with no match, nd1 stays null.
	                if(rows.size()>0){
	                    nd1=rows.get(0);
	                }
	            }
	            intent.putExtra("nd0",cell.nd);
	            intent.putExtra("nd1",nd1);
	            intent.putExtra("initsegdir","0");
	        }
	        else{
	            if(mizsql!=null){
	                ArrayList<Bundle> rows=mizsql.querybundle(String.format("select '0' as dirid,'' as dir,city,lineid,linename,linefrom0 as linefrom,lineto0 as lineto,'%s' as st from line "
	                    +"where lineto>'' "
	                    +"and lineid='%s' and city='%s'",
	                    sqlliteral(cell.nd.getString("st")),
	                    sqlliteral(cell.nd.getString("lineid")),
	                    sqlliteral(cell.nd.getString("city"))
	                ));
	                if(rows.size()>0){
	                    nd0=rows.get(0);
	                }
	            }
	            intent.putExtra("nd0",nd0);
	            intent.putExtra("nd1", cell.nd);
	            intent.putExtra("initsegdir","1");
	        }
            if(mizsql!=null) mizsql.close();
	        intent.putExtra("isaddline",false);
	        startActivity(intent);
	}
    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, for example O'Neil
     * becomes O''Neil. String.valueOf turns null into the text null.
     */
    private static String sqlliteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onResume() {
        // The flag is cleared before reloading so messages that arrive after resume redraw the
        // list again.
        isOnPausing=false;

        super.onResume();
        // Reloading on every resume picks up rows added through linevc.
        reloadData();
        lblnavtitle.setText(pvcbundle.getString("favname"));
    }

    /**
     * Marks every cell cancelled and stops its timer; isOnPausing makes MsgHandler skip sorting
     * and redrawing until onResume.
     */
    @Override public void onPause() {
        super.onPause();
        isOnPausing=true;
        Log.wtf("listvc_onpause", "listvc_onpause");
        for(int j=0;j<=arrcell.size()-1;j++){
            listcell cell=arrcell.get(j);
            cell.iscancel=true;
            cell.timer.cancel();
        }
    }
}
