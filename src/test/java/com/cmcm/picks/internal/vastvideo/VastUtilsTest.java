/*
 * Checks the VastUtils helpers one group per test, using Robolectric's shadows for audio, the
 * package manager, started activities and the media metadata retriever. The groups are base64
 * decoding, spotting VAST markup, music volume, opening a URL, file length, a saved long,
 * object-stream round trips, video frames and orientation. CMAdManager is initialised before each
 * test so that the helpers have an application context.
 */
package com.cmcm.picks.internal.vastvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.cmcm.adsdk.CMAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VastUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CMAdManager.init(app, null);
    }

    @Test
    public void decodesBase64AndTellsVastData() {
        assertEquals("hello", VastUtils.decodeBase64("aGVsbG8="));
        // Null decodes to an empty string rather than throwing.
        assertEquals("", VastUtils.decodeBase64(null));
        assertTrue(VastUtils.isVastData("<VAST version=\"3.0\"/>"));
        // Only VAST markup counts: a URL that merely contains the word, or some other XML, is
        // expected to be rejected.
        assertFalse(VastUtils.isVastData("http://ads/VAST.xml"));
        assertFalse(VastUtils.isVastData("<xml/>"));
    }

    @Test
    public void readsMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals(3f, VastUtils.getCurrentVolume(app), 0f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), VastUtils.getMaxVolume(app), 0f);
    }

    @Test
    public void opensUrlInStockBrowserWhenInstalled() {
        // An empty URL is expected to start no activity at all.
        VastUtils.openInBrowser(app, "");
        assertNull(shadowOf(app).getNextStartedActivity());
        VastUtils.openInBrowser(app, "http://example.com/a");
        Intent any = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.com/a", any.getDataString());
        // With no stock browser installed, a plain view intent with no component is sent, so the
        // system can choose a handler.
        assertNull(any.getComponent());

        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        VastUtils.openInBrowser(app, "http://example.com/a");
        // Once the package com.android.browser is installed, the intent is expected to name its
        // BrowserActivity explicitly.
        assertEquals("com.android.browser.BrowserActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileLengthSavedNumbersAndObjectStreams() throws Exception {
        File file = new File(app.getCacheDir(), "f");
        Files.write(file.toPath(), new byte[42]);
        assertEquals(42, VastUtils.getFileLength(file.getPath()));
        // Counts this process's open descriptors on Linux before 50 more calls. An allowance of 25
        // tolerates unrelated descriptors but would catch one left open per call.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            VastUtils.getFileLength(file.getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        try {
            // A missing file is expected to throw rather than return 0.
            VastUtils.getFileLength(new File(app.getCacheDir(), "none").getPath());
            fail();
        } catch (Exception expected) {
        }

        // A key that was never saved reads back as 0.
        assertEquals(0, VastUtils.loadLong("k"));
        VastUtils.saveLong("k", 77L);
        assertEquals(77L, VastUtils.loadLong("k"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        VastUtils.writeObject(Arrays.asList("a", "b"), out);
        assertEquals(Arrays.asList("a", "b"), VastUtils.readObject(new ByteArrayInputStream(out.toByteArray())));
        // Three bytes that are not a serialized object stream are expected to give null rather
        // than an exception.
        assertNull(VastUtils.readObject(new ByteArrayInputStream(new byte[]{1, 2, 3})));
    }

    @Test
    public void takesVideoFrameAndOrientation() {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The shadow retriever returns this bitmap for the path at time 1; a path with no frame
        // gives null.
        ShadowMediaMetadataRetriever.addFrame("/videos/v.mp4", 1, frame);
        assertEquals(4, VastUtils.getVideoFrame("/videos/v.mp4").getWidth());
        assertNull(VastUtils.getVideoFrame("/videos/none.mp4"));

        // A null configuration is expected to give ORIENTATION_UNDEFINED.
        assertEquals(Configuration.ORIENTATION_UNDEFINED, VastUtils.getOrientation(null));
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(VastUtils.isLandscape(app));
    }
}
