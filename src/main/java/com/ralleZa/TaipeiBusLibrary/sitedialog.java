/*
 * Builds a station picker dialog with two wheels over a train database: the first wheel lists
 * areas and the second lists the stations of the chosen area. The area wheel's change listener
 * requeries the stations, installs them on the second wheel and picks a default station. The
 * station wheel's listener keeps currentst on the user's pick. The positive button sends the
 * chosen station's stid and stname, as a JSONObject, to the Isitedialog callback. The dialog is
 * built once in the constructor, and show only displays it.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.BundleWheelAdapter;

import org.json.JSONObject;

public class sitedialog {
	Isitedialog pvc;
	WheelView wvarea,wvsite;
	Activity context;
	//-----
    Bundle currentarea,currentst;
    AlertDialog dialog;
    dbhelper mysql;
    //-----列表
    ArrayList<Bundle> arrarea,arrst;
	String[] countyValues;
	String[] siteValues;
	String[] unitsValues;
	
	String currentwheelcounty,currentwheelarea,currentwheelsite;
	
	String sitetogo="";
	Boolean isadded=false;
	String pathtraindb;
	ApplicationBanner app;
	
	
	protected sitedialog(Activity context,Isitedialog vc,String pathdb){
		this.context=context;
		pathtraindb=pathdb;
		pvc=vc;
		// app is set before makesitediag runs, because makesitediag passes it to dbhelper.
		app=(ApplicationBanner)context.getApplication();
		dialog=makesitediag();

		
		//---
	}//--fun
    //------------------------
	public void show(){
		dialog.show();
	}//--fun
	
    //------------------------
	public AlertDialog makesitediag(){
		//------
		mysql=new dbhelper(app,pathtraindb);
		//-----
		LayoutInflater inflater = context.getLayoutInflater();
		final View view=inflater.inflate(R.layout.sitewheel, null);
		
		AlertDialog dialog=new AlertDialog.Builder(context).setView(view)
	    .setTitle("請選擇車站").setPositiveButton("確定", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	    JSONObject d=new JSONObject();
		    	    // If no station has been chosen, currentst is null; the resulting exception is
		    	    // caught and printed, and btnok_click is not called.
		    	    try{
				    d.put("stid", currentst.getString("stid"));
				    d.put("stname", currentst.getString("stname"));
				    //--delg
				    pvc.btnok_click(d);
		    	    }catch(Exception ex){ex.printStackTrace();}
		     }
	    })
	    .setNeutralButton("關閉", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		     }
	    })
	    .create();
		//-----
		try{
			 arrarea=mysql.querybundle("select area ,replace(areaname,'基隆地區','基隆') as areaname from trainarea order by uid");
			 // The last area row is moved to the front, so rows A, B, C in uid order become C, A,
			 // B. With an empty result, get(-1) throws, the exception is swallowed and arrarea
			 // stays empty.
			 arrarea.add(0,arrarea.get(arrarea.size()-1) );  //--最後拿到前面
			 arrarea.remove(arrarea.size()-1);    //--刪除最後
		}catch(Exception ex){}
		//----
		wvarea=view.findViewById(R.id.wvarea);
		wvsite=view.findViewById(R.id.wvsite);
		wvarea.Style=1;
		wvsite.Style=1;
		wvarea.SHADOWS_COLORS=new int[] { 0xFFFFFFFF, 0x00FFFFFF, 0x00FFFFFF };
		wvsite.SHADOWS_COLORS=new int[] { 0xFFFFFFFF, 0x00FFFFFF, 0x00FFFFFF };
		
		// Each item on the area wheel shows areaname and carries area as its key.
		BundleWheelAdapter firstAdapter=new BundleWheelAdapter(context,arrarea);
		firstAdapter.key="area";
		firstAdapter.value="areaname";
		firstAdapter.setItemResource(R.layout.wheelitem);
		firstAdapter.setItemTextResource(R.id.text);
		wvarea.setViewAdapter(firstAdapter);

		//----
		wvarea.addClickingListener(new OnWheelClickedListener() {
			   public void onItemClicked(WheelView wheel, int itemIndex) {
				   // A tap moves the wheel to the tapped item. When the index differs, this in
				   // turn runs the wheel's change listener.
				   wheel.setCurrentItem(itemIndex, true);
   		    }
		});
		//----
		
		
		wvsite.addClickingListener(new OnWheelClickedListener() {
			   public void onItemClicked(WheelView wheel, int itemIndex) {
				   wheel.setCurrentItem(itemIndex, true);
   		   }
		});
		
        //------
		OnWheelChangedListener arealistener=new OnWheelChangedListener(){
    		public void onChanged(WheelView wheel, int oldValue, int newValue) {
				currentarea=arrarea.get(wvarea.getCurrentItem());
				// Stations are requeried from trainst on every area change, and a new adapter
				// replaces the old one on the station wheel.
				String sql=String.format("select * from trainst where area='%s'", currentarea.getString("area"));
				arrst=mysql.querybundle(sql);
				//----
				BundleWheelAdapter secondAdapter=new BundleWheelAdapter(context,arrst);
				secondAdapter.key="area";
				secondAdapter.value="stname";
				secondAdapter.setItemResource(R.layout.wheelitem);
				secondAdapter.setItemTextResource(R.id.text);
				wvsite.setViewAdapter(secondAdapter);
				int selectedindex=-1;
				//--尋找中間的站點(與區域名稱有關)
				for (int i=0;i< arrst.size();i++){
					Bundle d=arrst.get(i);
					 if (currentarea.getString("areaname").substring(0,2).equals(d.getString("stname"))){
						 selectedindex=i;
						 break;
					 }
				}
				//---選擇中間的
				if (selectedindex==-1){
					if (arrst.size()>=4){
						selectedindex=1;
					}else{
						selectedindex=0;
					}
				}

				//---最後
				wvsite.setCurrentItem( selectedindex);
				// The station wheel tells no change when the index stays the same, so the station is taken here.
				currentst=arrst.isEmpty()?null:arrst.get(selectedindex);
    		}
    	};
		wvarea.addChangingListener(arealistener);
       //-----
		wvsite.addChangingListener(new OnWheelChangedListener(){
    		public void onChanged(WheelView wheel, int oldValue, int newValue) {
				currentst=arrst.get(wvsite.getCurrentItem());
    			            
    		}
    	});
		//----
		wvarea.setCurrentItem(0, false);
		// The area wheel already stands at item 0 and tells no change, so its stations are loaded here.
		if(arrarea.size()>0)arealistener.onChanged(wvarea, 0, 0);
		return dialog;
	
	}//--fun

	
	
}//--class
