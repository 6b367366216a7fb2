package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

/**
 * The bus-route database ndlocalize["DB_NAME"] in the external files folder, where
 * ApplicationBanner.copyBundleDB puts the bundled copy and dbupdateastask unzips updates.
 * Nothing is opened until openDataBase.
 */
public class DataBaseHelper {

    public String DB_PATH;
    public String DB_NAME;
    private Context mycontext;
    private dbhelper db;

    public DataBaseHelper(Context context) {
        mycontext = context;
        DB_NAME = ApplicationBanner.ndlocalize.getString("DB_NAME");
        File SDRoot = context.getExternalFilesDir(null);
        if (SDRoot != null) {
            DB_PATH = SDRoot.getAbsolutePath() + "/";
        } else {
            // the same fallback folder as dbupdateastask
            DB_PATH = context.getFilesDir().getPath() + "/databases/";
            new File(DB_PATH).mkdirs();
        }
    }

    public boolean checkDataBase() {
        return new File(DB_PATH + DB_NAME).exists();
    }

    /**
     * Opens the existing file read-write (a handle still open is closed first); throws
     * SQLException when the file is missing or not a database.
     */
    public void openDataBase() throws SQLException {
        close();
        db = new dbhelper(mycontext, DB_PATH + DB_NAME);
        if (db.mydb == null)
            db.opendatabase();
    }

    public void close() {
        if (db != null && db.mydb != null)
            db.mydb.close();
        db = null;
    }

    public void execute(String sql) {
        db.execute(sql);
    }

    public Cursor query(String sql) {
        return db.query(sql);
    }

    public ArrayList<Bundle> querybundle(String sql) {
        return db.querybundle(sql);
    }
}
