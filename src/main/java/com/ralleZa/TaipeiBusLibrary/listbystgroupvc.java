/*
 * An Android screen lists the bus lines passing through one stop, with rows read from table
 * tmpnearstop and grouped by consecutive equal "keyst" values. onCreate wires the views and opens
 * two database helpers. onResume restores the saved sort order and calls reloadData, which
 * rebuilds the listcell rows, while MsgHandler re-sorts them on request and renumbers each row's
 * index within its group. A hidden btnaddtogroup marks editing mode: taps then toggle checkboxes
 * and save hands the rows to favdialog, while outside it a tap opens tablevc with both directions
 * of the tapped line. onPause cancels every cell's timer and sets isOnPausing so the handler
 * ignores messages until the next onResume.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class listbystgroupvc extends templatevc implements  AdapterView.OnItemClickListener,  Ifavdialog {
    DataBaseHelper mizsql;
    LinearLayout loconfirm;
    /**
     * Row count shown while the switch is off, taken from the "group0count" intent extra; getCount
     * returns it instead of arrcell.size().
     */
    int group0count;
    Button btnorderby;
    private ListView tblview;
    private ArrayList<listcell> arrcell;

    private Bundle pvcbundle;
    private vcAdapter adapter;
    private Switch sw;
    Button btnaddtogroup;
    SettingHelper settingdb;
    /**
     * Notifying the adapter makes getCount re-read the switch, so the list grows to all rows or
     * shrinks to group0count; the state is then saved as "1" or "0", and any exception is
     * swallowed.
     */
    public void sw_changed(View v) {
        try {
            adapter.notifyDataSetChanged();
            if (sw.isChecked())  settingdb.putpref("initSwitchStatus","1");
            else
                settingdb.putpref("initSwitchStatus","0");


        } catch (Exception e) {
        }
    }

    /**
     * Set true in onPause and false at the start of onResume; MsgHandler drops messages while it
     * is true.
     */
    Boolean isOnPausing=false;
    CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener =  new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            CheckBox cb = (CheckBox) buttonView;
            docheck(cb,isChecked);


        }
    };
    /**
     * The checkbox tag holds the row position that getView stored. The cell's flag is written
     * before setChecked, and a CompoundButton calls its listener only on a real state change, so
     * the listener's nested call back here sets the same value and stops.
     */
    private void docheck(CheckBox cb, Boolean isChecked) {
        int index = Integer.parseInt(cb.getTag().toString());
        arrcell.get(index).ischecked=isChecked;
        cb.setChecked(isChecked);
    }

    /**
     * Rows are rebuilt from scratch on each call: old cells have their timers cancelled before
     * removal, and a new group starts whenever keyst differs from the previous row. For keyst
     * values A, A, B the rows get groupid 1, 1, 2 and index 0, 1, 0.
     */
    public void reloadData() {
        Integer id = 0;
        Integer groupid=0;
        String lastkeyst="";
        ArrayList<Bundle> arr = this.mizsql.querybundle("select * from tmpnearstop");
        while (arrcell.size() > 0) {
            listcell cell = this.arrcell.get(0);
            cell.timer.cancel();
            arrcell.remove(cell);
        }
        for (int i = 0; i < arr.size(); i++) {
            Bundle nd = arr.get(i);
            listcell cell = new listcell(this, null, R.layout.listbystgroupcell);

            if (!lastkeyst.equals(nd.getString("keyst"))){
                groupid++;
                id=0;
            }
            cell.groupid=groupid;
            id++;
            cell.index=id-1;
            cell.nd = nd;
            cell.linename = nd.getString("linename");
            cell.pvc = this;
            lastkeyst=nd.getString("keyst");
            this.arrcell.add(cell);

        }
        // The adapter is made once and reads the activity's arrcell directly, so later reloads
        // need only a notify.
        if (this.adapter == null) {
            this.adapter = new vcAdapter(this.arrcell);
            this.adapter.pvc=this;
            this.tblview.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }



    }

    /**
     * A weak reference keeps queued messages from holding the activity alive after it is
     * destroyed.
     */
    static class MsgHandler extends Handler {
        private WeakReference<listbystgroupvc> mActivity;

        MsgHandler(listbystgroupvc activity) {
            mActivity = new WeakReference<listbystgroupvc>(activity);
        }
        /**
         * Keeps rows inside their groupid, ordering each group by the cell's orderby value.
         */
        static java.util.Comparator<listcell> orderbycomparator = new java.util.Comparator<listcell>(){

            public int compare( listcell cell1, listcell cell2) {
                int c;
                c = cell1.groupid.compareTo(cell2.groupid);
                if (c == 0) {
                    c = cell1.orderby.compareTo(cell2.orderby);
                }
                return c;
            }
        };
        /**
         * Keeps rows inside their groupid, ordering each group by line name as a plain string
         * comparison.
         */
        static java.util.Comparator<listcell> linenamecomparator = new java.util.Comparator<listcell>(){

            public int compare( listcell cell1, listcell cell2) {
                int c;
                c = cell1.groupid.compareTo(cell2.groupid);
                if (c == 0) {
                    c = cell1.linename.compareTo(cell2.linename);
                }
                return c;
            }
        };
        @Override
        public void handleMessage(Message msg) {
            listbystgroupvc activity = mActivity.get();
            // Sorting is skipped in editing mode (btnaddtogroup hidden) so rows do not move while
            // being checked.
            if (activity == null || activity.btnaddtogroup.getVisibility() == View.GONE){
                return;
            }
            if (activity.isOnPausing) {
                Log.wtf("Trying notify but denied", "Trying notify but denied");
                return;
            }
            try {

                if (activity.arrcell.size()>0) {
                    // Tag 0 means order by orderby, and any other tag means by line name; the tag
                    // is an Integer, so toString gives "0".
                    if (activity.btnorderby.getTag().toString().equals("0")) {

                        Collections.sort(activity.arrcell, orderbycomparator);
                    } else {
                        Collections.sort(activity.arrcell, linenamecomparator);
                    }
                    // Sorting moves rows within a group, so index must be recomputed or the group
                    // header would show on the wrong row.
                    activity.reorderbygroupid();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The list is refreshed even if sorting threw.
            activity.adapter.notifyDataSetChanged();

        }

    }

    /**
     * Hiding btnaddtogroup is the editing flag read by handleMessage, onItemClick and getView;
     * rows are sorted by line name for the checklist.
     */
    public void btnaddtogroup_click(View v) {
        loconfirm.setVisibility(View.VISIBLE);
        if (adlayout!=null)
            adlayout.setVisibility(View.GONE);
        v.setVisibility(View.GONE);
        btnorderby.setVisibility(View.GONE);
        hidenews();
        java.util.Collections.sort(arrcell, MsgHandler.linenamecomparator);
        reorderbygroupid();
        adapter.notifyDataSetChanged();
    }

    /**
     * Also called with a null view from dgfavcancel_click, so v is not used; it leaves editing
     * mode and clears every row's check.
     */
    public void btncancel_click(View v) {
        btnorderby.setVisibility(View.VISIBLE);
        loconfirm.setVisibility(View.GONE);
        if (adlayout!=null)
        adlayout.setVisibility(View.VISIBLE);

        btnaddtogroup.setVisibility(View.VISIBLE);
        for (listcell c:arrcell){
            c.ischecked=false;
        }
        if (settings.getBoolean("shownews", true)){
            shownews();
        }

    }
    /**
     * The dialog opens only when at least one row is checked; it gets the whole row list and the
     * stop name from the "st" extra.
     */
    public void btnsave_click(View v) {
        try {
            Boolean isanyrowchecked=false;
            for (listcell c:arrcell){
                if (c.ischecked) isanyrowchecked=true;
            }
            if (isanyrowchecked){
                favdialog dg=new favdialog(this,this, pvcbundle.getString("st"));
                dg.arrcell=arrcell;
                dg.show();



            }

        } catch (Exception e) {

            Log.wtf(clsname + "btnsave_click", e.getLocalizedMessage());
        }
    }
   /**
    * Tag 0 pairs with the "by line name" label and tag 1 with "by arrival order", so the label
    * names the order a click switches to.
    */
   public void setbtnorderby(String tag){
       if (tag.equals("0")) {
           btnorderby.setTag(0);
           btnorderby.setText("按路線名稱");
       }
       else{
           btnorderby.setTag(1);
           btnorderby.setText("按到站先後");
       }

   }
    /**
     * Index restarts at 0 whenever keyst changes from the previous row, so for keyst A, A, B, B
     * the indexes become 0, 1, 0, 1.
     */
    public void reorderbygroupid(){
        String lastkeyst="";
        Integer index=0;

        for (int i = 0; i < arrcell.size(); i++) {
            listcell c=arrcell.get(i);
            if (!c.nd.getString("keyst").equals(lastkeyst)){
                index=0;
            }
            c.index=index++;
            lastkeyst=c.nd.getString("keyst");
        }
    }
    /**
     * Flips the tag, saves it under the key onResume reads, then posts a message so the re-sort
     * runs in MsgHandler.
     */
    public void btnorderby_click(View v) {
        Button button = (Button) v;
        if (button.getTag().toString().equals("0"))
            {
                setbtnorderby("1");
            }
            else {
                setbtnorderby("0");
            }
        // Read after setbtnorderby, so the new tag is the one stored.
        this.settingseditor.putString("nearstoplistvc_btnorderby_tag", button.getTag().toString());
        this.settingseditor.commit();

        Message message = new Message();
        message.what = 0;
        message.obj = this;
        this.handler.sendMessage(message);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo info) {


        super.onCreateContextMenu(contextMenu, view, info);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (btnaddtogroup.getVisibility() == View.GONE) {//in editing

            CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
            if (cb != null) {
                docheck(cb,!cb.isChecked());
            }

        }
        else {//not in editing

            // The footer is not backed by a cell, so its position would fall past arrcell.
            if (view !=vfooter) {
                listcell cell = this.arrcell.get(position);


                this.app.currentcell = cell;//record it
                Bundle bundle = new Bundle();

               Integer selectedpos = cell.selectedpos;
                if (selectedpos == null)
                    bundle.putInt("selectedpos", -1);
                else

                    bundle.putInt("selectedpos", selectedpos);
                Intent newIntent = new Intent(this.getApplicationContext(), tablevc.class);
                Bundle dother = null;
                newIntent.putParcelableArrayListExtra("arrdata0", null);
                newIntent.putParcelableArrayListExtra("arrdata1", null);
                // A separate helper is opened per tap and closed after the lookup below.
                DataBaseHelper db = new DataBaseHelper(this);
                db.openDataBase();
                // quotes are doubled so the values stay SQL string literals
                String st = String.valueOf(cell.nd.getString("st")).replace("'", "''");
                String lineid = String.valueOf(cell.nd.getString("lineid")).replace("'", "''");
                String city = String.valueOf(cell.nd.getString("city")).replace("'", "''");
                if (cell.nd.getString("dirid").equals("0")) {
                    String sql = String.format("select '1' as dirid,'' as dir,city,lineid,linename,linefrom1 as linefrom,lineto1 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'", st, lineid, city);
                    ArrayList<Bundle> arrtemp = db.querybundle(sql);
                    if (arrtemp.size() > 0) {
                        dother = arrtemp.get(0);
                    }
                    newIntent.putExtra("nd0", cell.nd);
                    newIntent.putExtra("nd1", dother);
                    newIntent.putExtra("initsegdir", "0");

                } else {
                    String sql = String.format("select '0' as dirid,'' as dir,city,lineid,linename,linefrom0 as linefrom,lineto0 as lineto,'%s' as st from line where lineto>'' and lineid='%s' and city='%s'", st, lineid, city);
                    ArrayList<Bundle> arrtemp = db.querybundle(sql);
                    if (arrtemp.size() > 0) {
                        dother = arrtemp.get(0);
                    }
                    newIntent.putExtra("nd0", dother);
                    newIntent.putExtra("nd1", cell.nd);
                    newIntent.putExtra("initsegdir", "1");


                }
                db.close();
                newIntent.putExtra("isaddline", false);

                startActivity(newIntent);
            }
        }
    }




    @Override
    public void onResume() {
        // Cleared before super.onResume so messages arriving during resume are handled.
        isOnPausing=false;
        super.onResume();
        // Defaults to "0" (orderby order) when nothing was saved, and runs before reloadData
        // rebuilds the rows.
        setbtnorderby(this.settings.getString("nearstoplistvc_btnorderby_tag", "0"));
        reloadData();
        this.lblnavtitle.setText(this.pvcbundle.getString("st"));
    }

    @Override
    public void onPause() {
        // Cells are discarded by the next reloadData, so their timers are stopped here with
        // iscancel set.
        super.onPause();
        isOnPausing=true;
        for(int i=0;i<arrcell.size();i++){
            listcell cell=arrcell.get(i);
            cell.iscancel=true;
            cell.timer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.listbystgroupvc);
        settingdb=new SettingHelper(this);
        settingdb.openDataBase();
        loconfirm=(LinearLayout)this.findViewById(R.id.loconfirm);
        sw=(Switch)this.findViewById(R.id.sw);
        this.handler = new MsgHandler(this);
        this.btnaddtogroup=(Button)this.findViewById(R.id.btnaddtogroup);
        this.btnorderby = (Button) this.findViewById(R.id.btnorderby);
        // Initial tag so the button has a value before onResume applies the saved one.
        btnorderby.setTag(0);
        this.arrcell = new ArrayList<listcell>();
        this.tblview = (ListView) this.findViewById(R.id.tblview);
        this.tblview.setOnItemClickListener(this);

        registerForContextMenu(this.tblview);
        // The footer is added here, before reloadData sets the adapter in onResume.
        if (vfooter != null) {
            tblview.setFooterDividersEnabled(false);
            tblview.addFooterView(vfooter);
        }
        this.mizsql = new DataBaseHelper(this);
        this.mizsql.openDataBase();
        pvcbundle = this.getIntent().getExtras();
        // Initial switch state comes from the intent extra, not from the "initSwitchStatus"
        // preference written by sw_changed.
        sw.setChecked(pvcbundle.getBoolean("initSwitchStatus"));
        if (pvcbundle.getBoolean("isSwitchable")){
            sw.setVisibility(View.VISIBLE);

        }else{
            sw.setVisibility(View.GONE);
        }
        group0count=pvcbundle.getInt("group0count");


    }


    /**
     * Closes both database helpers opened in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.mizsql != null) {
            this.mizsql.close();
        }
        settingdb.close();
    }

    @Override
    public void dgfavcancel_click() {
        btncancel_click(null);
    }


    /**
     * Reads the activity's arrcell rather than its constructor argument, and each row's view is
     * the listcell itself, so convertView is never reused.
     */
    public class vcAdapter extends BaseAdapter {

        public listbystgroupvc pvc;
        public vcAdapter(ArrayList<listcell> arrcell) {
        }

        /**
         * Hides the footer when there are no rows; the count depends on the switch.
         */
        public int getCount() {
            if (arrcell.size() == 0) {
                vfooter.setVisibility(View.GONE);

                tblview.setFooterDividersEnabled(false);

            }
            if (sw.isChecked())
                return arrcell.size();
            else
                return group0count;
        }

        public Object getItem(int position) {
            return arrcell.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            listcell cell = arrcell.get(position);
            try {
                TextView txtlinename = (TextView) cell.findViewById(R.id.txtlinename);
                TextView txtgroup=(TextView)cell.findViewById(R.id.txtgroup);
                TextView txtstatus = (TextView) cell.findViewById(R.id.txtstatus);
                TextView txtstatus2 = (TextView) cell.findViewById(R.id.txtstatus2);
                CheckBox cb = (CheckBox) cell.findViewById(R.id.cb);
                FrameLayout lostatus = (FrameLayout) cell.findViewById(R.id.lostatus);

                if (txtgroup != null) {
                    // Only the first row of a group (index 0) shows the "經 keyst" header.
                    if (cell.index==0){
                        txtgroup.setVisibility(View.VISIBLE);
                    }else{
                        txtgroup.setVisibility(View.GONE);
                    }
                    txtgroup.setText(String.format("經 %s",cell.nd.getString("keyst")));
                    // Keeps the RGB of app.navbgint and forces alpha to 0xb2, e.g. 0xff336699
                    // becomes 0xb2336699.
                    txtgroup.setBackgroundColor(0xb2000000 | (app.navbgint & 0x00ffffff));
                    txtgroup.setTextColor(app.navfrontint);
                }
                if (cb != null) {
                    // The listener is attached before setChecked, so it may run now and write the
                    // cell's own value back.
                    cb.setTag(position);
                    cb.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
                    cb.setChecked(cell.ischecked);
                }
                // Editing mode swaps the status area for the checkbox and marks the cell as
                // editing.
                if (btnaddtogroup.getVisibility() == View.GONE) {
                    lostatus.setVisibility(View.GONE);
                    cb.setVisibility(View.VISIBLE);
                    cell.isediting = true;
                }
                else {
                    lostatus.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.GONE);
                    cell.isediting = false;
                }

                if (txtlinename != null) {
                    String lineTo=cell.nd.getString("lineto");
                    String label = String.format(Locale.getDefault(), "%s . 往%s", cell.nd.getString("linename"), lineTo);
                    txtlinename.setText(label);
                }
                if (txtstatus2 != null) {
                    txtstatus2.setText(cell.status2);

                    if (cell.status2.length() == 0) {
                        txtstatus2.setVisibility(View.GONE);
                    }else{
                        txtstatus2.setVisibility(View.VISIBLE);
                    }
                }

                if (txtstatus != null) {
                    // The status text is shortened and stored back into the cell, not only
                    // displayed.
                    cell.status=cell.status.replace("目前未發車","未發車");
                    cell.status=cell.status.replace("尚未發車","未發車");
                    cell.status=cell.status.replace("今日未營運","本日停駛");

                        txtstatus.setText(cell.status);
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) txtstatus.getLayoutParams();
                    // Size steps by the count from app.cjkcount: 5 or more gives 11, 4 gives 13, 3
                    // gives 17, and fewer gives 24.
                    if (app.cjkcount(cell.status)>=5) {
                        txtstatus.setTextSize(11);
                    } else if (app.cjkcount(cell.status)>=4) {
                        txtstatus.setTextSize(13);
                    } else if (app.cjkcount(cell.status)>=3) {
                        txtstatus.setTextSize(17);
                    } else {
                        txtstatus.setTextSize(24);

                    }


                        // A bottom margin of 14 leaves room when a second status line is shown.
                        if (cell.status2.length() == 0) {
                            mlp.setMargins(0, 0, 0, 0);
                        }
                        else{
                            mlp.setMargins(0, 0, 0, 14);
                        }
                        txtstatus.setLayoutParams(mlp);
                        txtstatus.requestLayout();
                        txtstatus.invalidate();




                    }
            }

             catch (Exception ex) {
                // Errors are only logged, and the cell is still returned as the row.
                Log.wtf("", ex.getLocalizedMessage());
            }
            return cell;

        }


    }


}
