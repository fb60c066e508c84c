package com.cmcm.picks;

import com.cmcm.picks.internal.loader.Ad;

import java.io.Serializable;

/**
 * The scene ad handed to the app; it travels in the jump activity's intent.
 */
public class NotiAd implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Ad rawAd;

	public NotiAd(Ad rawAd) {
		this.rawAd = rawAd;
	}

	public Ad getRawAd() {
		return rawAd;
	}
}
