/*
 * Wraps an existing SQLite file at a caller-given path. The constructor checks that the file
 * exists and, only if it does, opens it read-write into mydb, which the query and execute methods
 * then use directly. Nothing is created or upgraded here, so callers must put the file in place
 * before constructing the helper.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class dbhelper extends SQLiteOpenHelper {

    public  String DB_PATH;
    public SQLiteDatabase mydb;

    public dbhelper(Context context,String fpath) {

        super(context, fpath, null, 1);
        DB_PATH = fpath;
        // When the file is absent, mydb stays null, so query, querybundle and execute need the
        // file to exist at construction time.
        boolean dbexist = checkdatabase();

        if (dbexist) {
            System.out.println("Database exists");
            opendatabase();
        } else {
            System.out.println("Database doesn't exist");

        }
    }

    /**
     * Copies every row and every column as a string keyed by column name; a result of two rows
     * with columns uid and favname gives two Bundles, each holding those two keys. Any exception
     * is swallowed and the rows gathered so far are returned, possibly an empty list.
     */
    public ArrayList<Bundle> querybundle(String sql) {
        ArrayList<Bundle> arr = new ArrayList<Bundle>();
        try {
            Cursor cursor = mydb.rawQuery(sql, null);
            if (cursor.moveToFirst())
            {
                for (int i=0;i<cursor.getCount();i++)
                {
                    Bundle nd = new Bundle();
                    for (int j=0;j<cursor.getColumnCount();j++)
                    {
                        nd.putString(cursor.getColumnName(j), cursor.getString(j));
                    }
                    arr.add(nd);
                    cursor.moveToNext();
                }

            }
            cursor.close();
        }catch (Exception e){

        }
        return arr;
    }

    public void execute(String sql) {
        mydb.execSQL(sql);
    }

    public Cursor query(String sql) {
        // The returned cursor is open and the caller must close it.
        return mydb.rawQuery(sql, null);
    }

   /**
    * Opens the file directly instead of through the helper's own open path, so onCreate and
    * onUpgrade are never triggered by this call.
    */
   public void opendatabase() throws SQLException
    {
        mydb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public boolean checkdatabase() {
        boolean exists = true;
        File f = new File(DB_PATH);
        if (!f.exists()){
            Log.i("isnt file", "");
            exists =false;

        }else{
            Log.i("is file", "");
        }

        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
