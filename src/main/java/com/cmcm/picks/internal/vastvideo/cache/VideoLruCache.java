package com.cmcm.picks.internal.vastvideo.cache;

import com.cmcm.adsdk.CMAdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The VAST videos, one file per URL in the app's cache directory, at most 100 MB in all: the least
 * recently used go first.
 */
public class VideoLruCache {
	public static final long MAX_BYTES = 100L * 1024 * 1024;

	public interface PutCallback {
		/** result is 1 when the file was stored, else 0. */
		void onResult(String url, int result);
	}

	private static File getCacheDir() {
		File dir = new File(CMAdManager.getContext().getCacheDir(), "vast_video");
		dir.mkdirs();
		return dir;
	}

	/** Where downloads go before they are put in the cache. */
	public static File getTempDir() {
		File dir = new File(CMAdManager.getContext().getCacheDir(), "vast_video_tmp");
		dir.mkdirs();
		return dir;
	}

	private static File getFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(getCacheDir(), String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized boolean contains(String url) {
		return getFile(url).exists();
	}

	/** The cached file's path; reading it counts as a use. */
	public static synchronized String getFilePath(String url) {
		File file = getFile(url);
		if (file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		}
		return file.getAbsolutePath();
	}

	/** Copies the file into the cache under the URL, then trims the cache. */
	public static synchronized void put(String url, File file, PutCallback callback) {
		int result = 0;
		File target = getFile(url);
		File partial = new File(target.getPath() + ".part");
		try {
			InputStream in = new FileInputStream(file);
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			if (partial.renameTo(target)) {
				target.setLastModified(System.currentTimeMillis());
				trim();
				result = target.exists() ? 1 : 0;
			}
		} catch (IOException e) {
			partial.delete();
		}
		if (callback != null) {
			callback.onResult(url, result);
		}
	}

	private static void trim() {
		File[] files = getCacheDir().listFiles();
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > MAX_BYTES; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
