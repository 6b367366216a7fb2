// Stand-in for the ad service's com.google.android.gms.ads.AdView (banner ad): an empty 0x0 view.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context);
	}
}
