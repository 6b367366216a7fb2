// Stand-in for the ad service's com.google.android.gms.ads.InterstitialAd (full-screen ad): with
// no ad service a load never succeeds, so the ad is never loaded and show() has nothing to show.
// The listener is told, on the main thread, that the load failed (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class InterstitialAd {
	static final int ERROR_CODE_NO_FILL = 3;

	private final Context context;
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (adUnitId == null) {
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
		}
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** No ad is ever delivered here. */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
		if (!isLoaded()) {
			Log.w("InterstitialAd", "The interstitial has not loaded.");
		}
	}
}
