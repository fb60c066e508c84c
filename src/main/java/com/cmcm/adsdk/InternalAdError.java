/*
 * Defines the SDK's error codes, 10000 to 10009, as shared constants. The constructor is private,
 * so the only other instances come from withException. That method keeps the code and extends the
 * message, and it leaves the constant itself unchanged.
 */
package com.cmcm.adsdk;

/**
 * An SDK error: a code and a message. The constants are shared; withException gives a copy that
 * carries the exception's message.
 */
public class InternalAdError {
	public static final InternalAdError UNKNOWN_ERROR = new InternalAdError(10000, "unknown error");
	public static final InternalAdError EXCEPTION_ERROR = new InternalAdError(10001, "exception");
	public static final InternalAdError NETWORK_URL_ERROR = new InternalAdError(10002, "bad url");
	public static final InternalAdError NETWORK_OTHER_ERROR = new InternalAdError(10003, "network error");
	public static final InternalAdError NOT_WIFI_ERROR = new InternalAdError(10004, "not wifi");
	public static final InternalAdError MEDIA_TYPE_ERROR = new InternalAdError(10005, "media type not mp4 or 3gp");
	public static final InternalAdError LRU_PUT_ERROR = new InternalAdError(10006, "video cache put failed");
	public static final InternalAdError XML_NO_AD_DATA_ERROR = new InternalAdError(10007, "vast xml empty");
	public static final InternalAdError WRAPPER_LIMIT_ERROR = new InternalAdError(10008, "too many vast wrappers");
	public static final InternalAdError NO_MEDIA_URL_ERROR = new InternalAdError(10009, "no media url");

	private final int errorCode;
	private final String errorMessage;

	private InternalAdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public InternalAdError withException(Exception e) {
		// The exception's toString is appended: for a MalformedURLException, NETWORK_URL_ERROR
		// gives code 10002 and a message of "bad url: " followed by the exception's class name and
		// its message.
		return new InternalAdError(errorCode, errorMessage + ": " + e);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
