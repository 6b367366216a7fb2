// Stand-in for the map renderer's com.google.android.gms.maps.SupportMapFragment: a support
// Fragment whose view is a plain, empty View (no map is drawn) and which hands out its GoogleMap.
// Taps on the view go to the map (GoogleMap.onTap).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP && map != null) {
					map.onTap(event.getX(), event.getY());
				}
				return true;
			}
		});
		return view;
	}

	/** Calls back on the main thread with this fragment's map, made on first use. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
