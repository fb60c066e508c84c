/*
 * load builds the request URL from CMAdManager's service address, the posid, the ad type, the
 * count and the Android id. HttpHelper.get then runs it on a network thread, and the JSON answer
 * is parsed into Ad objects there. deliver posts the LoadResult to UiThread, which calls
 * onAdLoaded for code 0 and onFailed otherwise. The setters must be called before load, because
 * the URL is built at call time.
 */
package com.cmcm.picks.internal;

import android.net.Uri;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.picks.internal.loader.Ad;
import com.cmcm.utils.Commons;
import com.cmcm.utils.HttpHelper;
import com.cmcm.utils.UiThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the ad service for ads of one posid. The service answers JSON: {"code": 0, "ads": [...]}, or
 * a non-zero code of its own. The listener is called on the main thread.
 */
public class PicksLoader {
	public interface Listener {
		void onAdLoaded(LoadResult result);

		void onFailed(LoadResult result);
	}

	private final String posid;
	private int adType;
	/**
	 * Without setRequestCount, each request asks for 10 ads.
	 */
	private int requestCount = 10;
	private Listener listener;

	public PicksLoader(String posid) {
		this.posid = posid;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void load() {
		String service = CMAdManager.getAdServiceUrl();
		// If init has not run, url stays null; new URL(null) then throws MalformedURLException, so
		// the listener gets code 10002.
		String url = null;
		if (service != null) {
			url = service + (service.contains("?") ? "&" : "?") + "posid=" + Uri.encode(posid)
					+ "&adtype=" + adType + "&count=" + requestCount
					+ "&aid=" + Uri.encode(String.valueOf(Commons.getAndroidId()));
		}
		HttpHelper.get(url, new HttpHelper.ResponseCallback() {
			@Override
			public void onResponse(int code, HashMap<String, String> headers, InputStream content,
					String contentType, int contentLength) {
				String body = HttpHelper.readString(content, contentType);
				List<Ad> ads = new ArrayList<Ad>();
				try {
					JSONObject json = new JSONObject(body == null ? "" : body);
					// A missing "code" counts as success.
					int serviceCode = json.optInt("code", 0);
					if (serviceCode != 0) {
						failed(serviceCode);
						return;
					}
					JSONArray array = json.optJSONArray("ads");
					// A missing "ads" array gives a successful load with no ads.
					for (int i = 0; array != null && i < array.length(); i++) {
						// A non-object entry throws JSONException, which fails the whole load, not
						// just that entry.
						ads.add(Ad.fromJson(array.getJSONObject(i), posid));
					}
				} catch (JSONException e) {
					// An empty body, or a null one from a failed read, throws JSONException here
					// and gives code 10001.
					failed(InternalAdError.EXCEPTION_ERROR.getErrorCode());
					return;
				}
				deliver(new LoadResult(ads, 0));
			}

			@Override
			public void onError(int code, InternalAdError error) {
				failed(error.getErrorCode());
			}
		});
	}

	private void failed(int errorCode) {
		deliver(new LoadResult(null, errorCode));
	}

	private void deliver(final LoadResult result) {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when this Runnable runs on the main thread, so a listener
				// cleared before then drops the result.
				if (listener == null) {
					return;
				}
				if (result.getErrorCode() == 0) {
					listener.onAdLoaded(result);
				} else {
					listener.onFailed(result);
				}
			}
		});
	}
}
