/*
 * Builds a dialog that lists the user's favourite groups from the settings database, plus a final
 * entry that creates a new group, and adds the caller's checked entries to the group picked. The
 * group list is read once when the dialog is built. The click handler then finds or creates the
 * group's uid and inserts each checked item from arrcell and arrdata into favd unless an identical
 * row already exists. arrcell and arrdata are read only at click time, so they can be assigned
 * after construction. Both cancel and a completed pick call pvc.dgfavcancel_click, and every value
 * passes through esc before going into SQL text.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class favdialog {

    Activity context;
    ApplicationBanner app;
    Ifavdialog pvc;
    AlertDialog dgfav;
    Boolean isadded = false;
    /**
     * Base name for a group created from the last list entry; a number is appended if it is
     * already taken.
     */
    String newfavname;
    public ArrayList<listcell> arrcell;
    public ArrayList<Bundle> arrdata;
    public favdialog(Activity context, Ifavdialog vc,String newfavname) {
       this.context = context;
       this.newfavname = newfavname;
       this.pvc = vc;
       // makedialog uses only context, so it can run before app is assigned.
       this.dgfav = makedialog();
        app = (ApplicationBanner) context.getApplication();
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String esc(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public void show()
    {
        this.dgfav.show();
    }
    /**
     * Groups are read ordered by oid and the create entry is appended last, so position
     * list.size()-1 always means a new group. The dialog has only a cancel button; the item click
     * does all the work.
     */
    public AlertDialog makedialog() {
        List<String> list = new ArrayList<String>();
        SettingHelper settingdb = new SettingHelper(context);
        settingdb.openDataBase();
        String sql = "select * from favh order by oid";
        ArrayList<Bundle> favs = settingdb.querybundle(sql);
        for (int i = 0; i < favs.size(); i++) {
            list.add(favs.get(i).getString("favname"));
        }
        list.add("新增一個群組");
        settingdb.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                return super.getView(position, convertView, parent);
            }
        };
        ListView lv = new ListView(context);
        lv.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                pvc.dgfavcancel_click();
            }
        });
        builder.setTitle("加入群組");
        builder.setView(lv);
        // The click listener reads dgfav when it runs, so it needs this assignment to dismiss the
        // dialog it belongs to.
        dgfav = builder.create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String favname;
                SettingHelper settingdb = new SettingHelper(context);
                settingdb.openDataBase();
                String fsql;
                String favid;
                // the last entry creates a new group with a unique name
                if (position == list.size() - 1)
                {
                    favname= newfavname;
                    String groupsql;
                    groupsql = String.format("select uid from favh where favname='%s'", esc(newfavname));
                    Cursor cur = settingdb.query(groupsql);
                    // Tries newfavname, then newfavname1, newfavname2 and so on until no row has
                    // that name: with Home and Home1 present, the new group becomes Home2.
                    int i = 1;
                    while (cur.getCount() > 0)
                    {
                        cur.close();
                        favname = String.format(Locale.getDefault(), "%s%d", newfavname, i++);
                        groupsql = String.format("select uid from favh where favname='%s'", esc(favname));
                        cur = settingdb.query(groupsql);
                    }
                    // The loop closes each cursor it replaces; the last one, whose count was zero,
                    // is closed here.
                    if (!cur.isClosed()) cur.close();

                    groupsql = String.format("insert into favh(oid,favname) values('99','%s')", esc(favname));
                    settingdb.execute(groupsql);
                    // Takes the largest uid as the new group's id, which depends on uid growing
                    // with each insert and no other insert happening in between.
                    fsql = "select max(uid) as uid from favh";
                    ArrayList<Bundle> favs = settingdb.querybundle(fsql);
                    favid = favs.get(0).getString("uid");
                } else {
                    // A position before the last maps to the group name shown there, and its uid
                    // is looked up by that name.
                    favname = list.get(position);
                    fsql = String.format("select uid from favh where favname='%s'", esc(favname));
                    favid = settingdb.querybundle(fsql).get(0).getString("uid");
                }

                String sql;
                if (arrcell != null) {
                    for (listcell c : arrcell) {
                        if (c.ischecked) {
                            Bundle d = c.nd;
                            // Counts rows that match the group and all eight fields, and inserts
                            // only when cc is 0, so the same entry is never added twice to one
                            // group.
                            sql = String.format("select count(*) as cc from favd where favid='%s' and city='%s' and dir='%s' and dirid='%s' and lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and st='%s'",
                                    favid, esc(d.getString("city")), esc(d.getString("dir")), esc(d.getString("dirid")), esc(d.getString("lineid")), esc(d.getString("linename")), esc(d.getString("linefrom")), esc(d.getString("lineto")), esc(d.getString("st")));
                            int cc = Integer.parseInt(settingdb.querybundle(sql).get(0).getString("cc"));
                            if (cc == 0) {
                                sql = String.format("insert into favd (favid,city,dir,dirid,lineid,linename,linefrom,lineto,st) values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                                        favid, esc(d.getString("city")), esc(d.getString("dir")), esc(d.getString("dirid")), esc(d.getString("lineid")), esc(d.getString("linename")), esc(d.getString("linefrom")), esc(d.getString("lineto")), esc(d.getString("st")));
                                settingdb.execute(sql);
                            }
                        }
                    }
                }
                // Entries in arrdata carry their checked flag inside the Bundle, while arrcell
                // entries carry it on listcell.ischecked; both go through the same
                // check-then-insert.
                if (arrdata != null) {
                    for (Bundle d : arrdata) {
                        if (d.getBoolean("checked")) {
                            sql = String.format("select count(*) as cc from favd where favid='%s' and city='%s' and dir='%s' and dirid='%s' and lineid='%s' and linename='%s' and linefrom='%s' and lineto='%s' and st='%s'",
                                    favid, esc(d.getString("city")), esc(d.getString("dir")), esc(d.getString("dirid")), esc(d.getString("lineid")), esc(d.getString("linename")), esc(d.getString("linefrom")), esc(d.getString("lineto")), esc(d.getString("st")));
                            int cc = Integer.parseInt(settingdb.querybundle(sql).get(0).getString("cc"));
                            if (cc == 0) {
                                sql = String.format("insert into favd (favid,city,dir,dirid,lineid,linename,linefrom,lineto,st) values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                                        favid, esc(d.getString("city")), esc(d.getString("dir")), esc(d.getString("dirid")), esc(d.getString("lineid")), esc(d.getString("linename")), esc(d.getString("linefrom")), esc(d.getString("lineto")), esc(d.getString("st")));
                                settingdb.execute(sql);
                            }
                        }
                    }
                }
                // The database is closed before the callback and the dismissal, once every insert
                // has run.
                settingdb.close();
                pvc.dgfavcancel_click();
                dgfav.dismiss();

                Toast.makeText(context,String.format("已新增至首頁群組 %s",favname),Toast.LENGTH_LONG).show();
        }
    });
        return dgfav;
    }
}
