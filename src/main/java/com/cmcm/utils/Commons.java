/*
 * Small device helpers: the Android id, read through CMAdManager's context, and whether a package
 * is installed.
 */
package com.cmcm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cmcm.adsdk.CMAdManager;

public class Commons {

	public static String getAndroidId() {
		Context context = CMAdManager.getContext();
		// Before CMAdManager.init no context is set, so the id is null.
		if (context == null) {
			return null;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isHasPackage(Context context, String pkg) {
		try {
			// A missing package throws NameNotFoundException, which is read as not installed.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
