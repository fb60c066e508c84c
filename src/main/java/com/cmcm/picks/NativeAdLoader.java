/*
 * Hands out native ads for one placement one at a time from a locally held batch. When the batch
 * is used up, it fetches a new one through a PicksLoader that is built on first use. After the
 * first request, loadAd serves ads from the batch, and the loader callbacks refill it. Every
 * result reaches the listener through a main-thread post. An empty batch or error 113 stamps a
 * failure time; while hasAds is false, that stamp blocks refetching for an hour.
 */
package com.cmcm.picks;

import com.cmcm.picks.internal.LoadResult;
import com.cmcm.picks.internal.PicksLoader;
import com.cmcm.picks.internal.loader.Ad;
import com.cmcm.picks.internal.loader.LoaderPrefs;
import com.cmcm.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeAdLoader {
	public interface AdListener {
		void onAdLoaded(OrionNativeAd ad);

		void onFailed(int errorCode);
	}
	
	private String placementId;
	/**
	 * Cleared by an empty batch or error 113 and set by any other error; when true, an exhausted
	 * batch is refetched at once without the hourly check.
	 */
	boolean hasAds;
	private AdListener listener;
	private PicksLoader loader;
	private boolean loading;
	private List<Ad> adList;
	private int adIndex = 0;
	private Object listLock = new Object();
	private boolean requested = false;
	/**
	 * Read only when the loader is first built, so a later setRequestCount call does not reach an
	 * existing loader.
	 */
	private int requestCount = 10;
	
	public NativeAdLoader(String placementId) {
		this.placementId = placementId;
	}
	
	public void setListener(AdListener l) {
		this.listener = l;
	}

	
	public void loadAd() {
		// A fetch is in flight and its callback will answer, so this call is dropped without
		// notifying.
		if (loading) {
			return;
		}
		if (requested) {
			Ad ad = pollAd();
			if(ad != null) {
				notifyAdLoaded(ad);
			} else {
				if (hasAds || isRetryAllowed()) {
					getLoader().load();
				    loading = true;
				} else {
					notifyFailed(119);
				}
			}
		} else {
			getLoader().load();
			loading = true;
		}
		requested = true;
	}

	private PicksLoader getLoader() {
		if (loader == null) {
			loader = new PicksLoader(placementId);
			loader.setAdType(2);
			loader.setRequestCount(requestCount);
			loader.setListener(new PicksLoader.Listener() {

				@Override
				public void onAdLoaded(LoadResult response) {
					adList = new ArrayList<Ad>(response.getAds());
					hasAds = adList.size() > 0;
					if(!hasAds) {
						recordFailTime();
					}
					Ad loadedAd = pollAd();
					if(loadedAd != null) {
						notifyAdLoaded(loadedAd);
					} else {
						notifyFailed(114);
					}
					loading = false;
				}

				@Override
				public void onFailed(LoadResult response) {
					if(response.getErrorCode() == 113) {
						hasAds = false;
						recordFailTime();
					} else {
						// Any other error keeps hasAds true, so the next loadAd retries
						// immediately.
						hasAds = true;
					}
					loading = false;
					notifyFailed(response.getErrorCode());
				}
				
			});
		}
		return loader;
	}
	
	private void notifyAdLoaded(final Ad rawAd) {
		ThreadUtil.postOnMainThread(new Runnable(){

			@Override
			public void run() {
				// The listener is read when the post runs, so a result that arrives while no
				// listener is set is dropped.
				if (listener != null) {
					OrionNativeAd ad = new OrionNativeAd(placementId);
					ad.setRawAd(rawAd);
					listener.onAdLoaded(ad);
				}
			}
		});
	}
	
	private void notifyFailed(final int errorCode) {
		ThreadUtil.postOnMainThread(new Runnable(){

			@Override
			public void run() {
				if (listener != null) {
					listener.onFailed(errorCode);
				}
			}
		});
	}
	
	private Ad pollAd() {
		synchronized (listLock) {
			// Expired entries are purged before the head is taken, so a null result means nothing
			// usable remains.
			removeUnavailable(adList);
			if (adList != null && adList.size() > 0) {
				return adList.remove(0);
			}
		}
		return null;
	}
	
	private void removeUnavailable(List<Ad> adList) {
		if (adList != null && adList.size() > 0) {
			for(Iterator<Ad> iter = adList.iterator(); iter.hasNext();) {
				Ad ad = iter.next();
				if(!ad.isAvailAble()) {
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * The key carries no placement id.
	 */
	private static final String KEY_LAST_FAILED_TIME = "last_failed_time";
	private static final long FAILED_INTERVAL = 3600000L;

	private void recordFailTime() {
		LoaderPrefs.putLong(KEY_LAST_FAILED_TIME, System.currentTimeMillis());
	}

	private boolean isRetryAllowed() {
		long lastFailedTime = LoaderPrefs.getLong(KEY_LAST_FAILED_TIME, 0L);
		// A missing stamp reads as 0, which always passes; a failure stamped at time T blocks
		// retries until T plus 3,600,000 ms.
		return (System.currentTimeMillis() - lastFailedTime) > FAILED_INTERVAL;
	}
	
	public void setRequestCount(int count) {
		// Values outside 5..29 are ignored silently.
		if (count >= 5 && count < 30) {
			requestCount = count;
		}
	}
}
