/*
 * A LinearLayout row that inflates the rootnewscell layout into itself and exposes its lbltitle
 * and lbltime text views for callers to fill. The nd and href fields are public and are not set in
 * this class.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class rootnewscell extends LinearLayout {
	public Bundle nd;
	private ApplicationBanner app;
	public TextView lbltitle;
	public TextView lbltime;
	public String href;

	public rootnewscell(Context context, AttributeSet attrs) {
		super(context, attrs);
		app = (ApplicationBanner) context.getApplicationContext();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, inflate attaches the layout's views to this cell and returns the
		// cell itself, so the lookups below search its children.
		View v = layoutInflater.inflate(R.layout.rootnewscell, this);
		try {
			lbltitle = (TextView) v.findViewById(R.id.lbltitle);
			lbltime = (TextView) v.findViewById(R.id.lbltime);
		} catch (Exception e) {
			Log.i("rootnewscell", e.getLocalizedMessage());
		}
	}

}
