package com.cmcm.picks.internal.scene;

import android.content.Context;

import com.cmcm.picks.NotiAd;
import com.cmcm.picks.internal.LoadResult;
import com.cmcm.picks.internal.PicksLoader;
import com.cmcm.picks.internal.loader.Ad;
import com.cmcm.picks.internal.loader.LoaderPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads a scene's ads from the ad service (the scene id is the posid) and keeps them to show.
 */
public class SceneAdManager {
	private final String sceneId;
	private final SceneAdConfig config;
	private final SceneLoadTask.Listener listener;
	private final List<Ad> cache = new ArrayList<Ad>();
	private boolean loading = false;

	public SceneAdManager(Context context, String sceneId, SceneAdConfig config,
			SceneLoadTask.Listener listener, long loadInterval) {
		this.sceneId = sceneId;
		this.config = config;
		this.listener = listener;
		LoaderPrefs.setLoadInterval(sceneId, loadInterval);
	}

	/** Ends the load in flight, so that loadAd may start another. */
	public synchronized void resetState() {
		loading = false;
	}

	/** Drops the ads loaded longer ago than the cache time. */
	public synchronized void refreshCache() {
		long now = System.currentTimeMillis();
		for (Iterator<Ad> iter = cache.iterator(); iter.hasNext();) {
			if (now - iter.next().getCreateTime() > config.getCacheSeconds() * 1000L) {
				iter.remove();
			}
		}
	}

	/**
	 * The first cached ad that passes the filters (show type, same-ad interval), or null. The show
	 * is recorded.
	 */
	public synchronized NotiAd getAd(int triggerType, Map<String, String> env) {
		if (!config.isCacheEnabled()) {
			return null;
		}
		refreshCache();
		long now = System.currentTimeMillis();
		for (Ad ad : cache) {
			if (config.isFilterEnabled()) {
				if (config.getFilterTypes().contains(ad.getAppShowType())) {
					continue;
				}
				long lastShow = ScenePrefs.getAdShowTime(sceneId, ad.getPkg());
				if (lastShow != 0 && now - lastShow < config.getSameAdShowInterval()) {
					continue;
				}
			}
			ScenePrefs.recordShow(sceneId, ad.getPkg(), now);
			return new NotiAd(ad);
		}
		return null;
	}

	/**
	 * Starts a load unless one runs already, or, without force, the stored load delay since the
	 * last load has not passed (then false).
	 */
	public synchronized boolean loadAd(int triggerType, boolean force) {
		if (loading) {
			return true;
		}
		long now = System.currentTimeMillis();
		long lastLoad = ScenePrefs.getLastLoadTime(sceneId);
		if (!force && lastLoad != 0 && now - lastLoad < ScenePrefs.getLoadDelay(sceneId)) {
			return false;
		}
		loading = true;
		ScenePrefs.setLastLoadTime(sceneId, now);
		PicksLoader loader = new PicksLoader(sceneId);
		loader.setListener(new PicksLoader.Listener() {
			@Override
			public void onAdLoaded(LoadResult result) {
				synchronized (SceneAdManager.this) {
					cache.clear();
					cache.addAll(result.getAds());
				}
				ScenePrefs.setPicksDbCacheTime(sceneId, System.currentTimeMillis());
				ScenePrefs.setLastRequestAdCount(sceneId, result.getAds().size());
				listener.onLoaded();
			}

			@Override
			public void onFailed(LoadResult result) {
				resetState();
				listener.onFailed(result.getErrorCode());
			}
		});
		loader.load();
		return true;
	}
}
