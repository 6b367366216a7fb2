/*
 * Runs a query on a SQLite file opened read-only and returns each result row as a Bundle that maps
 * column names to string values.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class mizsql {
    public static ArrayList<Bundle> querybundlexx(Context context, String filename, String querystring) {
        //把用來儲存的arraylist設定初始化
        ArrayList<Bundle> arr=new ArrayList<Bundle>();
        // Fallback directory used when there is no external files dir. It is used as a plain
        // prefix, so it must end with a path separator.
        String DBPATH = ApplicationBanner.ndlocalize.getString("DB_PATH");

        //  Getting the sdcard path
        File SDRoot = context.getExternalFilesDir(null);
        if (SDRoot != null)
        {
            DBPATH = SDRoot.getAbsolutePath()+"/";
        }

        DBPATH=DBPATH+filename;
        File file=new File(DBPATH);

        // A missing file gives an empty list. A query that throws closes the database and returns
        // whatever rows were added before the error.
        if(file.exists()){
            SQLiteDatabase db = SQLiteDatabase.openDatabase(DBPATH, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor;
            try {
                cursor=db.rawQuery(querystring,null);
                if(cursor.moveToFirst()){
                    for(int i=0;i<cursor.getCount();i++){
                        Bundle nd=new Bundle();
                        for(int k=0;k<=cursor.getColumnCount()-1;k++){
                            nd.putString(cursor.getColumnName(k), cursor.getString(k));
                        }
                        arr.add(nd);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                db.close();
            }catch(Exception e){
                db.close();

            }
        }
        return arr;
    }
}
