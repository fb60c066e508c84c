package com.cmcm.picks;

import com.cmcm.picks.internal.loader.Ad;

/**
 * The native ad handed to the app.
 */
public class OrionNativeAd {
	private final String placementId;
	private Ad rawAd;

	public OrionNativeAd(String placementId) {
		this.placementId = placementId;
	}

	public void setRawAd(Ad rawAd) {
		this.rawAd = rawAd;
	}

	public Ad getRawAd() {
		return rawAd;
	}
}
