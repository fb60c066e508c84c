/*
 * Drives RcmdAdLoader for scene 2002 against a local AdServiceStub, through screen-on broadcasts
 * and package triggers, and checks the ready and error callbacks it reports. Each callback becomes
 * one string in a blocking queue. next polls that queue while idling the main looper, so
 * broadcasts and posted work get processed between polls. ScenePrefs holds the scene's show
 * records, failure count and load delay; the tests both read it and seed it with past shows. init
 * names Activity as the jump activity, and each test changes config limits before triggering.
 */
package com.cmcm.picks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.picks.internal.scene.NotiIntentBuilder;
import com.cmcm.picks.internal.scene.ScenePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adservice.AdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RcmdAdLoaderTest {
    private static final String SCENE = "2002";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AdServiceStub service;
    private RcmdAdLoader loader;
    private NotiAdManager.NotiConfig config;
    /** "ready <trigger> <count> <title>" or "error <trigger> <code>" */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Kept so a test can inspect the content intent that was passed to the last onAdReady.
     */
    private Intent lastIntent;

    @Before
    public void init() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = new AdServiceStub(ads("[{\"pkg\":\"p1\",\"title\":\"first\"}]"), 0);
        CMAdManager.init(app, service.getUrl());
        loader = new RcmdAdLoader();
        loader.init(app, SCENE, new RcmdAdLoader.LoadCallback() {
            @Override
            public boolean onAdReady(int triggerType, int loadedCount, Intent contentIntent, NotiAd ad) {
                lastIntent = contentIntent;
                events.add("ready " + triggerType + " " + loadedCount + " " + ad.getRawAd().getTitle());
                // Every ready callback answers true.
                return true;
            }

            @Override
            public void onError(int triggerType, int error, String errorMsg) {
                events.add("error " + triggerType + " " + error);
            }
        });
        config = new NotiAdManager.NotiConfig();
        config.setclsNotiJumpActivity(Activity.class);
        loader.setConfig(config);
    }

    @After
    public void stop() {
        service.stop();
    }

    private File ads(String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file;
    }

    private String screenOn() throws Exception {
        // This is a real ACTION_SCREEN_ON broadcast, so the result also shows whether the loader's
        // screen receiver is registered.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        return next();
    }

    /** The next callback, running the main looper meanwhile; "none" after 10 s. */
    private String next() throws Exception {
        // 1000 polls of 10 ms each give the 10 s limit. idle runs the tasks already due on the
        // main looper before each poll.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return "none";
    }

    @Test
    public void screenOnLoadsAndShowsSceneAd() throws Exception {
        // Screen-on is reported as trigger type 1, with a loaded count of 0 and the title from the
        // served file.
        assertEquals("ready 1 0 first", screenOn());
        assertEquals(Activity.class.getName(), lastIntent.getComponent().getClassName());
        // The ad travels in the jump intent as a Serializable extra under
        // NotiIntentBuilder.EXTRA_NOTI_AD.
        NotiAd carried = (NotiAd) lastIntent.getSerializableExtra(NotiIntentBuilder.EXTRA_NOTI_AD);
        assertEquals("first", carried.getRawAd().getTitle());
        assertEquals(1, ScenePrefs.getTodayShowCount(SCENE));
        assertEquals(1, service.getQueries().size());
    }

    @Test
    public void refusalsReportTheirCodes() throws Exception {
        config.setCurrentAllowRcmdAppExit(false);
        // With app-exit recommendation off, a package trigger (type 2) is refused with code 3.
        loader.onPkgTrigger("com.example.app");
        assertEquals("error 2 3", next());
        config.setMaxShowCountOfOneDay(0);
        // A daily maximum of 0 refuses screen-on with the same code 3.
        assertEquals("error 1 3", screenOn());
        config.setMaxShowCountOfOneDay(3);
        // With no active network, screen-on is refused with code 4.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("error 1 4", screenOn());
    }

    @Test
    public void screenReceiverFollowsConfig() throws Exception {
        config.setCurrentAllowRcmdScreenOn(false);
        // refreshScreenReceiver rereads the config. With screen-on disabled, the broadcast gets no
        // callback and next times out with "none".
        loader.refreshScreenReceiver();
        assertEquals("none", screenOn());
    }

    @Test
    public void missingJumpActivityIsError1() throws Exception {
        config.setclsNotiJumpActivity(null);
        // Without a jump activity, screen-on fails with code 1.
        assertEquals("error 1 1", screenOn());
    }

    @Test
    public void dailyCountAndIntervalRules() throws Exception {
        config.setMaxShowCountOfOneDay(2);
        assertEquals("ready 1 0 first", screenOn());
        // shown less than 2 hours ago
        assertEquals("error 1 5", screenOn());
        config.setMaxShowCountOfOneDay(1);
        // Today's single show already meets a daily maximum of 1, so the result is code 3.
        assertEquals("error 1 3", screenOn());
        // last shown yesterday, with at least one day required between
        config.setMinShowDaysInterval(1);
        // This seeds a show of ad "other" exactly 86400000 ms, one day, before now.
        ScenePrefs.recordShow(SCENE, "other", System.currentTimeMillis() - 86400000L);
        assertEquals("error 2 5", trigger());
        config.setMinShowDaysInterval(0);
        // the cached ad was shown within its interval, and the load delay forbids a new load
        assertEquals("error 2 7", trigger());
    }

    private String trigger() throws Exception {
        loader.onPkgTrigger("com.example.app");
        return next();
    }

    @Test
    public void userProbabilityUsesAndroidIdBucket() throws Exception {
        // With probability 5000, the first Android ID is refused with code 3 and the second is
        // accepted; with probability 0, the second ID is refused as well.
        config.setUserProbability(5000);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234ffff");
        assertEquals("error 1 3", screenOn());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "12348000");
        assertEquals("ready 1 0 first", screenOn());
        config.setUserProbability(0);
        assertEquals("error 1 3", screenOn());
    }

    @Test
    public void failedLoadStoresRetryDelayThenRefusesWith7() throws Exception {
        service.setErrorCode(500);
        // The server's own code, 500, is reported as the error. ScenePrefs then holds one failure
        // and a load delay of 1800000 ms, which is 30 minutes.
        assertEquals("error 1 500", screenOn());
        assertEquals(1, ScenePrefs.getFailCount(SCENE));
        assertEquals(1800000L, ScenePrefs.getLoadDelay(SCENE));
        service.setErrorCode(0);
        // Within that delay, screen-on is refused with code 7 and sends no query, even though the
        // service now answers normally.
        assertEquals("error 1 7", screenOn());
        assertEquals(1, service.getQueries().size());
    }

    @Test
    public void filteredShowTypeAndSameAdIntervalGive6() throws Exception {
        // The first ad has app_show_type 1090, and "p1" is seeded as shown three hours ago; per
        // the test name, the screen-on result is code 6.
        service.setAdsFile(ads("[{\"pkg\":\"p2\",\"app_show_type\":1090},{\"pkg\":\"p1\",\"title\":\"first\"}]"));
        long shown = System.currentTimeMillis() - 3 * 3600000L;
        ScenePrefs.recordShow(SCENE, "p1", shown);
        assertEquals("error 1 6", screenOn());
        // With a 2-hour same-ad interval, the three-hour-old show no longer blocks "p1". The
        // loaded count is 1 when that seeded show fell on today, and 0 otherwise: at 01:00, three
        // hours earlier is yesterday, so the expected string ends "ready 2 0 first".
        config.setSameAdShowTimeIntervalH(2);
        assertEquals("ready 2 " + (ScenePrefs.isToday(shown) ? 1 : 0) + " first", trigger());
    }
}
