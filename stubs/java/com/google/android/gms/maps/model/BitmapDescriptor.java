// Stand-in for the map renderer's com.google.android.gms.maps.model.BitmapDescriptor: the image
// of a marker. Nothing is drawn here; the bitmap is only kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
