// Stand-in for the ad service's com.google.android.gms.ads.AdRequest: the description of an ad
// to fetch. There is no ad service here, so a request never brings an ad.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
	}

	public static final class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder() {
		}

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}
}
