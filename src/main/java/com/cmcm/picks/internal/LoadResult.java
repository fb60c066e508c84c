/*
 * Pairs a load's ads with its error code. A null list becomes an empty one, so getAds never
 * returns null, even for a failed load.
 */
package com.cmcm.picks.internal;

import com.cmcm.picks.internal.loader.Ad;

import java.util.ArrayList;
import java.util.List;

public class LoadResult {
	private final List<Ad> ads;
	private final int errorCode;

	public LoadResult(List<Ad> ads, int errorCode) {
		this.ads = ads == null ? new ArrayList<Ad>() : ads;
		this.errorCode = errorCode;
	}

	public List<Ad> getAds() {
		return ads;
	}

	/** 0 when the load succeeded. */
	public int getErrorCode() {
		return errorCode;
	}
}
