/*
 * A background task calls app.getkeyplist() only when more than one minute has passed since the
 * time stored in app.appnd under "lastupdateplist". It records the current time there only if the
 * result contains "dbversion".
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

public class plistupdatetask extends AsyncTask<Object, Integer, String>{
	private ApplicationBanner app;
	private Context pvc;
	public plistupdatetask(Context vc) {
		pvc =vc;
		app = (ApplicationBanner)pvc.getApplicationContext();
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	@Override
	protected String doInBackground(Object... params) {
		try{
		long lastupdate = app.appnd.getLong("lastupdateplist",0);
		long longnow = new Date().getTime();
		// 1*60*1000 is 60000 ms. Math.abs lets a clock moved backwards by over a minute also pass,
		// and a result without "dbversion" keeps the old time, so the next run tries again.
		if(Math.abs(longnow-lastupdate)>1*60*1000){
			if(app.getkeyplist().containsKey("dbversion")){
			app.appndeditor.putLong("lastupdateplist", longnow);
			app.appndeditor.commit();
			Log.i("Update Plist", "Update Plist Complete");
			}
		}

		}catch(Exception err){
			err.printStackTrace();
		}
		return "";
	}

	
}
