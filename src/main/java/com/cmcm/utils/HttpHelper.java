/*
 * get runs doGet on a pool of daemon threads. doGet opens the connection, sends 2xx answers to
 * onResponse with each header's first value, sends everything else to onError, and closes the
 * stream and connection afterwards. Callbacks therefore run on the network thread and must read
 * the stream before they return. download builds on get and writes the body to a temp file capped
 * at maxBytes; readString decodes a body to text.
 */
package com.cmcm.utils;

import com.cmcm.adsdk.InternalAdError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP GET and download. Each request runs on a network thread, and its callback is called there.
 */
public class HttpHelper {
	/**
	 * Applies to both connecting and reading; a silent server ends in onError with -1 once the
	 * time runs out.
	 */
	private static final int TIMEOUT_MS = 15000;
	/**
	 * A cached pool reuses an idle thread or starts a new one, so requests run concurrently and
	 * callbacks from different requests may overlap.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "cmcm_http");
			thread.setDaemon(true);
			return thread;
		}
	});

	public interface ResponseCallback {
		/** A 2xx answer; content is closed after this returns. */
		void onResponse(int code, HashMap<String, String> headers, InputStream content,
				String contentType, int contentLength);

		/** Any other answer (its HTTP code), or no answer (code -1). */
		void onError(int code, InternalAdError error);
	}

	public interface DownloadCallback {
		void onDownloaded(String url, File file);

		void onFailed(InternalAdError error);
	}

	public static void get(final String url, final ResponseCallback callback) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				doGet(url, callback);
			}
		});
	}

	private static void doGet(String url, ResponseCallback callback) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// A null or malformed url throws MalformedURLException here. A non-HTTP scheme is
			// rejected just after, so both cases give code -1 with NETWORK_URL_ERROR.
			URLConnection urlConnection = new URL(url).openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new MalformedURLException("not an http url: " + url);
			}
			conn = (HttpURLConnection) urlConnection;
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Sends the request; a connection failure throws IOException and becomes -1 with
			// NETWORK_OTHER_ERROR.
			int code = conn.getResponseCode();
			// 204 counts as success, while 304 or 404 reach onError with that code.
			if (code < 200 || code >= 300) {
				callback.onError(code, InternalAdError.NETWORK_OTHER_ERROR);
				return;
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				// The status line appears under a null key and is skipped; a repeated header keeps
				// only its first value.
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			in = conn.getInputStream();
			callback.onResponse(code, headers, in, conn.getContentType(), conn.getContentLength());
		} catch (MalformedURLException e) {
			callback.onError(-1, InternalAdError.NETWORK_URL_ERROR.withException(e));
		} catch (IOException e) {
			callback.onError(-1, InternalAdError.NETWORK_OTHER_ERROR.withException(e));
		} finally {
			// Runs on every path, so the stream is closed as soon as onResponse returns.
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the whole stream in the content type's charset, UTF-8 when it names none. Returns null
	 * when reading fails.
	 */
	public static String readString(InputStream content, String contentType) {
		String charset = "UTF-8";
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			// Lowercasing is used only to find the parameter, so the name keeps its case. For
			// "text/json; Charset=ISO-8859-1; x", the charset is "ISO-8859-1".
			charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Long.MAX_VALUE sets no size limit.
			copy(content, out, Long.MAX_VALUE);
			return out.toString(charset);
		} catch (IOException e) {
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, so it also returns null.
			return null;
		}
	}

	/**
	 * Saves the URL's content in a new file in dir; more than maxBytes fails.
	 */
	public static void download(final String url, final File dir, final long maxBytes, final DownloadCallback callback) {
		get(url, new ResponseCallback() {
			@Override
			public void onResponse(int code, HashMap<String, String> headers, InputStream content,
					String contentType, int contentLength) {
				File file = null;
				try {
					// A server that sends no length gives -1, which passes this check; copy then
					// enforces the limit while reading.
					if (contentLength > maxBytes) {
						throw new IOException("content length " + contentLength + " > " + maxBytes);
					}
					dir.mkdirs();
					// Each download gets its own file name, so downloads into the same directory
					// don't collide.
					file = File.createTempFile("download", ".tmp", dir);
					OutputStream out = new FileOutputStream(file);
					try {
						copy(content, out, maxBytes);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					if (file != null) {
						// A download over the limit leaves no partial file behind.
						file.delete();
					}
					callback.onFailed(InternalAdError.NETWORK_OTHER_ERROR.withException(e));
					return;
				}
				// Runs only after the stream is closed, so the file is complete; the caller then
				// owns it.
				callback.onDownloaded(url, file);
			}

			@Override
			public void onError(int code, InternalAdError error) {
				callback.onFailed(error);
			}
		});
	}

	private static void copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			total += n;
			// The count is checked before writing, so the output never exceeds maxBytes. With
			// maxBytes 10000, reads of 8192 and 1808 pass, and one more byte fails.
			if (total > maxBytes) {
				throw new IOException("more than " + maxBytes + " bytes");
			}
			out.write(buffer, 0, n);
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				// A failed close is ignored, so it cannot replace the result already delivered.
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
