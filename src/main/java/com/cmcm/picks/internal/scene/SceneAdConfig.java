package com.cmcm.picks.internal.scene;

import java.util.List;

/**
 * How SceneAdManager keeps and picks the scene's ads.
 */
public interface SceneAdConfig {
	boolean isCacheEnabled();

	boolean isFilterEnabled();

	/** Least time before the same ad shows again, in ms. */
	long getSameAdShowInterval();

	/** Ad show types never shown. */
	List<Integer> getFilterTypes();

	/** How long a loaded ad may be shown, in seconds. */
	long getCacheSeconds();
}
