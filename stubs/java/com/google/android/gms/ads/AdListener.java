// Stand-in for the ad service's com.google.android.gms.ads.AdListener: callbacks of an ad's life.
// Every method does nothing by default; callers override the ones they want.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}
}
