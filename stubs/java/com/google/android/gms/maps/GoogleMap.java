// Stand-in for the map renderer's com.google.android.gms.maps.GoogleMap, without drawing. It keeps
// the real state: the markers, the camera (target, zoom, tilt) and the listeners. A camera move
// takes effect at once and tells the camera-change listener on the main thread, as a finished
// animation would. A tap on the map view hits the nearest marker within 48 px (see onTap).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	static final int DEFAULT_WIDTH = 1080;
	static final int DEFAULT_HEIGHT = 1920;
	static final int TAP_RADIUS = 48;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0);
	private boolean cameraChangePending;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Needs a location permission granted to the app, like the real map; no location dot is drawn. */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = fragment.getContext();
		if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		if (!cameraChangePending) {
			cameraChangePending = true;
			handler.post(new Runnable() {
				public void run() {
					cameraChangePending = false;
					if (cameraChangeListener != null) {
						cameraChangeListener.onCameraChange(camera);
					}
				}
			});
		}
	}

	/** Screen mapping for the current camera and the map view's size (1080x1920 if it has none). */
	public Projection getProjection() {
		View view = fragment.getView();
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
		return new Projection(camera, width, height);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, markers);
	}

	/**
	 * A tap at (x, y) on the map view. On a marker whose info window is open it is a click on that
	 * window; on another marker it goes to the marker-click listener, and unless that consumes it
	 * the marker's info window opens. Anywhere else it closes the open info window.
	 */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		Marker hit = null;
		double best = TAP_RADIUS;
		for (Marker m : markers) {
			Point p = projection.toScreenLocation(m.getPosition());
			double d = Math.hypot(p.x - x, p.y - y);
			if (d <= best) {
				best = d;
				hit = m;
			}
		}
		if (hit == null) {
			for (Marker m : markers) {
				m.hideInfoWindow();
			}
		} else if (hit.isInfoWindowShown()) {
			if (infoWindowClickListener != null) {
				infoWindowClickListener.onInfoWindowClick(hit);
			}
		} else if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
			hit.showInfoWindow();
		}
	}
}
