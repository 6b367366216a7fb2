/*
 * Drives one ListView of place suggestions for whichever of pvc's two search boxes is being
 * edited, swapping between two adapters. search chooses what the list shows from the box's text
 * length. An empty box lists past routefav values, one character clears the list, and a length
 * inside the configured range starts a mizurlconnection to the placeurl service. The HTML callback
 * turns the "predictions" JSON into a vcAdapter. When a row is tapped, onItemClick copies its
 * "display" text into the box saved by search, empties both lists and, if both boxes hold text,
 * calls pvc.btnplan_click. vcAdapter.getView writes "display" into each prediction, so a
 * prediction must be drawn before a tap on it can read that text.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class placevc extends templatevc implements Imizurlconnection,AdapterView.OnItemClickListener{
	public ListView tblview;
	vcAdapter adapter;
	routefavAdapter routefavadapter;
	public routevc pvc;
	JSONArray arrdata;
	ArrayList<Bundle> arrfavdata;
	mizurlconnection conn;
	SettingHelper settingdb;
	/**
	 * The list is built on the routevc's context, and this object handles its taps through
	 * onItemClick.
	 */
	public placevc(routevc vc,SettingHelper db){
		pvc=vc;
		settingdb = db;
        app = (ApplicationBanner)pvc.getApplication();
		tblview = new ListView(vc);
		tblview.setOnItemClickListener(this);
	}
	/**
	 * Set by search so that onItemClick knows which box receives the chosen text.
	 */
	EditText currentsb;
	/**
	 * The query goes into the URL, while sb's text length picks the branch. Any exception,
	 * including a bad number in the length settings, is swallowed and the list is left as it was.
	 */
	public void search(String query,EditText sb){
		
		try{
		currentsb = sb;
		// Under two characters no lookup is wanted, so a request still running is cancelled.
		if(sb.getText().length()<2 && conn!=null)conn.cancel(true);
		if(sb.getText().length()==0){
			String field;
			// Only pvc.sba maps to column sba; any other box reads column sbb.
			if(sb.equals(pvc.sba)){
				field="sba";
			}else{
				field="sbb";
			}
			
			// For sba this becomes "select sba as display from routefav group by sba order by
			// sum(cc) desc", giving one row per distinct value under the key "display" that
			// routefavAdapter and onItemClick read.
			String sql = String.format("select %s as display from routefav group by %s order by sum(cc) desc",field,field);
			arrfavdata = settingdb.querybundle(sql);
			routefavadapter = new routefavAdapter(arrfavdata);
			tblview.setAdapter(routefavadapter);
		}else if(sb.getText().length()<2){
			arrdata = new JSONArray();
			adapter = new vcAdapter(arrdata);
			tblview.setAdapter(adapter);
		}else{
			
			String autocomplete_beginchar = app.getndstr(app.mdkey,"autocomplete_beginchar","3");
			String autocomplete_endchar = app.getndstr(app.mdkey,"autocomplete_endchar","5");
			
			// The bounds are inclusive. With "3" and "5", text of length 2 or 6 sends nothing and
			// the list keeps its previous rows.
			if(sb.getText().length()>=Integer.parseInt(autocomplete_beginchar)&&
			sb.getText().length()<=Integer.parseInt(autocomplete_endchar)){
			Log.wtf(sb.getText().toString(), sb.getText().toString());
		
			// Cancelling the older task leaves only the request for the latest text running.
			if(conn!=null)conn.cancel(true);
		Location loc =app.currentLocation;
		// With no current fix, the lat/lng stored in ndlocalize stand in as the search position.
		if(loc==null){
			loc = new Location("gps");
			loc.setLatitude(ApplicationBanner.ndlocalize.getDouble("lat"));
			loc.setLongitude(ApplicationBanner.ndlocalize.getDouble("lng"));
		}
		// The placeurl template must take the encoded query first, then the latitude and the
		// longitude, in that order.
		String url = String.format(app.getndstr(app.mdkey,"placeurl", ""),
				URLEncoder.encode(query,"UTF-8"),
				loc.getLatitude(),
				loc.getLongitude());
			conn = new mizurlconnection(this, app, url);
			conn.conntype = mizurlconnection.connectiontype.HTML;
			conn.execute();
            }
		}
		}catch(Exception err){
			
		}
	}
	@Override
	public void mizUrlConnectionDidFailWithError(Exception error,mizurlconnection sender) {
		Log.wtf(clsname+"mizUrlConnectionDidFailWithError", error.getLocalizedMessage());
	}

	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File tmpfile,mizurlconnection sender) {
	}

	@Override
	public void mizUrlConnectionDidFinishLoadingHTML(String html,mizurlconnection sender) {
		try{
		JSONObject response =new JSONObject(html);
		if(response.getString("status").equals("OK")){
			arrdata = response.getJSONArray("predictions");
			adapter = new vcAdapter(arrdata );
			tblview.setAdapter(adapter);
		}
		}catch(Exception err){
			
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{	
			String display="";
			if(parent.getAdapter().equals(routefavadapter)){
			
				Bundle d = arrfavdata.get(position);
				display = d.getString("display");
			}else{
				JSONObject d = arrdata.getJSONObject(position);
				display = d.getString("display");
			}
			currentsb.setText(display);
			pvc.fadeout();
			// The existing adapters get the new empty collections and are notified, so the list
			// shows nothing.
			arrdata = new JSONArray();
			arrfavdata = new ArrayList<Bundle>();
			if(adapter!=null){
				adapter.arr=arrdata;
			adapter.notifyDataSetChanged();
			}
			if(routefavadapter!=null){
			routefavadapter.arr=arrfavdata;
			routefavadapter.notifyDataSetChanged();
			}
			if(pvc.sba.getEditableText().length()>0&&pvc.sbb.getEditableText().length()>0){
			pvc.btnplan_click(null);
			}
			
		}catch(Exception err){
			
		}
	}
	/**
	 * Wraps the prediction array and shows one placecell per entry.
	 */
	public class vcAdapter extends BaseAdapter {
		public JSONArray arr;
		public int selectedpos;

		public vcAdapter(JSONArray items) {
			this.arr = items;
			selectedpos = -1;
		}

		public int getCount() {
			return arr.length();
		}

		/**
		 * Returns 0 instead of throwing when the index is outside the array.
		 */
		public Object getItem(int position) {
			Object o;
			try {
				o = arr.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				o = 0;
			}
			return o;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused, and only its text and tint are set again.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) pvc
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.placecell, parent,false);
			}
			try {
				JSONObject d = arr.getJSONObject(position);
				
				TextView txttitle = (TextView) v.findViewById(R.id.txttitle);
				ImageView iv = (ImageView) v.findViewById(R.id.iv);
				iv.setColorFilter(app.arrcolor[3]);
				JSONArray terms = d.getJSONArray("terms");
				// joins the terms in reverse order, leaving out the last one
				String display="";
				// For terms A, B, C, i starts at 1, giving "B" then "A", so the result is "BA"
				// with no separator. A single term gives "".
				for(int i=terms.length()-2;i>=0;i--){
					display+= terms.getJSONObject(i).getString("value");
				}
				// Saving the text on the prediction lets onItemClick read the same string.
				d.put("display", display);
				txttitle.setText(display);
			} catch (Exception e) {
				Log.i(clsname+"_vcAdapter_getView", e.getLocalizedMessage());
			}
			return v;
		}
	}
	/**
	 * Shows the Bundles returned by querybundle, each read by its "display" key.
	 */
	public class routefavAdapter extends BaseAdapter {
		public ArrayList<Bundle> arr;

		public routefavAdapter(ArrayList<Bundle> items) {
			this.arr = items;
		}

		public int getCount() {
			return arr.size();
		}

		public Object getItem(int position) {
			return arr.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Bundle d = arr.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) pvc
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.placecell, parent,false);
			}
			try {
				TextView txttitle = (TextView) v.findViewById(R.id.txttitle);
				ImageView iv = (ImageView) v.findViewById(R.id.iv);
				iv.setColorFilter(app.arrcolor[3]);
				txttitle.setText(d.getString("display"));
			} catch (Exception e) {
				Log.i(clsname+"_routefavAdapter_getView", e.getLocalizedMessage());
			}
			return v;
		}
	}


}
