package com.cmcm.utils;

import android.util.Log;

import com.cmcm.picks.internal.loader.Ad;

import java.util.Map;

/**
 * Stand-in for the SDK's event reporting: its server is not part of this build, so each event is
 * written to the log under the tag "ReportFactory".
 */
public class ReportFactory {
	public static final String TAG = "ReportFactory";

	public static void report(String event, Ad ad, String posid, String extra) {
		report(event, ad, posid, extra, null);
	}

	public static void report(String event, Ad ad, String posid, String extra, Map<String, String> params) {
		Log.i(TAG, event + " posid=" + posid + (extra == null ? "" : " extra=" + extra)
				+ (params == null ? "" : " " + params));
	}
}
