/*
 * Fetches a URL on a background thread, either as text (HTML, the default conntype) or as a file.
 * A file is saved under a random eight-character .zip name in the app's external files dir, or in
 * its internal files dir when that is unavailable. doInBackground picks the mode from conntype and
 * returns Succeed or an empty string. onPostExecute then calls the Imizurlconnection listener on
 * the main thread with the file, the text or an error. conntype must be chosen before execute, and
 * a listener must be set by the second constructor or setmizurlconnectionListener.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.RandomStringUtils;

public class mizurlconnection extends AsyncTask<Object,Integer,String> {
    /**
     * Each callback passes this task back, so a caller can use tag to tell several tasks apart.
     */
    public int tag;
    ApplicationBanner app;
    String urlstr;
    Imizurlconnection pvc;
    File tmpfile;
    File fpath;
    String tmphtml;
    /**
     * Set only by streamit; other failures are reported with a generic exception.
     */
    Exception error;
    public enum connectiontype{
        HTML,FILE
    }
    connectiontype conntype=connectiontype.HTML;

    public mizurlconnection(ApplicationBanner app, String urlstr) {
        this.pvc = null;
        this.urlstr = urlstr;
        this.app = app;
        this.fpath=app.getApplicationContext().getFilesDir();
        //  Getting the sdcard path
        File SDRoot = app.getApplicationContext().getExternalFilesDir(null);
        if (SDRoot != null)
        {
            this.fpath = SDRoot;
        }
    }
    public mizurlconnection(Imizurlconnection pvc,ApplicationBanner app,String urlstr) {
        this.pvc=pvc;
        this.urlstr = urlstr;
        this.app=app;
        this.fpath=app.getApplicationContext().getFilesDir();
        //  Getting the sdcard path
        File SDRoot = app.getApplicationContext().getExternalFilesDir(null);
        if (SDRoot != null)
        {
            this.fpath = SDRoot;
        }
    }
    public void setmizurlconnectionListener(Imizurlconnection pvc){
        this.pvc=pvc;
    }
    /**
     * Expected total size in bytes, used as the denominator of the progress percentage.
     */
    int fileLength;

    @SuppressWarnings("deprecation")
    private boolean streamit(File myTempFile){
        boolean ret=false;
        try  {
            URL myFileUrl =new URL(urlstr);
            HttpURLConnection urlConnection= (HttpURLConnection)myFileUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(5000);
            // 給予一個User-Agent，模擬網頁瀏覽器的行為
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
            urlConnection.setRequestProperty("Accept", "*/*");
            if (myTempFile.exists()) {
                // resume a partial download from the current file size
                urlConnection.setRequestProperty(
                        "Range", "bytes=" + myTempFile.length() + "-");
                // The expected total adds the bytes already on disk to the length of the remaining
                // part.
                this.fileLength = urlConnection.getContentLength() + (int) myTempFile.length();
            } else {
                this.fileLength = urlConnection.getContentLength();
            }
            urlConnection.connect();
            // Any answer other than 206 Partial Content means the server is sending the whole
            // file, so the partial file is deleted and writing starts over.
            if( myTempFile.exists() && (urlConnection.getResponseCode() !=HttpURLConnection.HTTP_PARTIAL)){
                myTempFile.delete();
                this.fileLength = urlConnection.getContentLength();
            }
            BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
            // Opened in append mode so a resumed download continues after the existing bytes.
            FileOutputStream fos =new FileOutputStream(myTempFile, true);
            byte[] buf = new byte[128 * 1024];
            // total starts at the bytes already on disk, so progress covers the whole file.
            int total = (int) myTempFile.length(), numread = 0;
            do {
                numread = input.read(buf);
                total += numread;
                // read returns -1 at the end of the stream, which ends the loop.
                if (numread > 0) {
                    Log.i("WriteBuffer", String.format("%d", total));
                    fos.write(buf, 0, numread);
                } else {
                    break;
                }
                // The 100L makes the product a long, so it cannot overflow for files above about
                // 21 MB. For example, 5,000,000 of 20,000,000 bytes gives 25.
                publishProgress((int) (total * 100L / this.fileLength));
            } while (true);
            // ret becomes true only after the whole body was read; an exception anywhere leaves it
            // false.
            ret = true;
            urlConnection.disconnect();
            input.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            error = e; // reported once, by onPostExecute on the main thread
            e.printStackTrace();
        }
        return ret;
    }
    protected boolean gethtml() {
        try {
            URL url = new URL(this.urlstr);
            URLConnection conn = url.openConnection();
            // A 3-second connect timeout applies. Each line is followed by a newline, so the text
            // keeps its line breaks.
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            bufferedReader.close();
            this.tmphtml = stringBuilder.toString();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    protected boolean downloadfile(){
        // Each download gets a fresh random name in fpath.
        this.tmpfile=new File(this.fpath,RandomStringUtils.randomAlphanumeric(8) + ".zip");
        return streamit(this.tmpfile);
    }
    @Override
    protected String doInBackground(Object... params) {
        String response = "";
        try {
            if (this.conntype == connectiontype.FILE) {
                if(downloadfile()){
                    response= "Succeed";
                }
            }else if (this.conntype == connectiontype.HTML) {
                if(gethtml()){
                    response= "Succeed";
                }
            }
        }catch(Exception ex) {}
        return response;
    }
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // A non-empty response means success, and the matching listener method receives the result
        // and this task.
        if(response.length()>0){
            if (this.conntype == connectiontype.FILE) {
                pvc.mizUrlConnectionDidFinishLoadingFile(this.tmpfile,this);
            }else if (this.conntype == connectiontype.HTML) {
                pvc.mizUrlConnectionDidFinishLoadingHTML(this.tmphtml,this);
            }
        }
        else{
            // When no error was captured, as after a failed gethtml, a generic Failed exception is
            // passed instead.
            Exception myexception=(error!=null)?error:new Exception("Failed");
            pvc.mizUrlConnectionDidFailWithError(myexception,this);
        }
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {}

}
