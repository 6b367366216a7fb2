package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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
    private SQLiteDatabase mydb;

    public DataBaseHelper(Context context) {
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
        mydb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        if (mydb != null) {
            mydb.close();
            mydb = null;
        }
    }

    public void execute(String sql) {
        mydb.execSQL(sql);
    }

    public Cursor query(String sql) {
        return mydb.rawQuery(sql, null);
    }

    public ArrayList<Bundle> querybundle(String sql) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        try {
            Cursor cursor = mydb.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Bundle nd = new Bundle();
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        nd.putString(cursor.getColumnName(j), cursor.getString(j));
                    }
                    arr.add(nd);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {

        }
        return arr;
    }
}
