/*
 * Gets a video into VideoLruCache and shares one download among all requests for the same URL. run
 * first answers from the cache when the cached file has a nonzero length. It then refuses when
 * WiFi is off or when the file extension is not mp4 or 3gp. Otherwise the listener joins a static
 * per-URL list, and only a request that finds no list starts the HTTP download into a temp
 * directory, copies the result into the LRU cache and deletes the temp file. The finished download
 * empties that list and posts each listener's callback through UiThread.
 */
package com.cmcm.picks.internal.vastvideo;

import android.text.TextUtils;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.picks.internal.vastvideo.cache.VideoLruCache;
import com.cmcm.utils.BackgroundThread;
import com.cmcm.utils.HttpHelper;
import com.cmcm.utils.Logger;
import com.cmcm.utils.NetworkUtil;
import com.cmcm.utils.UiThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VastVideoDownloader implements Runnable{
	
	private DownloadListener listener;
	private String url;
	/**
	 * Listeners waiting per URL. A key is present while a download for that URL is running, and
	 * its whole list is removed when the download ends, so each listener hears once.
	 */
	private static HashMap<String, ArrayList<DownloadListener>> pendingListeners = new HashMap<String, ArrayList<DownloadListener>>();
	
	public interface DownloadListener{
		public void onSuccess(String url, boolean isFromCache, long filesize);
		public void onError(InternalAdError error, long filesize);
	}
	
	public VastVideoDownloader(String url, DownloadListener listener){
		this.listener = listener;
		this.url = url;
	}

	public void run() {
		
		// Early failures report to this listener only, with a size of 0.
		if(TextUtils.isEmpty(url)){
			deliverFailure(listener, InternalAdError.NETWORK_URL_ERROR, 0l);
			return;
		}
		
		Logger.debug("VastAd", "vast:video to download");
		 // get from caches
        if (VideoLruCache.contains(url)) {
            try {
            	long fileLength = VastUtils.getFileLength(VideoLruCache.getFilePath(url));
            	if(fileLength != 0){
            		Logger.debug("VastAd", "vast:video from cache,"
            				+ "and file length =" + fileLength);
            		deliverSuccess(listener, url, true, fileLength);
            		return;
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if(!NetworkUtil.isWiFiActive(CMAdManager.getContext())){
        	Logger.debug("VastAd", "vast:is not wifi, do not download video");
        	deliverFailure(listener, InternalAdError.NOT_WIFI_ERROR, 0l);
        	return;
        }
        
	     // check format (mp4/3gp)
        String format = url.substring(url.lastIndexOf(".") + 1).trim();
        if(TextUtils.isEmpty(format) || 
        		(!"mp4".equals(format) && !"3gp".equals(format))){
        	deliverFailure(listener, InternalAdError.MEDIA_TYPE_ERROR, 0l);
        	return;
        }

		// A second request for a URL that is already downloading only joins the list, and is
		// answered when that download ends.
		if(isDownloading(url)){
			Logger.debug("VastAd", "vast:video downloading");
			addListener(url, listener);
		}else{
			// Registered before the download starts, so that later runs for this URL see it as
			// downloading.
			addListener(url, listener);
	        // 31457280 bytes is 30 × 1024 × 1024.
	        HttpHelper.download(url, VideoLruCache.getTempDir(),
	                31457280L, // at most 30MB
	                new HttpHelper.DownloadCallback() {
	                    @Override
	                    public void onDownloaded(String url, final File file) {
	                    	if(file == null){
	                    		notifyFailed(InternalAdError.NETWORK_OTHER_ERROR, 0l);
	                    		return;
	                    	}
	                    	
	                        Logger.debug("VastAd", "vast:video download success,"
	                        		+ "then copy to lru dir");
	                        // The file is cached under the URL this downloader was built with, not
	                        // the url passed to the callback.
	                        VideoLruCache.put(VastVideoDownloader.this.url, file, new VideoLruCache.PutCallback() {
	                            @Override
	                            public void onResult(String url, int result) { 
	                            	// The size is read before the temp file is deleted, and it is
	                            	// reported on failure too.
	                            	long filesize = file.length();
	                            	// A result of 1 means the copy into the cache succeeded.
	                            	if (result == 1) {
		                            	Logger.debug("VastAd", "vast:video save to lru success");
	                                    notifyDownloaded(VastVideoDownloader.this.url, false, filesize);
	                                } else {
	                                    notifyFailed(InternalAdError.LRU_PUT_ERROR, filesize);
	                                }
	                            	// The temp file is removed whether or not the cache copy
	                            	// worked.
	                            	file.delete();
	                            }
	                        });
	                    }

	                    @Override
	                    public void onFailed(InternalAdError ex) {
	                    	notifyFailed(ex, 0l);
	                    }
	                }
	        );

		}
	}
	
	private void notifyDownloaded(final String url, final boolean isFromCache, final long filesize){
		BackgroundThread.post(new Runnable() {
			
			@Override
			public void run() {
				// Taking the list out in one step means the next request for this URL starts a new
				// download.
				ArrayList<DownloadListener> listeners = removeListeners(VastVideoDownloader.this.url);
				if(listeners != null && listeners.size() > 0){
					for (DownloadListener listener : listeners) {
						// Every waiting listener gets this downloader's url and the same file
						// size.
						deliverSuccess(listener, url, isFromCache, filesize);
					}
				}
			}
		});
		
	}
	
	private void deliverSuccess(final DownloadListener listener, 
								final String url, 
								final boolean isFromCache, 
								final long filesize){
		if(listener != null){
			UiThread.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onSuccess(url, isFromCache, filesize);
				}
			});
		}
	}
	
	private void notifyFailed(final InternalAdError error, final long filesize){
		BackgroundThread.post(new Runnable() {
			
			@Override
			public void run() {
				Logger.error("VastAd", "Video download failed: "+error.getErrorMessage());
				ArrayList<DownloadListener> listeners = removeListeners(VastVideoDownloader.this.url);
				if(listeners != null && listeners.size() > 0){
					for (DownloadListener listener : listeners) {
						deliverFailure(listener, error, filesize);
					}
				}
			}
		});
		
	}
	
    private void deliverFailure(final DownloadListener listener, final InternalAdError error, final long filesize){
        if(listener != null){
            UiThread.post(new Runnable() {

                @Override
                public void run() {
                   listener.onError(error, filesize);
                }
            });
        }
    }
	
	/**
	 * Listeners for an empty URL are not tracked.
	 */
	private static void addListener(String url, DownloadListener listener){
		if(TextUtils.isEmpty(url)) return;
		ArrayList<DownloadListener> listeners ;
		if(pendingListeners.containsKey(url)){
			listeners = pendingListeners.get(url);
		}else{
			listeners = new ArrayList<VastVideoDownloader.DownloadListener>();
			pendingListeners.put(url, listeners);
		}
		listeners.add(listener);
	}
	
	private static ArrayList<DownloadListener> removeListeners(String url){
		if(TextUtils.isEmpty(url)) return null;
		if(pendingListeners.containsKey(url)){
			return pendingListeners.remove(url);
		}
		
		return null;
	}
	
	private static boolean isDownloading(String url) {
		if (TextUtils.isEmpty(url)) return false;
		return pendingListeners.containsKey(url);
	}
	
}
