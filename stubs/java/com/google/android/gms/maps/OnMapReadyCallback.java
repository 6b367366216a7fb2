// Stand-in for the map renderer's com.google.android.gms.maps.OnMapReadyCallback: told when the
// map of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
