// Stand-in for the ad service's com.google.android.gms.ads.BaseAdView, the common part of the
// ad views: a ViewGroup that takes 0x0 pixels and shows nothing, since no ad is ever loaded here.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;
	private AdRequest request;

	BaseAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/** Remembers the request; nothing is fetched, so the view stays empty. */
	public void loadAd(AdRequest request) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		this.request = request;
	}

	/** Drops the pending request. */
	public void destroy() {
		request = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
