/*
 * Looks up bus lines by city and line name through a web service in the background, and hands the
 * results to linevc as a MatrixCursor. doInBackground fetches a JSON array and copies each
 * object's 13 fields into one cursor row. onPostExecute then calls looklinecallback on the main
 * thread.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class looklinetask extends AsyncTask<Object,Integer,String> {
	private linevc pvc;
	private MatrixCursor mc;
	private ApplicationBanner app;
	String city="";
    String linename="";
	public looklinetask(linevc vc,String city,String linename) {
		pvc = vc;
		app = (ApplicationBanner) pvc.getApplication();
        this.city=city;
        this.linename=linename;
	}
	@Override
	protected void onProgressUpdate(Integer... update) {}
	@Override
	protected String doInBackground(Object... params) {
		try {
            // Only the line name is URL-encoded; the city is inserted as given.
            String strurl= String.format("http://busdata.example/bus/lookline2017.php?c=%s&k=%s",city, URLEncoder.encode(linename,"UTF8"));

            URL url = new URL(strurl);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("User-Agent", app.getPackageName());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which does not affect parsing the JSON.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            JSONArray json=new JSONArray(stringBuilder.toString());
            mc =new MatrixCursor(new String[]{"lineid","linename","linefrom","lineto","city","dir","dirid","otherlinefrom","otherlineto","otherdir","otherdirid","st","otherst"});
            // Every object must carry all 13 keys. A missing key throws and ends the loop, leaving
            // only the rows added before it.
            for (int j=0;j<json.length();j++){
                JSONObject jo=json.getJSONObject(j);
                mc.addRow(new Object[]{
                    jo.getString("lineid"),
                    jo.getString("linename"),
                    jo.getString("linefrom"),
                    jo.getString("lineto"),
                    jo.getString("city"),
                    jo.getString("dir"),
                    jo.getString("dirid"),
                    jo.getString("otherlinefrom"),
                    jo.getString("otherlineto"),
                    jo.getString("otherdir"),
                    jo.getString("otherdirid"),
                    jo.getString("st"),
                    jo.getString("otherst")
                });
            }
            return "";
    	}
        catch (Exception e) {
        	e.printStackTrace();
        	// The returned string is always empty, and results travel through mc instead. mc is
        	// null if the failure happened before the cursor was created.
        	return "";
        }
	}
	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		pvc.looklinecallback(mc);
	}
}
