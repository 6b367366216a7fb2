/*
 * Main screen activity that lists the user's favourite groups from the settings database and opens
 * the app's other screens. onCreate opens settingdb, copying the database first when SettingHelper
 * reports that a copy is needed. onResume then recolours the buttons and calls reloadData, which
 * queries favh and gives the cursor to vcAdapter. The cursor field is shared by the adapter, the
 * item-click and context-menu handlers and the reorder code, and each of them moves its position
 * before reading. Backup and restore start in DoOption, which asks for storage permission on API
 * 23 and above and continues in onRequestPermissionsResult; both copy the database file through a
 * filepicker dialog.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class rootvc extends templatevc implements AdapterView.OnItemClickListener {
    static final String TAG = "BRActivity";
    static final String DATA_FILE_NAME = "settings.db";
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 101;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 102;
    static final Object[] sDataLock = new Object[0];
    Button btntrain, btnbike, btnsearch, btnnearstop, btnroute, btnother;
    ListView tblview;
    File mDataFile;
    private vcAdapter adapter;
    SettingHelper settingdb;
    private Cursor cursor;
    /**
     * The localized product name followed by the suffix for a settings backup file. The backup is
     * written under this name, and the restore picker searches for it.
     */
    String BACKUP_FILE_NAME = String.format("%s設定備份檔", ApplicationBanner.ndlocalize.getString("productname"));
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_STORAGE:
            case PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // An empty grantResults, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //user granted permissions: go on with the option that asked
                    if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) showBackupDialog();
                    else showRestoreDialog();
                } else {
                    //user denied permissions
                    Toast.makeText(this, "必須允許存取資料夾權限", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * On the first call the adapter is created and bound to the list. Later calls swap the new
     * cursor into the same adapter and notify it, so the list keeps its adapter.
     */
    public void reloadData()
    {
        Cursor old=cursor;
        // Column 0 is uid and column 1 is favname; getView and the context-menu code read by these
        // indexes. Ties in oid are broken by uid.
        cursor=settingdb.query("select uid,favname from favh order by oid,uid");
        if (adapter==null)
        {
            adapter= new vcAdapter(cursor);
            tblview.setAdapter(adapter);
        }
        else
        {
            adapter.cursor=cursor;
            adapter.notifyDataSetChanged();
        }
        // Closed only now that the adapter holds the new cursor.
        if (old!=null) old.close();
    }
    public void btntrain_click(View v) {
        Intent newIntent = new Intent(getApplicationContext(),
                trainvc.class);
        startActivity(newIntent);
    }
        public void btnroute_click(View v) {
            Intent newIntent = new Intent(getApplicationContext(),
                    routevc.class);
            startActivity(newIntent);
        }
    /**
     * Opens a file picker in File mode, filtered by BACKUP_FILE_NAME. Choosing a file brings up a
     * confirmation, and only the positive button copies and installs it.
     */
    void showRestoreDialog() {
       try
       {
           filepicker fp = new filepicker(this, filepicker.ChooseType.File)
                    .setFileListener(new filepicker.FileSelectedListener() {
                        @Override
                        public void fileSelected(final File srcpath) {
                            AlertDialog ad=new AlertDialog.Builder(rootvc.this).setTitle("確定回復設定？").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Copy backup to restore.db in the database folder
                                    File dst=new File(settingdb.DB_PATH,"restore.db");
                                    // The streams are also closed when the copy fails.
                                    try (InputStream in = new BufferedInputStream(new FileInputStream(srcpath.getAbsolutePath()));
                                         OutputStream out = new FileOutputStream(dst))
                                    {

                                        // Transfer bytes from in to out
                                        byte[] buf = new byte[1024];
                                        int len;
                                        // Copies in chunks of up to 1024 bytes until read reports
                                        // the end of the stream.
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                        // The streams are closed here so that restore.db is fully
                                        // written before dbhelper opens it. The later automatic
                                        // close of an already-closed stream has no effect.
                                        in.close();
                                        // Flush and close the streams.
                                        out.flush();
                                        out.close();
                                        // Opens the copied file as a database and queries favh.
                                        // The rename below runs only if this returns without
                                        // throwing, so a failing file is reported by the catch and
                                        // DB_NAME is left in place.
                                        dbhelper db=new dbhelper(rootvc.this,dst.getAbsolutePath());
                                        db.opendatabase();
                                        String q="select * from favh";
                                        db.querybundle(q);
                                        db.close();
                                        // Puts the copied file in place of DB_NAME in DB_PATH.
                                        dst.renameTo(new File(settingdb.DB_PATH,SettingHelper.DB_NAME));    //move restored data to DB_NAME

                                        //Open the database again.

                                        Toast.makeText(getApplicationContext(), "回復設定成功", Toast.LENGTH_SHORT).show();
                                        // settingdb is reopened so it reads the replaced file, and
                                        // reloadData then rebuilds the list from it.
                                        settingdb.openDataBase();
                                        reloadData();
                                    }

                                    catch(Exception ex)
                                    {
                                        Toast.makeText(getApplicationContext(), "回復設定失敗", Toast.LENGTH_SHORT).show();
                                        Log.wtf(clsname,ex.getLocalizedMessage());
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                            ad.show();
                        }
                    })

                    .setFolderListener(new filepicker.FolderSelectedListener(){
                        @Override
                        public void folderSelected(File folder){
                        }
                    });
           fp.setSearchKeyword(BACKUP_FILE_NAME);
           fp.showDialog();
       }
       catch (Exception ex) {
           Log.wtf(clsname+"showRestoreDialog",ex.getLocalizedMessage());
       }
    }


    /**
     * Opens a picker in Directory mode, so only the folder listener does anything. The database
     * file DB_PATH/DB_NAME is copied into the chosen folder as BACKUP_FILE_NAME, and
     * FileOutputStream overwrites an existing file of that name.
     */
    void showBackupDialog() {
        filepicker fbd=null;
        try {
            fbd = new filepicker(this, filepicker.ChooseType.Directory)
                    .setFileListener(new filepicker.FileSelectedListener() {
                        @Override
                        public void fileSelected(File file) {
                        }
                    })

                    .setFolderListener(new filepicker.FolderSelectedListener() {
                        @Override
                        public void folderSelected(File folder) {
                            File src=new File(settingdb.DB_PATH,SettingHelper.DB_NAME);
                            File dst=new File(folder.getAbsolutePath(),BACKUP_FILE_NAME);
                            // The streams are also closed when the copy fails.
                            try (InputStream in = new BufferedInputStream(new FileInputStream(src));
                                 OutputStream out = new FileOutputStream(dst))
                            {

                                // Transfer bytes from in to out
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                // The streams are closed before the success toast, so the file is
                                // complete when its path is shown.
                                in.close();
                                // Flush and close the streams.
                                out.flush();
                                out.close();

                                Toast.makeText(getApplicationContext(), "備份完成\n"+dst.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                            }
                            catch(Exception ex)
                            {
                                Toast.makeText(getApplicationContext(), "備份失敗\n"+ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            fbd.showDialog();
        } catch (Exception ex) {
            Log.wtf(clsname,ex.getLocalizedMessage());
        }
    }

    public void btnbike_click(View v) {
        Intent newIntent = new Intent(getApplicationContext(),
                bikevc.class);
        startActivity(newIntent);
    }
    public void btnnearstop_click(View v) {
        Intent newIntent = new Intent(getApplicationContext(),
                nearstopvc.class);
        startActivity(newIntent);
    }
    public void btnline_click(View v) {
        Intent newIntent = new Intent(getApplicationContext(),
                linevc.class);
        startActivity(newIntent);
    }
    /**
     * The dialog index is zero-based, and adding 1 gives DoOption's numbering: 1 backup, 2
     * restore, 3 news toggle, 4 theme, 5 close.
     */
    public void btnoption_click(View v)
    {
        final String[] items={"備份設定","回復設定","","變更主題顏色","離開"};
        // The third item's label is chosen from the current shownews preference.
        if (settings.getBoolean("shownews",true)) items[2]="關閉新聞";
        else items[2]="顯示新聞";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DoOption(which + 1, dialog);
            }
        });
        builder.show();
    }
    /**
     * Opens faveditvc in add mode with request code 1, so a successful return reloads the list
     * through onActivityResult.
     */
    public void btngroup_click(View v)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isadd", true);
        Intent newIntent = new Intent(getApplicationContext(),
                faveditvc.class);
        newIntent.putExtras(bundle);
        startActivityForResult(newIntent,1);
    }
    /**
     * Request code 1 is used for both adding and renaming a group; either one returning RESULT_OK
     * refreshes the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            reloadData();
        }
    }
    /**
     * List adapter that reads rows straight from a cursor, with list position equal to cursor row.
     */
    public class vcAdapter extends BaseAdapter {
        public Cursor cursor;
        public vcAdapter(Cursor c) {
            cursor = c;
        }
        public int getCount() {
            return (settings.getBoolean("shownews",false)==true)?cursor.getCount():cursor.getCount();
        }
        /**
         * Returns the cursor itself moved to the row, so the caller must read it before anything
         * else moves it.
         */
        public Object getItem(int position) {
            cursor.moveToPosition(position);
            return cursor;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses convertView when one is given and otherwise inflates rootcell. The title comes
         * from column 1, favname.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.rootcell, null);
            }
            // A failed read, such as a position past the last row, is logged, and the view is
            // returned unchanged.
            try {
                cursor.moveToPosition(position);
                    if(cursor!=null)
                    {
                        TextView txtfav = (TextView) v.findViewById(R.id.lbltitle);
                        if(txtfav!=null)
                        {
                            txtfav.setText(cursor.getString(1));
                        }
                    }
            }
            catch (Exception ex)
            {
                Log.i("vcAdapter",ex.getLocalizedMessage());
            }
            return v;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
            final AdapterView.AdapterContextMenuInfo menuInfo
                   = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            cursor.moveToPosition(menuInfo.position);
            if(item.getItemId()==0)
            {
                final String uid=cursor.getString(0);
                new AlertDialog.Builder(rootvc.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setMessage(String.format("確定要刪除 %s?",cursor.getString(cursor.getColumnIndex("favname"))))
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            // Runs when the user confirms, not when the dialog opens. getView
                            // may have moved the field cursor by then, so it uses the uid read
                            // when the menu item was chosen.
                            public void onClick(DialogInterface dialog,int which)
                            {
                                // The group's entries in favd (keyed by favid) are deleted first,
                                // then the group row in favh.
                                String sqlstop="delete from favd where favid="+uid;
                                String sqlgroup="delete from favh where uid="+uid;
                                settingdb.execute(sqlstop);
                                settingdb.execute(sqlgroup);
                                reloadData();


                            }
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }
            else if (item.getItemId()==1)
            {
                // Renaming passes every column of the row to faveditvc as a string extra keyed by
                // column name, with request code 1 so the list reloads on success.
                Bundle bundle = new Bundle();
                for(int i=0;i<cursor.getColumnCount();i++)
                {
                    bundle.putString(cursor.getColumnName(i), cursor.getString(i));
                }
                Intent newIntent = new Intent(getApplicationContext(),
                        faveditvc.class);
                newIntent.putExtras(bundle);
                startActivityForResult(newIntent,1);

            }
            else if (item.getItemId()==2)
            {
                // The rows are first numbered 1..n in the order shown (a new group's 99, a missing
                // oid or a deleted row's gap would let the shift pass no neighbour), so a shift of
                // 1.5 passes exactly one neighbour. With oids 1,2,3, moving the third gives
                // 1,1.5,2, renumbered to 1,2,3 with it in second place. The first row becomes -0.5
                // and stays first.
                int seq=1;
                // First pass: writes 1..n in the current display order, using bound arguments.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    settingdb.execute("update favh set oid=? where uid=?", new Object[]{seq++, cursor.getString(0)});
                // The numbering loop leaves the cursor after the last row, so it is moved back to
                // the chosen row.
                cursor.moveToPosition(menuInfo.position);
                settingdb.execute("update favh set oid=oid-1.5 where uid="+cursor.getString(0));
                // The field cursor is closed before being replaced by a fresh query that reflects
                // the shifted oid.
                cursor.close();
                // Renumbering in sorted order writes 1..n again.
                cursor=settingdb.query("select uid,favname from favh order by oid,uid");
                seq=1;
                if (cursor.moveToFirst()) {
                    while ((cursor.isAfterLast() == false)) {
                        settingdb.execute("update favh set oid=" + Integer.toString(seq++) + " where uid=" + cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
                // Shows the new order. reloadData closes the cursor built just above as its old
                // cursor.
                reloadData();
            }
            else if (item.getItemId()==3)
            {
                // Mirrors the move-up case with a shift of +1.5. With oids 1,2,3, moving the first
                // gives 2.5,2,3, sorted as 2,2.5,3 and renumbered so it sits second. The last row
                // becomes n+1.5 and stays last.
                int seq=1;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    settingdb.execute("update favh set oid=? where uid=?", new Object[]{seq++, cursor.getString(0)});
                cursor.moveToPosition(menuInfo.position);
                settingdb.execute("update favh set oid=oid+1.5 where uid="+cursor.getString(0));
                cursor.close();
                cursor=settingdb.query("select uid,favname from favh order by oid,uid");
                seq=1;
                if (cursor.moveToFirst()) {
                    while ((cursor.isAfterLast() == false)) {
                        settingdb.execute("update favh set oid=" + Integer.toString(seq++) + " where uid=" + cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
                reloadData();
            }

            else if (item.getItemId()==4)
            {
                closeContextMenu();;
            }
            // Every branch ends here, so the result is whatever the superclass returns.
            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            super.onCreateContextMenu(contextMenu, view, menuInfo);
            if(view!=vfooter)
            {
                AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

                if (cmi.targetView.getClass() != rootnewscell.class) {

                    contextMenu.add(0, 0, 0, "刪除");
                    contextMenu.add(0, 1, 1, "修改名稱");
                    contextMenu.add(0, 2, 2, "往上");
                    contextMenu.add(0, 3, 3, "往下");
                    contextMenu.add(0, 4, 4, "關閉");
                }
            }
        }
        /**
         * Footer clicks are ignored. For a group row, the position is stored in app.groupselected
         * and the row's columns are passed to listvc as string extras.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            if (v != vfooter) {
                app.groupselected = position;
                cursor.moveToPosition(position);
                Bundle bundle = new Bundle();
                for(int i=0;i<cursor.getColumnCount();i++)
                {
                    bundle.putString(cursor.getColumnName(i), cursor.getString(i));
                }
                Intent newIntent = new Intent(getApplicationContext(),
                        listvc.class);

                newIntent.putExtras(bundle);
                startActivity(newIntent);
            }
        }
     @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        lblnavtitle.setText(ApplicationBanner.ndlocalize.getString("productname"));
        btnsearch.setBackgroundColor(app.navbgint);
        btnnearstop.setBackgroundColor(app.arrcolor[0]);
        btntrain.setBackgroundColor(app.arrcolor[1]);
        btnroute.setBackgroundColor(app.arrcolor[2]);
        btnother.setBackgroundColor(app.arrcolor[3]);
        btnbike.setBackgroundColor(app.navbgint);
        app.initGADI(this);
        reloadData();
    }
    /**
     * Index numbering matches btnoption_click (which+1) and the options-menu ids. From the options
     * menu, dialog is null.
     */
    public void DoOption(int index,DialogInterface dialog) {
        if (index == 1) {
            // Runtime permission checks apply only on API 23 and above; older versions go straight
            // to the dialog.
            if (Build.VERSION.SDK_INT >= 23 ) {
                //REQUEST PERMISSION
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult, which then opens the
                    // backup dialog.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
                else showBackupDialog();
            }
            else
            {
                showBackupDialog();
            }
        }
        if (index == 2) {
            if (Build.VERSION.SDK_INT >= 23) {
                //REQUEST PERMISSION
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_STORAGE);
                } else showRestoreDialog();
            }
            else
            {
                showRestoreDialog();
            }
        }
        // Flips shownews. News is fetched only when it is switched on, and the footer's visibility
        // is updated afterwards in both cases.
        if (index == 3) {
            if (settings.getBoolean("shownews", false)) {
                settingseditor.putBoolean("shownews", false);
                settingseditor.commit();
            } else {
                settingseditor.putBoolean("shownews", true);
                settingseditor.commit();
                getnews();
            }

            SetVisibilityFooter();
        } else if (index == 4) {
            Intent newIntent = new Intent(getApplicationContext(),
                    themevc.class);
            startActivity(newIntent);
        }
        else if (index == 5)
        {
            dialog.dismiss();
        }
        else if (index == 6)
        {

            dialog.dismiss();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0,1,0,"備份設定");
        menu.add(0,2,0,"回復設定");
            if(settings.getBoolean("shownews",false)) { menu.add(0, 3, 0, "不顯示新聞");}
            else
                { menu.add(0, 3, 0, "顯示新聞");}
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DoOption(item.getItemId(), null);
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD=false;
        isThisShowNews=true;
        super.onCreate(savedInstanceState);
        Class<?> types[] = new Class<?>[] {};
        app.respondsToSelector(new Colour(),"dangerColor",types);
        setContentView(R.layout.rootvc);
        btnsearch = (Button) findViewById(R.id.btnsearch);
        btnnearstop=(Button)findViewById(R.id.btnnearstop);
        btnroute=(Button)findViewById(R.id.btnroute);
        btnother=(Button)findViewById(R.id.btnother);
        btntrain=(Button)findViewById(R.id.btntrain);
        btnbike=(Button)findViewById(R.id.btnbike);
        btnsearch.setTag(R.string.adjustuicolor,true);
        btnnearstop.setTag(R.string.adjustuicolor,true);
        btnroute.setTag(R.string.adjustuicolor,true);
        btnother.setTag(R.string.adjustuicolor,true);
        btntrain.setTag(R.string.adjustuicolor,true);
        btnbike.setTag(R.string.adjustuicolor,true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settingdb=new SettingHelper(this);
        // If createDataBase throws, the exception is only printed and openDataBase is skipped.
        if (settingdb.copyDBNeeded)
        {
            try {
                settingdb.createDataBase();
                settingdb.openDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            settingdb.openDataBase();}
        tblview = (ListView) findViewById(R.id.tblview);
        tblview.setOnItemClickListener(this);
        registerForContextMenu(tblview);
        tblview.setOnItemClickListener(this);
        tblview.setFooterDividersEnabled(false);
        // The footer is added here, before onResume first sets the adapter, because older Android
        // versions accept addFooterView only before setAdapter.
        tblview.addFooterView(vfooter);
    }
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (settingdb != null) { settingdb.close();
        }
        if (cursor!=null){cursor.close();}
        if (tblview.getFooterViewsCount() > 0) { tblview.removeFooterView(vfooter); }
    }

}
