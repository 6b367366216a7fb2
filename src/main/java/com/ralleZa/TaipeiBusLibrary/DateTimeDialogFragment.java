/*
 * Builds an alert dialog holding a date picker above a time picker, inside a scroll view so both
 * fit on short screens, with both pickers set to the current moment. The positive button turns the
 * two pickers into one Date. The listener comes from the constructor or, failing that, from the
 * hosting activity when it implements the interface. setIs24HourView only has an effect when
 * called before the dialog is created.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Lets the user pick a date and a time, starting from now. OK passes them to the listener's
 * datetimeset; cancel does nothing.
 */
public class DateTimeDialogFragment extends DialogFragment {

    private IDateTimeDialogFragment listener;
    /**
     * Read only in onCreateDialog; a fragment recreated by the system through the no-arg
     * constructor starts again at true, since this field is not saved.
     */
    private boolean is24HourView = true;

    public DateTimeDialogFragment() {
    }

    public DateTimeDialogFragment(IDateTimeDialogFragment listener) {
        this.listener = listener;
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // recreated by the system through the no-arg constructor: the activity is the listener
        if (listener == null && getActivity() instanceof IDateTimeDialogFragment) {
            listener = (IDateTimeDialogFragment) getActivity();
        }
        Calendar c = Calendar.getInstance();
        final DatePicker dp = new DatePicker(getActivity());
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        final TimePicker tp = new TimePicker(getActivity());
        tp.setIs24HourView(is24HourView);
        tp.setHour(c.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(c.get(Calendar.MINUTE));

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(dp);
        ll.addView(tp);
        ScrollView sv = new ScrollView(getActivity());
        sv.addView(ll);

        return new AlertDialog.Builder(getActivity())
                .setView(sv)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // clear() zeroes every field first, so seconds and milliseconds come out
                        // as 0; picking hour 7 and minute 5 gives 07:05:00.000 local time.
                        // DatePicker's month is zero-based like Calendar's, so it passes through
                        // unchanged.
                        Calendar d = Calendar.getInstance();
                        d.clear();
                        d.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getHour(), tp.getMinute());
                        // With neither a constructor listener nor an implementing activity, OK
                        // just closes the dialog.
                        if (listener != null) {
                            listener.datetimeset(d.getTime());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
