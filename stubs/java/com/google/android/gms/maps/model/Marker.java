// Stand-in for the map renderer's com.google.android.gms.maps.model.Marker: a pin on the map.
// It lives in its map's marker list until remove(); at most one marker of a map shows its info
// window at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	/** Adds the new marker to the map's list {@code markers}. */
	public Marker(MarkerOptions options, List<Marker> markers) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		this.markers = markers;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		markers.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		for (Marker m : markers) {
			m.infoWindowShown = false;
		}
		infoWindowShown = markers.contains(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		markers.remove(this);
	}
}
