// Stand-in for the map renderer's com.google.android.gms.maps.Projection: converts between screen
// pixels of the map view and LatLng. Simple linear rule around the camera target: one pixel is
// 360/(256*2^zoom) degrees of longitude, and that times cos(latitude) degrees of latitude
// (north up, east right).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	private double lngPerPixel() {
		return 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
	}

	private double latPerPixel() {
		return lngPerPixel() * Math.cos(Math.toRadians(camera.target.latitude));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(camera.target.latitude - (point.y - height / 2.0) * latPerPixel(),
				camera.target.longitude + (point.x - width / 2.0) * lngPerPixel());
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) / lngPerPixel()),
				(int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) / latPerPixel()));
	}
}
