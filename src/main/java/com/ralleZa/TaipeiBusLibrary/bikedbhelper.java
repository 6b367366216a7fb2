package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Cache of the bike stations fetched by bikevc: bike.db next to the other downloaded databases.
 * The file and its bike table are created on first use, and mydb is open read-write right after
 * construction.
 */
public class bikedbhelper extends dbhelper {

    public bikedbhelper(Context context) {
        super(context, getpath(context));
        if (mydb == null) {
            mydb = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
        }
        mydb.execSQL("CREATE TABLE IF NOT EXISTS bike (sno TEXT, sna TEXT, sbi TEXT, bemp TEXT, mday TEXT, lat TEXT, lng TEXT, ar TEXT, city TEXT)");
    }

    static String getpath(Context context) {
        File SDRoot = context.getExternalFilesDir(null);
        if (SDRoot == null) {
            SDRoot = context.getFilesDir();
        }
        SDRoot.mkdirs();
        return SDRoot.getAbsolutePath() + "/bike.db";
    }

    @Override
    public void close() {
        if (mydb != null) {
            mydb.close();
        }
        super.close();
    }
}
