/*
 * Turns a VAST document, given inline or as a URL, into a VastModel and reports the outcome to a
 * ParseListener through UiThread. parse sends a start report and moves the work to a background
 * thread. parseData then either parses the text directly or fetches it over HTTP. readXml walks
 * the pull-parser events and routes each start tag by section flags kept on the model. A wrapper
 * document sends control back through fetchVastXml with the same model, so fields and tracking
 * URLs from each level of the chain collect in one object. Outcomes are funnelled through
 * onParseFinished, which records the error, sends the end report and posts the callback.
 */
package com.cmcm.picks.internal.vastvideo;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.picks.internal.loader.Ad;
import com.cmcm.utils.BackgroundThread;
import com.cmcm.utils.HttpHelper;
import com.cmcm.utils.Logger;
import com.cmcm.utils.ReportFactory;
import com.cmcm.utils.UiThread;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser {
	
	/**
	 * Used only for the start and end reports. It must be set with setAd before parse, because
	 * reportStart calls ad.getPosid() directly.
	 */
	private Ad ad;
	/**
	 * Last failure, shared between steps: readXml stores its exception here before returning null,
	 * and parseXml hands it on to onParseFinished, which overwrites it on each finish.
	 */
	private InternalAdError error;
	
	/**
	 * Posts the callback through UiThread; with a null listener nothing is posted.
	 */
	private void notifyResult(final VastModel model, final boolean success,
			final ParseListener listener, final InternalAdError failure) {
		if (listener == null) return;
		UiThread.post(new Runnable() {
			
			@Override
			public void run() {			
				if (success) {
					listener.onSuccess(model);
				} else {
					listener.onError(model, failure);
				}
			}
		});
	}
	
	/**
	 * @param data VAST xml or http url
	 * @param listener
	 */
	public void parse(final String data, final ParseListener listener) {
		// The start report is sent on the caller's thread, before any work is queued.
		reportStart();
		// Parsing, and any fetch it triggers, starts from BackgroundThread, so parse returns at
		// once.
		BackgroundThread.post(new Runnable() {
			
			@Override
			public void run() {
				VastParser.this.parseData(data, listener);
			}
		});
	}
	
	private void parseData(String data, ParseListener listener) {
		// A fresh model for each call; it keeps the raw input and is carried through each wrapper
		// fetch that follows.
		VastModel model = new VastModel();
		model.setVastData(data);
		
		boolean isXmlData = VastUtils.isVastData(data);
		Logger.debug("VastAd", "vast:xml to parse, and is xml data:" + isXmlData);
		// Only exceptions thrown synchronously are caught here; failures inside HTTP callbacks
		// reach onParseFinished by their own paths.
		try {
			if (isXmlData) {
				parseXml(model, data, listener);
			} else {
				fetchVastXml(model, data, listener);
			}
		} catch (Exception e) {
			Logger.debug("VastAd", "vast:xml parse failed :" + e.getMessage());
			onParseFinished(model, InternalAdError.EXCEPTION_ERROR.withException(e), listener);
		}
	}
	
	/**
	 * A null error with a non-null model reports success. Any other combination reports failure
	 * with a null model, falling back to UNKNOWN_ERROR.
	 */
	private void onParseFinished(VastModel model, InternalAdError error, ParseListener listener) {
		// Stored even when null, so a success clears an error left from an earlier run.
		this.error = error;
		if (error == null && model != null) {
			reportEnd(true);
			notifyResult(model, true, listener, null);
		} else {
			reportEnd(false);
			notifyResult(null, false, listener, this.error == null ? InternalAdError.UNKNOWN_ERROR : this.error);
		}
	}
	
	/**
	 * Fetches the vast xml from the url.
	 */
	private void fetchVastXml(final VastModel model, String url, final ParseListener listener) {
		// On an HTTP error the call goes straight to onParseFinished, which then reports failure
		// with a null model.
		HttpHelper.get(url, new HttpHelper.ResponseCallback() {
            @Override
            public void onResponse(int code, HashMap<String, String> headers, InputStream content,
                          String contentType, int contentLength) {
            	// The body is read to a string and parsed on BackgroundThread, not on whatever
            	// thread HttpHelper calls back on.
            	parseXmlAsync(model, HttpHelper.readString(content, contentType), listener);
            }

            @Override
            public void onError(int code, InternalAdError ex) {
            	onParseFinished(model, ex, listener);
            }
        });
	}
	
	private void parseXmlAsync(final VastModel model, final String xml, final ParseListener listener) {
		BackgroundThread.post(new Runnable() {
			
			@Override
			public void run() {
				VastParser.this.parseXml(model, xml, listener);
			}
		});
	}
	
	/**
	 * 1 xml->model
	 * 2 wrapper: fetch the xml it redirects to
	 * 3 (media)finish
	 * 
	 */
	@Nullable
	private void parseXml(VastModel model, String xml, ParseListener listener) {
		// Empty text, such as an empty HTTP body, fails with XML_NO_AD_DATA_ERROR before any
		// parsing.
		if(TextUtils.isEmpty(xml)){
			onParseFinished(model, InternalAdError.XML_NO_AD_DATA_ERROR, listener);
			return;
		}
		
		// Checked before each document is read, while readXml adds one per Wrapper tag, so the
		// chain stops at the first fetch that finds the level above 5; a model at level 6 is
		// rejected without parsing.
		if(model.getWrapperLevel() > 5){
			onParseFinished(model, InternalAdError.WRAPPER_LIMIT_ERROR, listener);
			return;
		}
		
		// readXml fills the same model in place, or returns null after storing the failure in
		// error.
		VastModel parsedModel = readXml(model, xml);
		
		if(parsedModel != null){
			String secondaryUri = parsedModel.getAdTagUri();
			// A wrapper with no VASTAdTagURI text is handled like an inline ad and must then
			// supply a media URL.
			if(parsedModel.isWrapper() && !TextUtils.isEmpty(secondaryUri)){
	            // The same model carries on to the next hop, so its wrapper level and tracking
	            // lists keep growing.
	            fetchVastXml(parsedModel, secondaryUri, listener);
			}else{
				// Success needs a media URL chosen by the model for the current context; if it is
				// empty the ad fails with NO_MEDIA_URL_ERROR.
				String videoUrl = parsedModel.getMediaUrl(CMAdManager.getContext());
				if(TextUtils.isEmpty(videoUrl)) {
					onParseFinished(parsedModel, InternalAdError.NO_MEDIA_URL_ERROR, listener);
					return;
				}
				onParseFinished(parsedModel, null, listener);
			}	
		}else{
			onParseFinished(model, error, listener); // parse failed
		}
		
	}
	
	/**
	 * 从XML读取数据
	 */
	private VastModel readXml(VastModel model, String xml) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			StringReader stringReader = new StringReader(xml);
			xmlPullParser.setInput(stringReader);
			int eventType = xmlPullParser.getEventType();
			// Starts from the model passed in, so data from a wrapper stays and the next document
			// adds to it.
			VastModel parsedModel = model;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					if(parsedModel == null)
						parsedModel = new VastModel();
					// The wrapper flag is cleared at the start of each document, so only a Wrapper
					// tag in this document keeps the chain going.
					parsedModel.setWrapper(false);
					break;
				case XmlPullParser.START_TAG:
					if(parsedModel != null){
						// A false return drops the model; later events are then skipped and null
						// is returned.
						if(!handleStartTag(parsedModel,xmlPullParser)){
							parsedModel = null;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parsedModel != null && xmlPullParser != null){
						handleEndTag(parsedModel, xmlPullParser);
					}
					break;
				}
				// Start-tag handlers that call nextText have already consumed the text and its
				// matching end tag before this advance.
				eventType = xmlPullParser.next();
			}
			return parsedModel;
		} catch (Exception e) {
			Logger.debug("VastAd", "vast:xml parse failed :" + e.toString());
			Log.e("stacktrace_tag", "stackerror:", e);
			error = InternalAdError.EXCEPTION_ERROR.withException(e);
			return null;
		}
	}
	
	/**
	 * Routes a start tag by the section flags on the model: inside Linear to handleMediaTag,
	 * inside CompanionAds to handleCompanionTag, inside NonLinearAds nothing is recorded, and
	 * otherwise to the ad-level tags below.
	 */
	private boolean handleStartTag(VastModel parsedModel, XmlPullParser parser) throws Exception{
		
		if(parsedModel == null || parser == null) return false;
		String tagName = parser.getName();
		if(parsedModel.isInLinear()){
			return handleMediaTag(parsedModel,parser,tagName);
		}else if(parsedModel.isInCompanionAds()){
			return handleCompanionTag(parsedModel, parser, tagName);
		}else if(parsedModel.isInNonLinearAds()){
			
		} else {			
			// Each Wrapper tag raises the level by one; parseXml checks the level before the next
			// document.
			if ("Wrapper".equals(tagName)) {
				parsedModel.setWrapper(true);
				int level = parsedModel.getWrapperLevel();
				parsedModel.setWrapperLevel(level+1);
			} else if("VASTAdTagURI".equals(tagName)){
				parsedModel.setAdTagUri(parser.nextText());
			} else if("Ad".equals(tagName)){
				parsedModel.setAdId(parser.getAttributeValue(null, "id"));
			} else if("AdTitle".equals(tagName)){
				parsedModel.setTitle(parser.nextText());
			} else if("Description".equals(tagName)){
				parsedModel.setDescription(parser.nextText());
			} else if("Button".equals(tagName)){
				String name = parser.getAttributeValue(null, "name");
				// Only a Button whose name attribute is "orion" sets the button text; other
				// buttons are skipped.
				if("orion".equals(name)){
					parsedModel.setButtonText(parser.nextText());
				}
			} else if("Error".equals(tagName)){
				// Error and Impression URLs go into the model-level tracking map, under the event
				// named by the tag itself.
				addTracking(parsedModel, VastTracker.TrackingEvent.fromName(tagName), parser.nextText());
			} else if("Impression".equals(tagName)){
				addTracking(parsedModel, VastTracker.TrackingEvent.fromName(tagName), parser.nextText());
			} else if("Linear".equals(tagName)){
				parsedModel.setInLinear(true);
			} else if("CompanionAds".equals(tagName)){
				parsedModel.setInCompanionAds(true);
			} else if("NonLinearAds".equals(tagName)){
				parsedModel.setInNonLinearAds(true);
			} 
		}
		return true;
		
	}
	
	private boolean handleCompanionTag(VastModel parsedModel, XmlPullParser parser,
			String tagName) throws Exception {
		// Each Companion goes in at index 0, so index 0 holds the latest one, and the
		// StaticResource and tracking tags that follow attach to it; companions A then B end as
		// [B, A].
		if("Companion".equals(tagName)){
			List<VastModel.CompanionAd> companions = parsedModel.getCompanionAds();
			if(companions == null){
				companions = new ArrayList<VastModel.CompanionAd>();
			}
			
			VastModel.CompanionAd companion = parseCompanion(parser);
			if(companion != null){
				companions.add(0,companion);
			}
			parsedModel.setCompanionAds(companions);
		} else if("StaticResource".equals(tagName)){
			List<VastModel.CompanionAd> companions = parsedModel.getCompanionAds();
			
			// A StaticResource read before any Companion has nowhere to go and is dropped.
			if(companions != null && companions.size() > 0){
				List<String> res = companions.get(0).getStaticResources();
				if(res == null){
					res = new ArrayList<String>();
				}
				
				String url = parser.nextText();
				if(!TextUtils.isEmpty(url)){
					// Resources are also added at the front, so the last one read comes first.
					res.add(0,url);
					companions.get(0).setStaticResources(res);
				}
			}
		}else if("Tracking".equals(tagName) || "CompanionClickTracking".equals(tagName)){
			String event = null;
			if("Tracking".equals(tagName)){
				event = parser.getAttributeValue(null, "event");	
			}else if("CompanionClickTracking".equals(tagName)){
				// CompanionClickTracking has no event attribute, so the tag name itself serves as
				// the event.
				event = tagName;
			}
			
			String text = parser.nextText();
			VastTracker.TrackingEvent eventTag = VastTracker.TrackingEvent.fromName(event);
			
			List<VastModel.CompanionAd> companions = parsedModel.getCompanionAds();
			if(companions != null && companions.size() > 0){
				// Companion tracking goes into the companion's own map, apart from the model-level
				// map that addTracking fills.
				List<String> tracking = companions.get(0).getTrackingEvents().get(eventTag);
				if(tracking == null){
					tracking = new ArrayList<String>();
					companions.get(0).getTrackingEvents().put(eventTag, tracking);
				}
				tracking.add(text);
			}
		}
		
		return true;
	}
	
	private VastModel.CompanionAd parseCompanion(
			XmlPullParser parser) throws Exception {
		// A throwaway VastModel serves only as the outer instance that the inner CompanionAd class
		// needs.
		VastModel.CompanionAd companion = new VastModel().new CompanionAd();
		String width = parser.getAttributeValue(null, "width");
		String height = parser.getAttributeValue(null, "height");
		
		if(!TextUtils.isEmpty(width)){
			// Only all-digit sizes are kept: "300" sets 300, while "300px" or "-1" leave the field
			// unset.
			if(width.matches("[0-9]+"))
				companion.setWidth(Integer.parseInt(width));
		}
		if(!TextUtils.isEmpty(height)){
			if(height.matches("[0-9]+"))
				companion.setHeight(Integer.parseInt(height));
		}
		
		return companion;
	}

	private boolean handleMediaTag(VastModel parsedModel, XmlPullParser parser, String tagName) throws Exception{
		
		// Inside Icon only StaticResource is used, as the icon URL; other tags there, Tracking
		// included, are ignored until the Icon end tag.
		if("Icon".equals(tagName)){
			parsedModel.setInIcon(true);
		}else if(parsedModel.isInIcon()){
			if("StaticResource".equals(tagName)){
				parsedModel.setIconUrl(parser.nextText());
			}
		}else if("Tracking".equals(tagName)){
			return handleTracking(parsedModel,parser);
		} else if ("ClickThrough".equals(tagName)){
			parsedModel.setClickThroughUrl(parser.nextText());
		} else if("ClickTracking".equals(tagName)){
			addTracking(parsedModel,VastTracker.TrackingEvent.fromName(tagName),parser.nextText());
		} else if("MediaFile".equals(tagName)){
			// Unlike companions, media files are appended in document order; a file in an
			// unsupported format adds nothing.
			List<VastModel.MediaFile> mediaFiles = parsedModel.getMediaFiles();
			if(mediaFiles == null){
				mediaFiles = new ArrayList<VastModel.MediaFile>();
			}
			VastModel.MediaFile mediaFile = parseMediaFile(parser);
			if(mediaFile != null){
				mediaFiles.add(mediaFile);
			}
			parsedModel.setMediaFiles(mediaFiles);
		}
		return true;
	}
	
	private void handleEndTag(VastModel parsedModel, XmlPullParser parser){
		String tagName = parser.getName();
		// While inside Icon, only its own end tag closes it. End tags already consumed by
		// nextText never reach this method.
		if(parsedModel.isInLinear() && parsedModel.isInIcon() && "Icon".equals(tagName)){
			parsedModel.setInIcon(false);
		} else if ("Linear".equals(tagName)) {
			parsedModel.setInLinear(false);
		}else if("CompanionAds".equals(tagName)){
			parsedModel.setInCompanionAds(false);
		}else if("NonLinearAds".equals(tagName)){
			parsedModel.setInNonLinearAds(false);
		}
	}
	
	private VastModel.MediaFile parseMediaFile(XmlPullParser parser) throws Exception{
		VastModel.MediaFile mediaFile = null;
		// Every attribute is read before nextText, because nextText moves the parser past the
		// start tag that holds them.
		String delivery = parser.getAttributeValue(null, "delivery");
		String type = parser.getAttributeValue(null, "type");
		String bitrate = parser.getAttributeValue(null, "bitrate");
		String width = parser.getAttributeValue(null, "width");
		String height = parser.getAttributeValue(null, "height");
		String id = parser.getAttributeValue(null, "id");
		String scalable = parser.getAttributeValue(null, "scalable");
		String maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio");
		// Only the exact text "true" counts; any other value, or a missing attribute, gives false.
		boolean isScalable = ("true".equals(scalable));
		boolean keepAspectRatio = ("true".equals(maintainAspectRatio));
		
		String url = parser.nextText();
		
		if(!TextUtils.isEmpty(url)){
			String format = url.substring(url.lastIndexOf(".") + 1);
			if(!TextUtils.isEmpty(format) && ("mp4".equals(format.trim()) || "3gp".equals(format.trim()))){
				mediaFile = new VastModel().new MediaFile();
				if(!TextUtils.isEmpty(bitrate)){
					if(bitrate.matches("[0-9]+"))
						mediaFile.setBitrate(Integer.parseInt(bitrate));
				}
				if(!TextUtils.isEmpty(width)){
					if(width.matches("[0-9]+"))
						mediaFile.setWidth(Integer.parseInt(width));
				}
				if(!TextUtils.isEmpty(height)){
					if(height.matches("[0-9]+"))
						mediaFile.setHeight(Integer.parseInt(height));
				}
				mediaFile.setScalable(isScalable);
				mediaFile.setMaintainAspectRatio(keepAspectRatio);
				mediaFile.setDelivery(delivery);
				mediaFile.setId(id);
				mediaFile.setFormat(format);
				mediaFile.setUrl(url);
				
			}
		}
		return mediaFile;
		
	}
	
	/**
	 * The event attribute is read before nextText, for the same reason as in parseMediaFile.
	 */
	private boolean handleTracking(VastModel parsedModel, XmlPullParser parser) throws Exception{
		if(parsedModel == null) return false;
		String event = parser.getAttributeValue(null, "event");
		String text = parser.nextText();
		
		addTracking(parsedModel, VastTracker.TrackingEvent.fromName(event), text);
		
		return true;
	}
	
	private void addTracking(VastModel parsedModel, VastTracker.TrackingEvent event, String url){
		// A list is created on first use for each event; a repeated URL is appended again, and
		// every hop in a wrapper chain adds to the same lists.
		List<String> tracking = parsedModel.getTrackingEvents().get(event);
		if(tracking == null){
			tracking = new ArrayList<String>();
			parsedModel.getTrackingEvents().put(event, tracking);
		}
		tracking.add(url);
	}
	
	 /** Parsed Vast xml respond callback interface. */
    public interface ParseListener {
        /**
         * Both callbacks are posted through UiThread, and onError always gets a null model from
         * this class.
         */
        void onSuccess(VastModel parsedModel);
        void onError(VastModel parsedModel, InternalAdError ex);
    }
    
    public void setAd(Ad ad) {
		this.ad = ad;
	}
    
    public void reportStart() {
    	ReportFactory.report("vast_parse_start", ad, ad.getPosid(), null);
    }
    
    public void reportEnd(boolean isSuccess) {
    	Map<String, String> param = new HashMap<String, String>();
    	// "1" marks success and "2" marks failure.
    	param.put("vps", isSuccess? "1":"2");
    	ReportFactory.report("vast_parse_end", ad, ad.getPosid(), null, param);
    }
    
}
