package com.cmcm.picks;

/**
 * Holds the scene ads' configuration.
 */
public class NotiAdManager {

	/**
	 * The rules RcmdAdLoader checks before it shows a scene ad. Each value can be set by the
	 * caller; the defaults allow both triggers, up to 3 shows a day.
	 */
	public static class NotiConfig {
		private boolean allowRcmdScreenOn = true;
		private boolean allowRcmdAppExit = true;
		private int sameAdShowTimeIntervalH = 24;
		private boolean useDyLoadAdTime = true;
		private Class<?> clsNotiJumpActivity;
		private int maxShowCountOfOneDay = 3;
		private int minShowDaysInterval = 0;
		private int userProbability = 10000;

		public boolean isCurrentAllowRcmdScreenOn() {
			return allowRcmdScreenOn;
		}

		public void setCurrentAllowRcmdScreenOn(boolean allow) {
			allowRcmdScreenOn = allow;
		}

		public boolean isCurrentAllowRcmdAppExit() {
			return allowRcmdAppExit;
		}

		public void setCurrentAllowRcmdAppExit(boolean allow) {
			allowRcmdAppExit = allow;
		}

		/** Hours before the same ad may show again. */
		public int getSameAdShowTimeIntervalH() {
			return sameAdShowTimeIntervalH;
		}

		public void setSameAdShowTimeIntervalH(int hours) {
			sameAdShowTimeIntervalH = hours;
		}

		/** Whether a failed load shortens the wait before the next one. */
		public boolean isUseDyLoadAdTime() {
			return useDyLoadAdTime;
		}

		public void setUseDyLoadAdTime(boolean use) {
			useDyLoadAdTime = use;
		}

		/** The activity the scene ad's content intent opens. */
		public Class<?> getclsNotiJumpActivity() {
			return clsNotiJumpActivity;
		}

		public void setclsNotiJumpActivity(Class<?> cls) {
			clsNotiJumpActivity = cls;
		}

		public int getMaxShowCountOfOneDay() {
			return maxShowCountOfOneDay;
		}

		public void setMaxShowCountOfOneDay(int count) {
			maxShowCountOfOneDay = count;
		}

		public int getMinShowDaysInterval() {
			return minShowDaysInterval;
		}

		public void setMinShowDaysInterval(int days) {
			minShowDaysInterval = days;
		}

		/** In units of 1/10000 of the users. */
		public int getUserProbability() {
			return userProbability;
		}

		public void setUserProbability(int probability) {
			userProbability = probability;
		}
	}
}
