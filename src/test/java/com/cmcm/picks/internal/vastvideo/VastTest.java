/*
 * Exercises the VAST parser and video downloader against a loopback HTTP server that serves bodies
 * from the pages map and counts every request in hits. Parse and download callbacks add a model, a
 * status string or an error code to the shared results list. Wait.until then drains the main
 * looper until enough entries have arrived. The handler looks each path up when the request comes
 * in, so a test must fill pages before it issues a URL. INLINE serves both as direct parse input
 * and as the end of a wrapper chain.
 */
package com.cmcm.picks.internal.vastvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.picks.internal.loader.Ad;
import com.cmcm.picks.internal.vastvideo.VastTracker.TrackingEvent;
import com.cmcm.picks.internal.vastvideo.cache.VideoLruCache;
import com.cmcm.utils.ReportFactory;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class VastTest {
    /**
     * A single inline ad built to reach edge cases. It has a second Button, a Tracking event with
     * an unknown name, a webm and an mp4 MediaFile of which only the mp4 is expected to be kept,
     * and a second companion whose height is not a number.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"ad7\"><InLine><AdTitle>Neon</AdTitle>"
            + "<Description>Glow</Description><Button name=\"orion\">Install</Button><Button name=\"x\">No</Button>"
            + "<Impression>http://t/imp2</Impression><Error>http://t/err</Error><Creatives><Creative><Linear>"
            + "<TrackingEvents><Tracking event=\"start\">http://t/start</Tracking><Tracking event=\"bogus\">http://t/b</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://click</ClickThrough><ClickTracking>http://t/ct</ClickTracking></VideoClicks>"
            + "<Icons><Icon><StaticResource>http://icon.png</StaticResource></Icon></Icons><MediaFiles>"
            + "<MediaFile width=\"640\" type=\"video/webm\">http://m/v.webm</MediaFile>"
            + "<MediaFile width=\"320\" bitrate=\"500\" type=\"video/mp4\">http://m/v.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative><Creative><CompanionAds>"
            + "<Companion width=\"300\" height=\"250\"><StaticResource>http://c1.png</StaticResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\">http://t/cv</Tracking></TrackingEvents></Companion>"
            + "<Companion width=\"728\" height=\"x\"><StaticResource>http://c2.png</StaticResource>"
            + "<CompanionClickTracking>http://t/cc</CompanionClickTracking></Companion>"
            + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    private Application app;
    private HttpServer server;
    /**
     * Maps a request path to its response body; a path with no entry is answered 404 with no body.
     */
    private final Map<String, byte[]> pages = new HashMap<String, byte[]>();
    /**
     * Counts every request the server gets, 404s included, so a test can show that a repeated
     * download did not make a second request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Callback outcomes in arrival order; parse() takes the head off, while the download tests
     * read the whole list.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CMAdManager.init(app, null);
        // Port 0 lets the system pick a free loopback port, and url() reads it back, so URLs can
        // only be built after setUp.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // HttpServer treats length -1 as no body, which the 404 uses. A declared length of 0,
            // as for /empty.xml, makes it send a chunked response, which here is empty.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream ends the exchange; without it the client would keep
            // waiting for the body.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Gives raw XML or a URL to a fresh parser and waits until one callback has fired. It returns
     * the VastModel on success or the integer error code on failure, and removes that entry so the
     * next call starts from an empty list.
     */
    private Object parse(String data) throws Exception {
        VastParser parser = new VastParser();
        // The ad is built from an empty JSON object with position id 3003, which is the posid that
        // logged() looks for in the report lines.
        parser.setAd(Ad.fromJson(new JSONObject(), "3003"));
        parser.parse(data, new VastParser.ParseListener() {
            @Override
            public void onSuccess(VastModel model) {
                // Requires that success is delivered on the main looper, not on the thread that
                // did the parsing or fetching.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(model);
            }

            @Override
            public void onError(VastModel model, InternalAdError ex) {
                results.add(ex.getErrorCode());
            }
        });
        // Draining the looper inside Wait is what lets the posted callback run at all.
        Wait.until(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void parsesInlineVast() throws Exception {
        VastModel model = (VastModel) parse(INLINE);
        assertEquals("ad7", model.getAdId());
        assertEquals("Neon", model.getTitle());
        assertEquals("Glow", model.getDescription());
        assertEquals("Install", model.getButtonText());
        assertEquals("http://click", model.getClickThroughUrl());
        assertEquals("http://icon.png", model.getIconUrl());
        assertEquals(Arrays.asList("http://t/start"), model.getTrackingEvents().get(TrackingEvent.START));
        // The Tracking element with the name "bogus" is expected to be kept under UNKNOWN rather
        // than dropped.
        assertEquals(Arrays.asList("http://t/b"), model.getTrackingEvents().get(TrackingEvent.UNKNOWN));
        assertEquals(Arrays.asList("http://t/ct"), model.getTrackingEvents().get(TrackingEvent.CLICK_TRACKING));
        // ClickTracking and the top-level Error element are also expected to land in the same
        // tracking map, under their own keys.
        assertEquals(Arrays.asList("http://t/err"), model.getTrackingEvents().get(TrackingEvent.ERROR));
        // Of the two MediaFile entries, only the mp4 is expected to remain, so getMediaUrl returns
        // the mp4 URL.
        assertEquals(1, model.getMediaFiles().size());
        assertEquals("http://m/v.mp4", model.getMediaUrl(app));
        // companions come in reverse document order
        VastModel.CompanionAd last = model.getCompanionAds().get(0);
        assertEquals(728, last.getWidth());
        // The height attribute "x" is expected to read back as 0 rather than failing the parse.
        assertEquals(0, last.getHeight());
        assertEquals(Arrays.asList("http://t/cc"), last.getTrackingEvents().get(TrackingEvent.COMPANION_CLICK_TRACKING));
        VastModel.CompanionAd first = model.getCompanionAds().get(1);
        assertEquals(Arrays.asList("http://c1.png"), first.getStaticResources());
        assertEquals(Arrays.asList("http://t/cv"), first.getTrackingEvents().get(TrackingEvent.CREATIVE_VIEW));
        assertTrue(logged("vast_parse_start") && logged("vast_parse_end"));
    }

    /**
     * Scans Robolectric's captured log for the report tag. The message must start with the event
     * name followed by " posid=3003", which ties the line to the ad that parse() sets.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReportFactory.TAG)) {
            if (item.msg.startsWith(event + " posid=3003")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void vastUrlFollowsWrappersAndTrackingAccumulates() throws Exception {
        pages.put("/inline.xml", INLINE.getBytes("UTF-8"));
        // A wrapper whose VASTAdTagURI points at the inline page, so one parse needs two HTTP
        // fetches.
        pages.put("/wrapper.xml", ("<VAST><Ad id=\"w\"><Wrapper><Impression>http://t/imp1</Impression><VASTAdTagURI>"
                + url("/inline.xml") + "</VASTAdTagURI></Wrapper></Ad></VAST>").getBytes("UTF-8"));
        VastModel model = (VastModel) parse(url("/wrapper.xml"));
        // Impressions from both levels are expected to be merged in order, the wrapper's first.
        // The wrapper level counts the single hop, and the ad id comes from the inline ad.
        assertEquals(Arrays.asList("http://t/imp1", "http://t/imp2"), model.getTrackingEvents().get(TrackingEvent.IMPRESSION));
        assertEquals(1, model.getWrapperLevel());
        assertEquals("ad7", model.getAdId());
    }

    @Test
    public void parseErrorsReportTheirCodes() throws Exception {
        // An empty body is expected to give the no-ad-data code.
        pages.put("/empty.xml", new byte[0]);
        assertEquals(InternalAdError.XML_NO_AD_DATA_ERROR.getErrorCode(), parse(url("/empty.xml")));
        // loop.xml names itself as its own tag URI, so following it never reaches an inline ad and
        // has to stop with the wrapper limit code.
        pages.put("/loop.xml", ("<VAST><Wrapper><VASTAdTagURI>" + url("/loop.xml") + "</VASTAdTagURI></Wrapper></VAST>").getBytes("UTF-8"));
        assertEquals(InternalAdError.WRAPPER_LIMIT_ERROR.getErrorCode(), parse(url("/loop.xml")));
        // The Ad element is never closed, so the XML is malformed and the test expects the generic
        // exception code.
        assertEquals(InternalAdError.EXCEPTION_ERROR.getErrorCode(), parse("<VAST><Ad id=\"1\"></VAST>"));
        // The path is not in pages, so the server answers 404, which is expected to map to the
        // network code.
        assertEquals(InternalAdError.NETWORK_OTHER_ERROR.getErrorCode(), parse(url("/missing.xml")));
        // Well-formed XML with an empty Ad has nothing to play and gives the no-media-URL code.
        assertEquals(InternalAdError.NO_MEDIA_URL_ERROR.getErrorCode(), parse("<VAST><Ad id=\"1\"></Ad></VAST>"));
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected Wi-Fi or mobile
     * one. The downloader's behaviour depends on which type it is.
     */
    private void setWifi(boolean wifi) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Calls run() directly, so the download is started on the test thread. Success adds "net" or
     * "cache" followed by the file size; failure adds the error code.
     */
    private void download(String url) {
        new VastVideoDownloader(url, new VastVideoDownloader.DownloadListener() {
            @Override
            public void onSuccess(String url, boolean isFromCache, long filesize) {
                results.add((isFromCache ? "cache " : "net ") + filesize);
            }

            @Override
            public void onError(InternalAdError error, long filesize) {
                results.add(error.getErrorCode());
            }
        }).run();
    }

    @Test
    public void downloadsOverWifiOnceIntoCacheThenServesFromCache() throws Exception {
        // A body of 1234 zero bytes; only its length is checked.
        pages.put("/v.mp4", new byte[1234]);
        setWifi(true);
        download(url("/v.mp4"));
        download(url("/v.mp4"));
        Wait.until(() -> results.size() == 2);
        // Both downloads are expected to report the network with 1234 bytes. hits stays at 1, so
        // the server sees a single request, and the URL ends up in VideoLruCache.
        assertEquals(Arrays.asList("net 1234", "net 1234"), results);
        assertEquals(1, hits.get());
        assertTrue(VideoLruCache.contains(url("/v.mp4")));

        results.clear();
        // On mobile data, the cached URL is expected to be served from cache, while an uncached
        // one fails with the not-Wi-Fi code.
        setWifi(false);
        download(url("/v.mp4"));
        download(url("/w.mp4"));
        Wait.until(() -> results.size() == 2);
        assertEquals(Arrays.asList("cache 1234", InternalAdError.NOT_WIFI_ERROR.getErrorCode()), results);
    }

    @Test
    public void downloadRefusesOtherMediaTypesAndReportsHttpFailure() throws Exception {
        setWifi(true);
        // Neither path is in pages. The .webm URL is expected to fail on media type and the .mp4
        // one on the network. contains() is used because the order of the two results is not
        // checked.
        download(url("/v.webm"));
        download(url("/gone.mp4"));
        Wait.until(() -> results.size() == 2);
        assertTrue(results.contains(InternalAdError.MEDIA_TYPE_ERROR.getErrorCode()));
        assertTrue(results.contains(InternalAdError.NETWORK_OTHER_ERROR.getErrorCode()));
    }
}
