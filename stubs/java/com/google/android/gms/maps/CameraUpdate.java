// Stand-in for the map renderer's com.google.android.gms.maps.CameraUpdate: a camera move, made
// by CameraUpdateFactory and applied by GoogleMap.animateCamera. A null target or a NaN zoom/tilt
// keeps the current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final float tilt;

	CameraUpdate(LatLng target, float zoom, float tilt) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom,
				Float.isNaN(tilt) ? current.tilt : tilt);
	}
}
