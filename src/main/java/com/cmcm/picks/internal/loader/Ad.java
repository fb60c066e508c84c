package com.cmcm.picks.internal.loader;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One ad as the ad service sends it. It is available for cache_time seconds (an hour when the
 * service sends none) from the time it was loaded.
 */
public class Ad implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final long DEFAULT_CACHE_SECONDS = 3600L;

	private String posid;
	private String pkg;
	private String title;
	private String desc;
	private String picUrl;
	private String clickUrl;
	private int appShowType;
	private long cacheSeconds;
	private long createTime;

	public static Ad fromJson(JSONObject json, String posid) {
		Ad ad = new Ad();
		ad.posid = posid;
		ad.pkg = json.optString("pkg");
		ad.title = json.optString("title");
		ad.desc = json.optString("desc");
		ad.picUrl = json.optString("pic_url");
		ad.clickUrl = json.optString("click_url");
		ad.appShowType = json.optInt("app_show_type");
		ad.cacheSeconds = json.optLong("cache_time", DEFAULT_CACHE_SECONDS);
		ad.createTime = System.currentTimeMillis();
		return ad;
	}

	public boolean isAvailAble() {
		return System.currentTimeMillis() < createTime + cacheSeconds * 1000L;
	}

	public String getPosid() {
		return posid;
	}

	public String getPkg() {
		return pkg;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public int getAppShowType() {
		return appShowType;
	}

	/** When the ad was loaded, in ms. */
	public long getCreateTime() {
		return createTime;
	}
}
