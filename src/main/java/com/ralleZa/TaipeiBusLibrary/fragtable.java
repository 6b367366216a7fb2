/*
 * A list page fragment driven by a tablevc. It inflates a single-choice ListView, sends item
 * clicks to pvc, and once the activity exists calls pvc.fragready with its page index so pvc can
 * fill the list. The index survives recreation through the saved state bundle.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class fragtable extends Fragment {
    tablevc pvc;
    public int index;
    public ListView tblview;
    /**
     * Only index is set here; pvc is left for the caller to assign.
     */
    static fragtable newInstance(int index) {
        fragtable f = new fragtable();
        f.index = index;
        return f;
    }
    ApplicationBanner app;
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
        reloaddata();
    }

    public void reloaddata(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        try {
            // onActivityCreated runs after onCreateView, so tblview already exists when pvc
            // receives the fragment.
            pvc.fragready(this, index);
        }
        catch (Exception ex){}
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index",index);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // After recreation the fields set in newInstance are gone, so the saved index takes their
        // place.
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
        // pvc serves as the item click listener, so tablevc must implement
        // AdapterView.OnItemClickListener.
        tblview.setOnItemClickListener(pvc);
        registerForContextMenu(tblview);
        return v;
    }

}
