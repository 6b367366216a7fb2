/*
 * Downloads a named, password-protected train database zip in the background and extracts every
 * entry, reduced to its bare file name, into the directory given by trainvc.getpathtrain. It uses
 * the same resumable download and five-attempt retry as the bus database task and publishes
 * percentages to the activity's progress dialog, then decrypts and extracts with zip4j. There is
 * no version check, so every run downloads. onPostExecute reports the result through pvc.dbupdated
 * and dismisses the dialog.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class dltraindbtask extends AsyncTask<Object, Integer, String> {
    ApplicationBanner app;
    templatevc pvc;
    Bundle ndlocalize;
    int fileLength;
    private String zipname;

    public dltraindbtask(templatevc vc,String zp) {
        pvc = vc;
        this.app = ((ApplicationBanner) pvc.getApplication());
        zipname = zp;
        DB_PATH = trainvc.getpathtrain(vc);
    }
    private String DB_PATH;

    /**
     * Sends a Range request from the current temp-file length, or downloads everything when the
     * server does not answer 206, and appends to myTempFile. Returns false and logs the message on
     * any IOException.
     */
    private boolean streamit(String dburl, File myTempFile) {
        try {
            URL myURL = new URL(dburl);
            HttpURLConnection urlConnection = (HttpURLConnection) myURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("Accept", "*/*");
            // resume a partial download from where the temp file ends
            if (myTempFile.exists()) {
                urlConnection.setRequestProperty("Range", "bytes=" + myTempFile.length() + "-");
                fileLength = urlConnection.getContentLength();
                fileLength += myTempFile.length();
            } else {
                fileLength = urlConnection.getContentLength();
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                if (myTempFile.exists()) {
                    myTempFile.delete();
                    fileLength = urlConnection.getContentLength();
                }
            }
            BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
            FileOutputStream fos = new FileOutputStream(myTempFile, true);
            byte[] buf = new byte[128 * 1024];
            // total includes bytes already on disk, so progress is a percentage of the whole file,
            // computed in long arithmetic.
            int numread, total = (int)myTempFile.length();
            while (true) {
                numread = is.read(buf);
                total += numread;
                Log.i("WriteBuffer", String.format("%d", total));
                if (numread <= 0) {
                    break;
                }
                fos.write(buf, 0, numread);
                publishProgress((int) (total * 100L / fileLength));
            }
            // The connection is released here, before the streams are closed.
            urlConnection.disconnect();
            is.close();
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            Log.wtf("dltraindbtask_streamit",e.getMessage());
        }
        return false;
    }

    protected boolean downloadzip(String dburl) {

        File zipdir = pvc.getExternalFilesDir("zip");
        // Each failed attempt keeps its partial file so the next one resumes it; after the fifth
        // failure the file is deleted.
        File myTempFile = new File(zipdir, "tmptrain.zip");
        int retrycount = 5;
        while (!streamit(dburl, myTempFile)) {
            retrycount--;
            if (retrycount == 0) {
                myTempFile.delete();
                return false;
            }
        }
        try
        {
        ZipFile zf = new ZipFile(myTempFile);
        // The password is set before any header is read or extracted, so encrypted entries can be
        // decrypted.
        zf.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        List fileHeaderList = zf.getFileHeaders();

        for (int i = 0; i < fileHeaderList.size(); i++) {
            FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
            String filename = fileHeader.getFileName();
            // Only the last path component is kept, so dir/a.db is written as a.db directly in
            // DB_PATH, and folders in the archive are flattened.
            filename = new File(filename).getName();
            String outFileName = DB_PATH + filename;
            // The existing file is deleted first so the extracted one replaces it; outFileName
            // names that file only when DB_PATH ends with a separator.
            if (new File(outFileName).exists()) new File(outFileName).delete();
            zf.extractFile(fileHeader,DB_PATH,null,filename);
        }
        // The zip is removed only after all entries are extracted; after a ZipException it stays,
        // and the next run sends a Range request for it.
        myTempFile.delete();
        return true;
        }
        catch (ZipException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        try {
        // Any non-empty result counts as success in onPostExecute; an exception leaves it empty
        // and leads to dbupdated(false).
        if (downloadzip(String.format("http://downloads.example/bus/train/%s", zipname))) {
            result = "Success";
        }
        }
        catch (Exception e) {
            Log.wtf("dltraindbtask_streamit",e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        if (response.length() > 0 ) {
            Log.wtf("DB Updated Success", "DB Updated Success");
            pvc.dbupdated(true);
        } else {
            Log.wtf("DB Updated Failed", "DB Updated Failed");
            pvc.dbupdated(false);
        }
        if (pvc.m_ProgressDialog != null) {
            pvc.m_ProgressDialog.dismiss();
            pvc.m_ProgressDialog = null;

        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (pvc.m_ProgressDialog != null)
            pvc.m_ProgressDialog.setProgress(progress[0]);
    }

}
