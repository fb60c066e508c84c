/*
 * Holds one VAST ad as it is parsed: the wrapper data, the creative's text and links, tracking
 * URLs keyed by event, media files and companion ads. getMediaUrl chooses the file to play by
 * comparing the media files' widths with the screen width. CompanionAd and MediaFile are inner,
 * non-static classes, so each one is created through a VastModel instance, as in model.new
 * MediaFile().
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad. The in* flags tell VastParser which section it is reading.
 */
public class VastModel {
	private String vastData;
	private boolean wrapper;
	private int wrapperLevel;
	private String adTagUri;
	private String adId;
	private String title;
	private String description;
	private String buttonText;
	private String iconUrl;
	private String clickThroughUrl;
	/**
	 * This map is created once and never replaced. The getter hands out the live map, so tracking
	 * URLs are added to it in place.
	 */
	private final Map<VastTracker.TrackingEvent, List<String>> trackingEvents = new HashMap<VastTracker.TrackingEvent, List<String>>();
	/**
	 * Null until setMediaFiles is called; getMediaUrl treats null and empty alike.
	 */
	private List<MediaFile> mediaFiles;
	private List<CompanionAd> companionAds;
	private boolean inLinear;
	private boolean inCompanionAds;
	private boolean inNonLinearAds;
	private boolean inIcon;

	/**
	 * The URL of the media file whose width is nearest the screen's, the first on a tie; null
	 * without media files.
	 */
	public String getMediaUrl(Context context) {
		if (mediaFiles == null || mediaFiles.isEmpty()) {
			return null;
		}
		// Without a context the target width is 0, so the narrowest file wins.
		int screenWidth = context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
		MediaFile best = null;
		for (MediaFile file : mediaFiles) {
			// The strict less-than keeps the earlier file on a tie. With a 1080 screen and widths
			// 640, 1280 and 1920, the distances are 440, 200 and 840, so the 1280 file is chosen.
			// With widths 880 and 1280, both are 200 away and 880 wins.
			if (best == null || Math.abs(file.width - screenWidth) < Math.abs(best.width - screenWidth)) {
				best = file;
			}
		}
		// best is always set on the first pass, because the list is known not to be empty here.
		return best.url;
	}

	public void setVastData(String vastData) {
		this.vastData = vastData;
	}

	public boolean isWrapper() {
		return wrapper;
	}

	public void setWrapper(boolean wrapper) {
		this.wrapper = wrapper;
	}

	public int getWrapperLevel() {
		return wrapperLevel;
	}

	public void setWrapperLevel(int wrapperLevel) {
		this.wrapperLevel = wrapperLevel;
	}

	public String getAdTagUri() {
		return adTagUri;
	}

	public void setAdTagUri(String adTagUri) {
		this.adTagUri = adTagUri;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public void setClickThroughUrl(String clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public Map<VastTracker.TrackingEvent, List<String>> getTrackingEvents() {
		return trackingEvents;
	}

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}

	public void setMediaFiles(List<MediaFile> mediaFiles) {
		this.mediaFiles = mediaFiles;
	}

	public List<CompanionAd> getCompanionAds() {
		return companionAds;
	}

	public void setCompanionAds(List<CompanionAd> companionAds) {
		this.companionAds = companionAds;
	}

	public boolean isInLinear() {
		return inLinear;
	}

	public void setInLinear(boolean inLinear) {
		this.inLinear = inLinear;
	}

	public boolean isInCompanionAds() {
		return inCompanionAds;
	}

	public void setInCompanionAds(boolean inCompanionAds) {
		this.inCompanionAds = inCompanionAds;
	}

	public boolean isInNonLinearAds() {
		return inNonLinearAds;
	}

	public void setInNonLinearAds(boolean inNonLinearAds) {
		this.inNonLinearAds = inNonLinearAds;
	}

	public boolean isInIcon() {
		return inIcon;
	}

	public void setInIcon(boolean inIcon) {
		this.inIcon = inIcon;
	}

	public class CompanionAd {
		private int width;
		private int height;
		/**
		 * Null until setStaticResources is called.
		 */
		private List<String> staticResources;
		/**
		 * The companion's own tracking map, separate from the ad's; it is also filled in place
		 * through its getter.
		 */
		private final Map<VastTracker.TrackingEvent, List<String>> trackingEvents = new HashMap<VastTracker.TrackingEvent, List<String>>();

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public List<String> getStaticResources() {
			return staticResources;
		}

		public void setStaticResources(List<String> staticResources) {
			this.staticResources = staticResources;
		}

		public Map<VastTracker.TrackingEvent, List<String>> getTrackingEvents() {
			return trackingEvents;
		}
	}

	/**
	 * This class has only setters. getMediaUrl reads width and url directly, since an enclosing
	 * class may reach the private fields of its inner class.
	 */
	public class MediaFile {
		private String id;
		private String delivery;
		private String format;
		private String url;
		private int bitrate;
		private int width;
		private int height;
		private boolean scalable;
		private boolean maintainAspectRatio;

		public void setUrl(String url) {
			this.url = url;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setDelivery(String delivery) {
			this.delivery = delivery;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public void setScalable(boolean scalable) {
			this.scalable = scalable;
		}

		public void setMaintainAspectRatio(boolean maintainAspectRatio) {
			this.maintainAspectRatio = maintainAspectRatio;
		}
	}
}
