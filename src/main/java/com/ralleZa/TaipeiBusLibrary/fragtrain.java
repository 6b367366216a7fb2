/*
 * A train list page. newInstance stores the page index, a station Bundle and a database path.
 * onActivityCreated hands the fragment to pvc.fragready to fill the list. Each change of scroll
 * state reports the first visible row through pvc.fragscroll. Tapping a row opens trainttvc with
 * that row's Bundle, the current station id from nd, and dbpath. Only index is written to the
 * saved state; nd and dbpath are not.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class fragtrain extends Fragment implements AdapterView.OnItemClickListener {
    trainvc pvc;
    public int index;
    public ListView tblview;
    /**
     * The "stid" string in d becomes the currentstid extra when a row is tapped; if the key is
     * absent, that extra is null.
     */
    static fragtrain newInstance(int num, Bundle d, String dbpath) {
        fragtrain f = new fragtrain();
        f.index = num;
        f.nd = d;
        f.dbpath = dbpath;
        return f;
    }
    Bundle nd;
    ApplicationBanner app;
    String dbpath;
    @Override
    public void onPause() {
        super.onPause();
    }
    public void onDestory() {
        super.onDestroy();
    }
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so pvc can fill tblview; nd is passed on as it was given
        // to newInstance.
        pvc.fragready(this,index,nd);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index",index);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restore the saved page index.
            if(savedInstanceState.containsKey("index"))
            {
                index = savedInstanceState.getInt("index");
            }
        }

        View v=inflater.inflate(R.layout.fragtable, container, false);
        tblview=(ListView)v.findViewById(R.id.tblview);
        tblview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        tblview.setOnItemClickListener(this);
        registerForContextMenu(tblview);
        tblview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires on each scroll state change, including when scrolling stops, and reports
                // the first visible row at that moment.
                int indexnum = view.getFirstVisiblePosition();
                pvc.fragscroll(fragtrain.this,indexnum);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter set by pvc must hold Bundle items; any other item type fails the cast,
            // and the catch below drops the click.
            Bundle d =(Bundle) parent.getAdapter().getItem(position);
            Intent newIntent = new Intent(pvc.getApplicationContext(), trainttvc.class);
            newIntent.putExtra("nd",d);
            newIntent.putExtra("currentstid",nd.getString("stid"));
            newIntent.putExtra("dbpath", dbpath);
            startActivity(newIntent);
        }
        catch(Exception ex)
        {

        }
    }
}
