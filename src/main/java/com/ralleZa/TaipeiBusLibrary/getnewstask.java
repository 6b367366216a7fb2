/*
 * A background refresh started by a templatevc. doInBackground runs three independent steps, each
 * in its own try so that one failure does not stop the next. Afterwards onPostExecute asks pvc to
 * show the news. The steps are: fetch the hot-news page into shared preferences at most every five
 * minutes; download and unpack the PM2.5 zip at most every ten minutes; and, at most once a
 * minute, rebuild the delay table of the train database from the timetable of the station nearest
 * the current location. The timestamps for the last two steps live in app.appnd.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class getnewstask extends AsyncTask<Object, Integer,String> {

    Bundle ndlocalize;
    private templatevc pvc;
    private ApplicationBanner app;
    /**
     * Starts as the localized DB_PATH and is replaced by the app's external files folder when that
     * folder is available; zip entries are extracted here.
     */
    private String DB_PATH;
    public getnewstask(templatevc vc) {
        pvc = vc;
        app = (ApplicationBanner) pvc.getApplication();
        DB_PATH = ApplicationBanner.ndlocalize.getString("DB_PATH");
        File SDRoot = pvc.getApplicationContext().getExternalFilesDir(null);
        if (SDRoot != null) {
            DB_PATH = SDRoot.getAbsolutePath() + "/";
        }

    }

    /**
     * Expected total size in bytes of the current download; streamit sets it and uses it for the
     * progress percentage.
     */
    int fileLength;
    @Override
    protected String doInBackground(Object... params) {
       try {
           SharedPreferences settings = pvc.getSharedPreferences(ApplicationBanner.ndlocalize.getString("PREF_KEY"), Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = settings.edit();

           long lastupdate = settings.getLong("lastupdate", 0);
           long longnow = new Date().getTime();
           // Because of abs, a gap of over five minutes (300000 ms) in either direction triggers a
           // fetch.
           if (Math.abs(longnow - lastupdate) > 60 * 1000 * 5) {
               String theUrl = "http://bus-data.example/bus/hotnews.html";
               URLConnection urlConnection = new URL(theUrl).openConnection();
               urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
               BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
               StringBuilder content = new StringBuilder();
               String line;
               while ((line = bufferedReader.readLine()) != null) {
                   content.append(line);
                   content.append("\n");
               }
               bufferedReader.close();
               // An empty response keeps the old news and leaves lastupdate unchanged, so the next
               // run tries again.
               if (content.length() > 0) {
                   editor.putString("hotnews", content.toString());
                   editor.putLong("lastupdate", longnow);
                   editor.commit();
               }
           }
       }
       catch (Exception ex)
       {
           ex.printStackTrace();
       }
        try
        {
            long nowlong =  new Date().getTime();
            //先下載 zip
            File SDRoot=pvc.getExternalFilesDir(null);
            if (SDRoot != null) {
                DB_PATH = SDRoot.getAbsolutePath() + "/";
            }
            long lastdbdownload=app.appnd.getLong("lastpm25dbdownload", 0);
            // Ten-minute gate (600000 ms); the timestamp is written only when download and
            // extraction both succeed.
            if(nowlong-lastdbdownload> 1000*60*10) {
                if(downloadzip("http://bus-data.example/pm25/pm25db.zip")) {
                    nowlong =  new Date().getTime();
                    app.appndeditor.putLong("lastpm25dbdownload", nowlong);
                    app.appndeditor.commit();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            long nowlong =  new Date().getTime();
            long lastdelaydownload=app.appnd.getLong("lastdelaydownload", 0);
            // The delay table is dropped and recreated before any fetch. If a later part fails,
            // the table stays empty and lastdelaydownload is not advanced, so the next run
            // retries.
            if(nowlong-lastdelaydownload> 1000*60) {
                //update train db
                dbhelper traindb = new dbhelper(pvc, app.pathtrainstdb);
                traindb.execute("DROP TABLE IF EXISTS delay");
                traindb.execute("create table delay (stname text,sttime text,lineid text,status text,dest text,dep text,class text,dir text)");
                Location loc=app.currentLocation;
                // Without a location the new delay table stays empty.
                if(loc!=null)
                {
                    // The query orders stations by squared distance in degrees and keeps the
                    // nearest, e.g. a station at (25.05,121.52) against the position
                    // (25.04,121.50) scores 0.0001+0.0004 = 0.0005.
                    double lat=Math.abs(loc.getLatitude());
                    double lng=Math.abs(loc.getLongitude());
                    String sql=String.format("select * from trainst order by (lat-%f)*(lat-%f)+(lng-%f)*(lng-%f) limit 1",lat,lat,lng,lng);
                    ArrayList<Bundle> results=traindb.querybundle(sql);
                    if(results.size()>0)
                    {
                        Bundle station=results.get(0);
                        String stname=station.getString("stname");
                        String sttime=app.dfymdhm.format(new Date());
                        NSDictionary traind=(NSDictionary)app.mdkey.get("train");
                        String strurl=app.getndstr(traind, "url1", "http://twtraffic.tra.gov.tw/twrail/mobile/StationSearchResult.aspx?searchdate=%s&fromstation=%s");
                        // Turns %@ placeholders into %s so that String.format can fill in the date
                        // and then the station id.
                        strurl=strurl.replace("%@","%s");
                        strurl=String.format(strurl,app.dfymd.format(new Date()),station.getString("stid"));

                        URL url = new URL(strurl);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            content.append(line);
                            content.append("\n");
                        }
                        bufferedReader.close();
                        if(content.length()>0) {
                            ArrayList<Bundle> arr = trainvc.deploydelay(app, content.toString());
                            for (int i = 0; i < arr.size(); i++) {
                                Bundle train = arr.get(i);
                                Date deptime = app.dfhm.parse(train.getString("dep"));
                                // Now is formatted and parsed back through dfhm, so it carries the
                                // same fields as the parsed dep and the two can be compared.
                                Date nowtime = app.dfhm.parse(app.dfhm.format(new Date()));
                                long diff = (deptime.getTime() - nowtime.getTime()) / 1000;
                                boolean isinsert = false;
                                // Keeps trains leaving within the next half hour (diff 1 to 1799
                                // seconds). It also keeps past departures whose delay in minutes,
                                // taken from status, still reaches now, e.g. dep 10:05, now 10:08
                                // and status "5" give 10:10 ≥ 10:08. A diff of exactly 0 is not
                                // kept. A non-numeric status throws, which ends the whole step and
                                // skips the later rows and the timestamp.
                                if (diff > 0 && diff < 3600 / 2) {
                                    isinsert = true;
                                } else {
                                    if (diff < 0) {
                                        int delayms = Integer.parseInt(train.getString("status")) * 60 * 1000;
                                        if (deptime.getTime() + delayms >= nowtime.getTime()) {
                                            isinsert = true;
                                        }
                                    }
                                }
                                if (isinsert) {
                                    // Values are placed inside quoted SQL literals, with sqlEscape
                                    // doubling any quote, e.g. O'Hare becomes O''Hare.
                                    String insertsql = String.format("insert into delay(stname,sttime,lineid,status,dest,dep,class,dir) values('%s','%s','%s','%s','%s','%s','%s','%s')", sqlEscape(stname), sqlEscape(sttime), sqlEscape(train.getString("lineid")), sqlEscape(train.getString("status")), sqlEscape(train.getString("dest")), sqlEscape(train.getString("dep")), sqlEscape(train.getString("class")), sqlEscape(train.getString("dir")));
                                    traindb.execute(insertsql);
                                }
                            }
                            // Stamped with nowlong, which was taken at the start of this step.
                            app.appndeditor.putLong("lastdelaydownload", nowlong);
                            app.appndeditor.commit();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.wtf("getnewstask_doInBackground",ex.getLocalizedMessage());
        }
        return "";
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String sqlEscape(String value) {
        // null passes through, and String.format then writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected  void onPostExecute(String response)
    {
        super.onPostExecute(response);
        // Runs on the UI thread after all three steps, whatever their outcome.
        pvc.shownews();
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }
    /**
     * Resumes a partial download: if the temp file exists, it asks only for the bytes after its
     * current length. Returns true only if the whole read ends without an IOException.
     */
    private boolean streamit(String dburl, File myTempFile) {
        boolean result = false;
        try {
            URL myURL = new URL(dburl);
            HttpURLConnection urlConnection = (HttpURLConnection) myURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty ( "Accept", "*/*" );
            if (myTempFile.exists())
            {
                urlConnection.setRequestProperty ( "Range", "bytes=" + myTempFile.length() + "-" );
                // For a range request the reported length covers only the rest, so the size
                // already on disk is added back, e.g. 300 KB on disk plus 700 KB remaining gives
                // 1000 KB.
                fileLength=urlConnection.getContentLength();
                fileLength+=myTempFile.length();
            }
            else
            {
                fileLength=urlConnection.getContentLength();
            }
            urlConnection.connect();
            // A 206 reply means the server honoured the range, so the existing file is kept and
            // appended to.
            if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_PARTIAL)
            {

            }
            else
            {
                if(myTempFile.exists())
                {
                    myTempFile.delete();
                    // Any other reply carries the whole body, so the partial file is deleted, the
                    // append below starts a fresh file, and the expected length is the full body.
                    fileLength=urlConnection.getContentLength();
                }

            }
            BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
            FileOutputStream fos = new FileOutputStream(myTempFile,true);
//read all data
            int numread;

            byte[] buf=new byte[1024*128];
            // Counting starts from the bytes already on disk, so the percentage covers the whole
            // file; the 100L keeps total*100 in long arithmetic.
            int total=(int)myTempFile.length();
            while ((numread = is.read(buf)) > 0) {
                total+=numread;
                Log.i("WriteBuffer", String.format("%d", total));
                fos.write(buf,0,numread);
                publishProgress((int) (total * 100L / fileLength));
            }
            urlConnection.disconnect();
            is.close();
            fos.flush();
            fos.close();
            result = true;
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Calls streamit up to five times, each retry resuming from what the previous attempt wrote,
     * and deletes the partial file after the fifth failure. On success each entry is extracted
     * into DB_PATH under its bare file name, replacing any file of that name, and then the zip is
     * removed. A ZipException returns false and leaves the zip in place.
     */
    protected boolean downloadzip(String dburl) {
        boolean result = false;
        File zipdir=pvc.getExternalFilesDir("zip");
        File myTempFile = new File(zipdir,"pm25db.zip");
        int retrycount=5;
        while (!streamit(dburl,myTempFile)){
            retrycount--;
            if(retrycount==0) {
                myTempFile.delete();
                return result;
            }
        }
        try {
            ZipFile zf = new ZipFile(myTempFile);
            zf.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            List<FileHeader> fileHeaderList = zf.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = fileHeaderList.get(i);
                String filename=fileHeader.getFileName();
                // Only the last part of the entry name is kept, so entries from subfolders land
                // directly in DB_PATH.
                filename=(new File(filename)).getName();
                String outFileName=DB_PATH+ filename;
                if((new File(outFileName)).exists())
                {
                    (new File(outFileName)).delete();
                }
                zf.extractFile(fileHeader, DB_PATH, null, filename);
            }
            myTempFile.delete();
            result=true;
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return result;
    }
}
