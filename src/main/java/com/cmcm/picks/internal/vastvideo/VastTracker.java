/*
 * Lists the VAST tracking events, each with its name as written in VAST. fromName maps a name back
 * to its constant.
 */
package com.cmcm.picks.internal.vastvideo;

/**
 * The VAST events whose tracking URLs a VastModel keeps.
 */
public class VastTracker {

	public enum TrackingEvent {
		CREATIVE_VIEW("creativeView"),
		START("start"),
		FIRST_QUARTILE("firstQuartile"),
		MIDPOINT("midpoint"),
		THIRD_QUARTILE("thirdQuartile"),
		COMPLETE("complete"),
		MUTE("mute"),
		UNMUTE("unmute"),
		PAUSE("pause"),
		RESUME("resume"),
		REWIND("rewind"),
		SKIP("skip"),
		PROGRESS("progress"),
		FULLSCREEN("fullscreen"),
		EXIT_FULLSCREEN("exitFullscreen"),
		EXPAND("expand"),
		COLLAPSE("collapse"),
		CLOSE("close"),
		CLOSE_LINEAR("closeLinear"),
		IMPRESSION("Impression"),
		ERROR("Error"),
		CLICK_TRACKING("ClickTracking"),
		COMPANION_CLICK_TRACKING("CompanionClickTracking"),
		UNKNOWN("");

		private final String name;

		TrackingEvent(String name) {
			this.name = name;
		}

		/** UNKNOWN for null or a name VAST does not define. */
		public static TrackingEvent fromName(String name) {
			// The match is linear and case-sensitive: "start" gives START but "Start" gives
			// UNKNOWN, and only a capitalized "Impression" matches IMPRESSION. UNKNOWN itself is
			// skipped, so an empty name still ends at the fallback.
			for (TrackingEvent event : values()) {
				if (event != UNKNOWN && event.name.equals(name)) {
					return event;
				}
			}
			return UNKNOWN;
		}
	}
}
