/*
 * Static helpers used around VAST video: base64 decoding, media-stream volume, opening links, file
 * size, stored long values, Java object serialization over streams, telling inline VAST XML from a
 * URL, taking a video frame and reading screen orientation. The methods keep no state, and only
 * isLandscape calls another of them, getOrientation.
 */
package com.cmcm.picks.internal.vastvideo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.cmcm.adsdk.utils.PerferenceUtil;
import com.cmcm.utils.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class VastUtils {

	/**
	 * Null or empty input gives an empty string. The decoded bytes become a String in the platform
	 * default charset, and malformed base64 throws IllegalArgumentException.
	 */
	public static String decodeBase64(String base64) {
		String text = "";
		if (TextUtils.isEmpty(base64)) {
			return text;
		}
		text = new String(Base64.decode(base64.getBytes(), Base64.DEFAULT));
		return text;
	}

	/**
	 * Gives the music stream level as a float, or 0 when no AudioManager is available; divided by
	 * getMaxVolume it becomes a fraction.
	 */
	public static float getCurrentVolume(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		float speakerVolume = 0;
		if (audioManager != null) {
			speakerVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return speakerVolume;
	}

	public static float getMaxVolume(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		float maxSpeakerVolume = 0;
		if (audioManager != null) {
			maxSpeakerVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return maxSpeakerVolume;
	}

	public static void openInBrowser(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required when the context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			// The stock browser activity is targeted only when its package is installed; otherwise
			// the system picks a handler. A failure to start is ignored.
			if (Commons.isHasPackage(context, "com.android.browser")) {
				intent.setClassName("com.android.browser",
						"com.android.browser.BrowserActivity");
			}
			try {
				context.startActivity(intent);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Throws when the file is missing; otherwise returns available() from a fresh stream, which is
	 * closed in finally.
	 */
	public static long getFileLength(String path) throws Exception {
		File file = new File(path);

		if (file == null || !file.exists()) {
			throw new Exception("file not exist");
		}

		FileInputStream fis = new FileInputStream(file);
		try {
			return fis.available();
		} finally {
			fis.close();
		}
	}

	public static void saveLong(String key, long num) {
        PerferenceUtil.putLong(key, num);
	}
	
	public static long loadLong(String key) {
		// Returns 0 when the key was never saved.
		return PerferenceUtil.getLong(key, 0);
	}

    /**
     * Closes both the object stream and the given stream, so the caller cannot keep writing to
     * out; errors are printed and not rethrown.
     */
    public static void writeObject(Object obj, OutputStream out) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(out);
            if (oos != null) {
                oos.writeObject(obj);
                oos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns null on any read or class failure and, like writeObject, closes the stream it was
     * given.
     */
    public static Object readObject(InputStream in) {
        Object obj = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(in);
            if (ois != null) {
                obj = ois.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (ois != null) {
                    ois.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

            }
        }

        return obj;
    }

    public static boolean isVastData(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (url.contains("VAST")) {
            return !url.startsWith("http");
        }

    	return false;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Errors from setDataSource or frame extraction reach the caller, but release runs
            // either way.
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The frame, if any, is already taken.
            }
        }
    }

    public static boolean isLandscape(Context context) {
    	return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the configuration of the application context; a null context or null resources give
     * ORIENTATION_UNDEFINED.
     */
    public static int getOrientation(Context context) {
        if (context != null) {
            Resources res = context.getApplicationContext().getResources();
            if (res != null) {
                return res.getConfiguration().orientation;
            }
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }
}
