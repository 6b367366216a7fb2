package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The user's own database (favourite groups favh/favd, line and route history, and the few
 * preferences behind getpref/putpref). It lives in the app's databases folder, apart from the bus
 * database that updates replace. A fresh install has no file: copyDBNeeded is then true and
 * createDataBase copies the bundled settings.db asset.
 */
public class SettingHelper {

    public static String DB_NAME = "settings.db";
    public String DB_PATH;
    public boolean copyDBNeeded;
    private dbhelper db;
    private Context mycontext;

    public SettingHelper(Context context) {
        mycontext = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        copyDBNeeded = !new File(DB_PATH + DB_NAME).exists();
        if (!copyDBNeeded) {
            try {
                openDataBase();
            } catch (Exception e) {
                db = null;
            }
        }
    }

    /**
     * Copies the bundled settings.db asset into DB_PATH.
     */
    public void createDataBase() throws IOException {
        new File(DB_PATH).mkdirs();
        InputStream myInput = mycontext.getAssets().open(DB_NAME);
        OutputStream myOutput = new FileOutputStream(DB_PATH + DB_NAME);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        copyDBNeeded = false;
    }

    /**
     * (Re)opens the file read-write; a handle still open is closed first.
     */
    public void openDataBase() {
        close();
        db = new dbhelper(mycontext, DB_PATH + DB_NAME);
        if (db.mydb == null)
            db.opendatabase();
        // rootvc backs up and restores only the main file, so no changes may wait in a -wal file.
        db.mydb.disableWriteAheadLogging();
    }

    public void close() {
        if (db != null && db.mydb != null)
            db.mydb.close();
        db = null;
    }

    public void execute(String sql) {
        db.execute(sql);
    }

    public void execute(String sql, Object[] args) {
        db.mydb.execSQL(sql, args);
    }

    public Cursor query(String sql) {
        return db.query(sql);
    }

    public ArrayList<Bundle> querybundle(String sql) {
        return db.querybundle(sql);
    }

    public boolean TableExists(String table) {
        Cursor c = db.mydb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    public boolean ColumnExists(String table, String column) {
        Cursor c = db.mydb.rawQuery("select name from pragma_table_info(?) where name=?", new String[]{table, column});
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    /**
     * The stored value of key, or "" when the key, the table or the file is missing.
     */
    public String getpref(String key) {
        String v = "";
        try {
            Cursor c = db.mydb.rawQuery("select v from pref where k=?", new String[]{key});
            if (c.moveToFirst() && c.getString(0) != null) {
                v = c.getString(0);
            }
            c.close();
        } catch (Exception e) {

        }
        return v;
    }

    public void putpref(String key, String value) {
        db.mydb.execSQL("CREATE TABLE IF NOT EXISTS pref (k TEXT PRIMARY KEY, v TEXT)");
        db.mydb.execSQL("INSERT OR REPLACE INTO pref (k,v) values(?,?)", new Object[]{key, value});
    }
}
