package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner with one more listener that is told of every pick, also when the item picked is the
 * one already selected (where the normal OnItemSelectedListener stays silent).
 */
public class MySpinner extends Spinner {

    private AdapterView.OnItemSelectedListener listener;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
        // a changed selection reaches it through the normal listener
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        // an unchanged position is a no-op for Spinner, so only the extra listener hears of it
        if (position == getSelectedItemPosition()) {
            notifyunchanged(position);
        } else {
            super.setSelection(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        if (position == getSelectedItemPosition()) {
            notifyunchanged(position);
        } else {
            super.setSelection(position, animate);
        }
    }

    private void notifyunchanged(int position) {
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
