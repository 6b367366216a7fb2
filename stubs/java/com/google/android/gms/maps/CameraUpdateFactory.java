// Stand-in for the map renderer's com.google.android.gms.maps.CameraUpdateFactory: makes camera
// moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt);
	}

	/** Moves to {@code latLng} at {@code zoom}, keeping the tilt. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, Float.NaN);
	}
}
