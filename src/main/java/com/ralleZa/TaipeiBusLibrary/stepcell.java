/*
 * A LinearLayout cell that inflates a given layout into itself and wires its title button to open
 * the tablevc screen for the bus line held in busnd. On a click it builds a second Bundle for the
 * opposite direction, so tablevc receives both directions of the line. While busnd is null, the
 * button does nothing.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class stepcell extends LinearLayout {
	public View vline;
	public Button btntitle;
	public ImageView iv;
	private ApplicationBanner app;
	public templatevc pvc;
	public Bundle busnd;//--bus nd
	public LinearLayout  mainlayout;
	public Integer orderby,selectedpos;
	public ArrayList<Bundle> arrtable;//---目標陣列
	
	
	public stepcell(Context context, AttributeSet attrs, int layoutid,routevc vc) {
		super(context, attrs);
		pvc=vc;
		app=(ApplicationBanner)context.getApplicationContext();
		//---
		LayoutInflater layoutInflater = (LayoutInflater)context
	    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflating with this as the root attaches the layout's views to the cell, which is why
	    // the findViewById calls below can find them.
	    layoutInflater.inflate(layoutid, this);
		//---
	    btntitle=(Button) findViewById(R.id.btntitle);
	    mainlayout=(LinearLayout)findViewById(R.id.mainlayout);
	    vline=findViewById(R.id.vline);
	    
	    //------   	
	    btntitle.setOnClickListener(new Button.OnClickListener()
	    {
	  			public void onClick(View view) {
	  				  
		  			   if (busnd!=null){		   				    
		   				    
		   				    Intent newIntent = new Intent(pvc.getApplicationContext(),tablevc.class);
		   				    // The clone leaves busnd unchanged for nd0. In nd1, linefrom and
		   				    // lineto are swapped and dirid is set to 1, so a line running from A
		   				    // to B becomes one running from B to A.
		   				    Bundle dother=(Bundle)busnd.clone();
		   		    		dother.putString("linefrom", busnd.getString("lineto"));        //--換一下才正確
		   		    		dother.putString("lineto", busnd.getString("linefrom"));        //--換一下才正確
		   		    		newIntent.putParcelableArrayListExtra("arrdata0",null);       //--清空單點畫面
		   		    		newIntent.putParcelableArrayListExtra("arrdata1",null);       //--清空單點畫面
		   		    		dother.putString("dirid", "1");
		   				    //--
		   				    newIntent.putExtra("nd0", busnd);
		   				    newIntent.putExtra("nd1", dother);     //--反過來比較正常
		   				    newIntent.putExtra("initsegdir", "0");
		   				    newIntent.putExtra("isaddline", false);
		   				    pvc.startActivity(newIntent);
		  				   
		  			   }
	  				
	           
	  			}
	        	
	    });
	    iv=(ImageView)findViewById(R.id.iv);
       
  
	}//--fun
	
	public void btnbus_click(View v){
		   
		//--等待繼承
		
	}
   
	
	
}//--class
