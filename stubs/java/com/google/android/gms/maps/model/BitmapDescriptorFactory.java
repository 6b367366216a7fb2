// Stand-in for the map renderer's com.google.android.gms.maps.model.BitmapDescriptorFactory:
// makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		if (image == null) {
			throw new NullPointerException("image must not be null");
		}
		return new BitmapDescriptor(image);
	}
}
