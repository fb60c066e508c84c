package com.cmcm.picks.internal.scene;

import android.content.Context;
import android.content.Intent;

import com.cmcm.picks.NotiAd;

public class NotiIntentBuilder {
	public static final String EXTRA_NOTI_AD = "noti_ad";
	public static final String EXTRA_TRIGGER_TYPE = "trigger_type";

	/**
	 * The content intent of a scene ad: it opens the jump activity with the ad.
	 */
	public static Intent build(Context context, NotiAd ad, Class<?> jumpActivity, int triggerType) {
		Intent intent = new Intent(context, jumpActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_NOTI_AD, ad);
		intent.putExtra(EXTRA_TRIGGER_TYPE, triggerType);
		return intent;
	}
}
