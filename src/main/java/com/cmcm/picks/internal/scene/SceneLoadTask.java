package com.cmcm.picks.internal.scene;

/**
 * The end of a scene load that SceneAdManager started.
 */
public class SceneLoadTask {

	public interface Listener {
		void onLoaded();

		void onFailed(int errorCode);
	}
}
