/*
 * Downloads a zipped bus-route database in the background when the version named in the
 * application's key plist differs from the stored one or the database file is missing, then
 * unpacks it. doInBackground chooses the version key and compares versions, then calls
 * downloadzip, which retries streamit up to five times before extracting each entry through a
 * temporary file. streamit leaves the expected size in the shared fileLength field, which turns
 * bytes read into percentages for the activity's progress dialog. onPostExecute shows a toast on
 * success, reports the outcome to the activity while a dialog is showing, and dismisses that
 * dialog.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSDictionary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class dbupdateastask extends AsyncTask<Object, Integer, String> {
    ApplicationBanner app;
    templatevc pvc;
    Bundle ndlocalize;
    /**
     * Expected total size of the zip, including bytes already on disk, used as the denominator for
     * progress percentages.
     */
    int fileLength;

    public dbupdateastask(templatevc vc) {
        pvc = vc;
        this.app = (ApplicationBanner) pvc.getApplication();
        // Default target directory in internal storage; doInBackground replaces it with the
        // external files directory when one is available.
        DB_PATH = app.getFilesDir().getPath() + "/databases/";
        this.DB_NAME = ApplicationBanner.ndlocalize.getString( "DB_NAME");
    }
    private String DB_NAME;
    private String DB_PATH;

    /**
     * Compares canonical paths and requires f to lie below base, so an entry name such as ../x
     * that resolves outside is rejected. Adding the separator keeps a sibling such as /data/db2
     * from matching a base of /data/db.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Appends the download to myTempFile and returns true once the stream ends, or false on any
     * IOException. With 4000 bytes already on disk it asks for bytes=4000- and adds 4000 to the
     * remaining length; if the reply is not 206 Partial Content, the old file is deleted and the
     * full length is used.
     */
    private boolean streamit(String dburl, File myTempFile) {
        try {
            URL myURL = new URL(dburl);
            HttpURLConnection urlConnection = (HttpURLConnection) myURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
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
            // total starts at the bytes already on disk, so the percentage covers the whole file:
            // with 4000 on disk, 2000 just read and 6000 expected, progress is 6000*100/6000 =
            // 100. Multiplying by 100L keeps the product in long arithmetic.
            int numread, total = (int)myTempFile.length();
            while (true) {
                numread = is.read(buf);
                total += numread;
                Log.i("WriteBuffer", String.format("%d", total));
                // A read of -1 ends the loop; it has already been added to total, but that value
                // is only logged and never published.
                if (numread <= 0) {
                    break;
                }
                fos.write(buf, 0, numread);
                publishProgress((int) (total * 100L / fileLength));
            }

            is.close();
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each failed attempt leaves its partial file, so the next attempt resumes it. retrycount runs
     * 4, 3, 2, 1, 0, and on the fifth failure the partial file is deleted so a later run starts
     * fresh. After a successful download, every entry is extracted.
     */
    protected boolean downloadzip(String dburl) {

        File zipdir = pvc.getExternalFilesDir("zip");
        File myTempFile = new File(zipdir, "busdb.zip");
        int retrycount = 5;
        while (!streamit(dburl, myTempFile)) {
            retrycount--;
            if (retrycount == 0) {
                myTempFile.delete();
                return false;
            }
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(myTempFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        try {
            int count;
            byte[] buf = new byte[128 * 1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Entry names are appended to DB_PATH as they stand, so DB_PATH must end with a
                // separator, which both of its assignments ensure.
                String outFileName = DB_PATH + filename;
                String outFileNameTemp = DB_PATH + filename + "temp";
                File baseDir = new File(DB_PATH);
                // The IOException is caught below and the method returns false, while entries
                // extracted before it stay in place.
                if (!isInside(baseDir, new File(outFileName)) || !isInside(baseDir, new File(outFileNameTemp))) {
                    throw new IOException("Entry is outside of the target dir: " + filename);
                }

                // Writing to a sibling temp file and renaming it afterwards means an interrupted
                // extraction leaves the previous database file untouched.
                FileOutputStream fos = new FileOutputStream(outFileNameTemp);
                while ((count = zis.read(buf)) != -1) {
                    fos.write(buf, 0, count);
                }

                fos.flush();
                fos.close();
                new File(outFileName).delete();
                new File(outFileNameTemp).renameTo(new File(outFileName));
                // Once the zip is deleted, a later run downloads it from scratch instead of
                // resuming.
                myTempFile.delete();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the version under dbversion3 for one application id and under dbversion otherwise, but
     * always stores it under dbversion. A matching version with an existing file only records the
     * check time. Otherwise a successful download stores the new version and time and returns the
     * version string. An empty result means nothing new was installed: the check was unnecessary,
     * the plist was unavailable, or an exception occurred.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        String olddbversion = app.appnd.getString("dbversion", "");
        // getExternalFilesDir returns null when external storage is unavailable, and in that case
        // the internal path set in the constructor is kept.
        File SDRoot = pvc.getExternalFilesDir(null);
        if (SDRoot != null) {
            DB_PATH = SDRoot.getAbsolutePath() + "/";
        }
        File f = new File(DB_PATH, DB_NAME);
        try {
            String versionkey = "dbversion";
            if (app.version().equals("com.ralleza.taipeibus")) {
                versionkey = "dbversion3";
            }
            NSDictionary keyplist = app.mdkey;
            if (keyplist == null) {
                keyplist = app.getkeyplist();
            }
            if (keyplist != null) {
                if (olddbversion.equals(keyplist.get(versionkey).toString()) && f.exists()) {
                    result = "";
                    long nowlong = new Date().getTime();
                    app.appndeditor.putLong("lastupdatedb", nowlong);
                    app.appndeditor.commit();
                    Log.i("unnecessary update DB", "unnecessary update DB");
                } else if (downloadzip(String.format("http://downloads.example/bus/%s", keyplist.get(versionkey).toString()))) {
                    app.appndeditor.putString("dbversion", keyplist.get(versionkey).toString());
                    long nowlong = new Date().getTime();
                    app.appndeditor.putLong("lastupdatedb", nowlong);
                    app.appndeditor.commit();
                    result = keyplist.get(versionkey).toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // Only a fresh install returns a non-empty version string; the unnecessary-update case
        // also returns empty and so takes the second branch.
        if (response.length() > 0) {
            Toast.makeText(pvc.getApplicationContext(), "路線表更新完成", Toast.LENGTH_SHORT).show();
            Log.i("DB Updated Success", "");
            if (pvc.m_ProgressDialog != null) pvc.FirstDownloadDBSuccess();
        } else {
            if (pvc.m_ProgressDialog != null) pvc.FirstDownloadDBFailed();
        }
        // Dismissed after the callbacks and set to null, so onProgressUpdate and later tasks see
        // no dialog.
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
