/*
 * Shows the saved route favourites from the routefav table of the settings database in a ListView
 * that the owning routevc screen hosts. reloaddata reads every row, newest first, into arrdata and
 * hands the rows to the vcAdapter, which draws one routefavcell per row. A tap passes that row's
 * Bundle back to the routevc through favSelected. A long press offers one menu entry that deletes
 * the row by rowid and reloads. List positions index arrdata directly, so arrdata and the
 * adapter's list must hold the same rows.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class routefavvc extends templatevc implements AdapterView.OnItemClickListener {
	//------------------------------------
	public ListView tblview;
	public routevc pvc;
	mizurlconnection  conn;
    ArrayList<Bundle> arrdata;
    vcAdapter adapter;
    EditText currentsb;
    SettingHelper settingdb;
	
//------------------------------------------------------------------------    
	public void reloaddata(){
		// Selecting rowid explicitly puts it into each Bundle, and the delete entry needs it.
		// Ordering by rowid descending puts the most recently inserted favourite first.
		arrdata=settingdb.querybundle("select *,rowid from routefav order by rowid desc");
	    //---
	    //---產生adapter與接上
	    if (adapter==null){
	    	adapter = new vcAdapter(arrdata);
	    	tblview.setAdapter(adapter);                                       //設定 listview 的 adapter

	    }else{
	    	adapter.arr=arrdata;
	    	adapter.notifyDataSetChanged();
	    }
	    
	}	
//-----------------------------------------------------------
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.add(0, 0, 0, "刪除");
    	// The listener looks up info.position in arrdata, so it depends on arrdata being the list
    	// the adapter is showing.
    	menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
    		public boolean onMenuItemClick(MenuItem mi) {
    		   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) mi.getMenuInfo();
    		   int menuindex=mi.getItemId();
    		   switch (menuindex){
	   		   case 0:  //--del
	   			      Bundle d=arrdata.get(info.position);
	   			      // For a row whose rowid is 7 this gives "delete from routefav where
	   			      // rowid=7"; reloaddata then rereads the table so the row leaves the list.
	   			      String sql=String.format("delete from routefav where rowid=%s", d.getString("rowid"));
	   			      settingdb.execute(sql);
	   			      reloaddata();
	   			      break;
    		   
    		   }
    		   return false;
    		}
    	});
    };


//------------------------------------------------------------------------    
	public routefavvc(  routevc vc,SettingHelper db){
		// Builds the ListView in the routevc's context and registers this object for taps and for
		// the long-press menu. No rows are loaded until reloaddata is called.
		pvc=vc;
		
		app=(ApplicationBanner)pvc.getApplication();
		settingdb=db;
	    tblview = new ListView(vc);
	    tblview.setOnItemClickListener(this);           //--click
		tblview.setOnCreateContextMenuListener(this);   //--long click 
		
	}//--fun
		public void onItemClick(AdapterView<?> parent, View view, int position, long id ){
			try{
			   
		        // Any failure here, such as a tap before reloaddata has filled arrdata, is caught
		        // and ignored, so no favourite is passed on.
		        Bundle d = arrdata.get(position);
		        pvc.favSelected(d);
			   
			}catch(Exception ex){}
			
		};
	public class vcAdapter extends BaseAdapter {



		public ArrayList<Bundle> arr;
		
		public int selectedpos;
		

		public vcAdapter( ArrayList<Bundle> arr) {
			this.arr=arr;
			
			selectedpos=-1;
	        
		}

		public int getCount() {
			return arr.size();
		} // 資料數

		public Object getItem(int position) {

			Object obj=null;
			try{
			    obj=arr.get(position);
			}catch(Exception ex){
				ex.printStackTrace();
				// When position is out of range, the stack trace is printed and the Integer 0 is
				// returned in place of a Bundle.
				obj=0;
			}
			return obj;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A recycled row view is reused as it is, and only a null convertView inflates a new
			// cell. Every field is overwritten below either way.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) pvc
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.routefavcell, parent, false);
			}

			try {
				Bundle d=arr.get(position);
				TextView sba,sbb,lbltype,lbldatetime;
				ImageView iv;
				//---
				
				sba = (TextView) v.findViewById(R.id.sba);
				sbb = (TextView) v.findViewById(R.id.sbb);
				lbltype = (TextView) v.findViewById(R.id.lbltype);
				lbldatetime = (TextView) v.findViewById(R.id.lbldatetime);
				iv = (ImageView) v.findViewById(R.id.iv);
				//---
				iv.setColorFilter(app.arrcolor[3]);
				//---end color
				sba.setText(d.getString("sba"));
				sbb.setText(d.getString("sbb"));
				// An empty or missing sba or sbb value is shown as the fixed placeholder text
				// instead of a blank line.
				if (sba.getText().length()==0){
					sba.setText("目前位置");//--目前位置
				}
				if(sbb.getText().length()==0){
					sbb.setText("目前位置");
				}
				
				lbltype.setText(d.getString("spintime"));
				lbldatetime.setText(d.getString("btndatetime"));
				


			} catch (Exception e) {
				//---
				Log.i(clsname+"_vcAdapter_getView", e.getLocalizedMessage());

			}
			
			return v;
		}

	}    
    
	
	
}
