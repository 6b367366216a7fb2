// Stand-in for the ad service's com.google.android.gms.ads.NativeExpressAdView (ad shown inside
// a list): an empty 0x0 view.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
	public NativeExpressAdView(Context context) {
		super(context);
	}
}
