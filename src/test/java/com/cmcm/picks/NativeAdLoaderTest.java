/*
 * Runs NativeAdLoader against a local AdServiceStub that answers from a JSON file in a temporary
 * folder, and checks how the loader fetches, hands out and throttles ads. Each test calls load,
 * which starts one loadAd and waits until the listener adds an entry. Loaded ads add their title
 * and failures add their error code to the same list, so the list keeps the order of the calls.
 * The setup serves ads "a", "b" with cache_time 0, and "c", and the first test expects "b" to be
 * skipped.
 */
package com.cmcm.picks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cmcm.adsdk.CMAdManager;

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
import java.util.ArrayList;
import java.util.List;

import adservice.AdServiceStub;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServiceStub service;
    private final List<Object> results = new ArrayList<Object>();
    private NativeAdLoader loader;

    @Before
    public void startService() throws Exception {
        service = new AdServiceStub(ads("[{\"title\":\"a\"},{\"title\":\"b\",\"cache_time\":0},{\"title\":\"c\"}]"), 0);
        CMAdManager.init(RuntimeEnvironment.getApplication(), service.getUrl());
        loader = new NativeAdLoader("1001");
        loader.setListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded(OrionNativeAd ad) {
                // Ads must be delivered on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(ad.getRawAd().getTitle());
            }

            @Override
            public void onFailed(int errorCode) {
                results.add(errorCode);
            }
        });
    }

    @After
    public void stopService() {
        service.stop();
    }

    private File ads(String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file;
    }

    private Object load() throws Exception {
        // The size is recorded before the call so the returned entry belongs to this call, even
        // when earlier results are already in the list.
        final int before = results.size();
        loader.loadAd();
        Wait.until(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void fetchesOneBatchAndHandsOutOneAdPerCallSkippingExpired() throws Exception {
        assertEquals("a", load());
        assertEquals("c", load());
        // Two loads but one query: the first call fetched the batch, and the second was served
        // from it.
        assertEquals(1, service.getQueries().size());
        // With setRequestCount never called, the request carries position 1001, ad type 2 and a
        // count of 10.
        assertTrue(service.getQueries().get(0).contains("posid=1001&adtype=2&count=10"));
        // the batch is used up and it had ads: the next call asks again
        assertEquals("a", load());
        // Only "c" was left after "a", so the third load queries again and gets "a" from the new
        // batch.
        assertEquals(2, service.getQueries().size());
    }

    @Test
    public void emptyAnswerGives114ThenBacksOffWith119() throws Exception {
        service.setAdsFile(ads("[]"));
        assertEquals(114, load());
        // The second call gets 119 without a new query, so the query count stays at 1.
        assertEquals(119, load());
        assertEquals(1, service.getQueries().size());
    }

    @Test
    public void code113BacksOffAndOtherErrorsKeepRetrying() throws Exception {
        service.setErrorCode(120);
        assertEquals(120, load());
        assertEquals(120, load());
        // Error 120 does not stop retries; each load queries the service again.
        assertEquals(2, service.getQueries().size());
        service.setErrorCode(113);
        assertEquals(113, load());
        // After 113, the next load gets 119 and the query count stays at 3.
        assertEquals(119, load());
        assertEquals(3, service.getQueries().size());
    }

    @Test
    public void requestCountReachesRequestOnlyWithin5To29BeforeFirstLoad() throws Exception {
        // Of 30, 5 and 4, only 5 is accepted, and 20, set after the first load, changes nothing.
        // The first two loads serve "a" and "c" from one batch, so the third load sends the second
        // query, and both queries ask for 5.
        loader.setRequestCount(30);
        loader.setRequestCount(5);
        loader.setRequestCount(4);
        load();
        loader.setRequestCount(20);
        load();
        load();
        assertTrue(service.getQueries().get(0).contains("count=5&"));
        assertTrue(service.getQueries().get(1).contains("count=5&"));
    }
}
