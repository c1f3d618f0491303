/*
 * Robolectric tests of NativeAdController: each test registers adapter classes under "native" in
 * AdapterManager, builds a config of platforms, asks for two ads and waits for either the ad list
 * or an error string. They cover trying platforms by priority number, moving on after no fill or
 * when a platform's request count is at its cap, platforms tied at zero percent, and a newer
 * request surviving an older one's failure. The rotation runs on its own thread while the adapters
 * answer on the main looper, so request polls both.
 */
package com.jh.adgroup;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jh.adapters.NativeAd;
import com.jh.adapters.NativeAdAdapter;
import com.jh.adapters.stub.StubNativeAdapter;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.listeners.NativeAdCallback;
import com.jh.listeners.NativeAdListener;
import com.jh.manager.AdapterManager;
import com.jh.utils.AdsCountManager;
import com.weltaria.common.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdControllerTest {
    public static class Second extends StubNativeAdapter {
        public static final int ADPLAT_ID = 903;

        public Second(Context c, AdConfig a, AdPlatDistribConfig p, NativeAdListener l) {
            super(c, a, p, l);
        }
    }

    /**
     * Registration order, which lowerPriorityNumberIsTriedFirst shows does not decide the try
     * order.
     */
    static final List<Class<?>> BOTH = Arrays.asList(StubNativeAdapter.class, Second.class);
    Object result;
    NativeAdAdapter filled;
    /**
     * Above 1, request issues extra calls first, each 100 ms apart, to test overlapping requests.
     */
    int requests = 1;

    static AdPlatDistribConfig plat(int id, int priority, String unit, String limit) {
        AdPlatDistribConfig p = new AdPlatDistribConfig();
        p.platId = id;
        p.priority = priority;
        // Every platform gets weight by default; the zero-percent test overrides it.
        p.percent = 1;
        p.adIdVals = unit;
        p.timesLimit = limit;
        return p;
    }

    /** Requests 2 ads from the platforms (requests times, each while the last pends) and waits for the callback; returns the ads or the error. */
    Object request(List<Class<?>> classes, AdPlatDistribConfig... plats) throws Exception {
        // Replaces the registered native adapter classes, so an empty list leaves the controller
        // nothing to create.
        AdapterManager.getInstance().getAdapterClass().put("native", classes);
        AdConfig cfg = new AdConfig();
        cfg.adzType = 3;
        cfg.adzId = "z";
        cfg.reqOutTime = 30;
        cfg.skipOutTime = 5;
        cfg.adPlatDistribConfigs.addAll(Arrays.asList(plats));
        // The subclass records which adapter filled before passing results on, so a test can click
        // that adapter's ad.
        NativeAdController c = new NativeAdController(cfg, RuntimeEnvironment.getApplication(), new NativeAdCallback() {
            public void onReceiveNativeAdSuccess(List<NativeAd> list) { result = list; }
            public void onReceiveNativeAdFailed(String error) { result = error; }
        }) {
            @Override
            public void onReceiveNativeAdSuccess(NativeAdAdapter a, List<NativeAd> list) {
                filled = a;
                super.onReceiveNativeAdSuccess(a, list);
            }
        };
        for (int i = 1; i < requests; i++) {
            c.requestAds(2);
            // The pause lets the rotation thread start on the earlier request before the next one.
            Thread.sleep(100);
        }
        c.requestAds(2);
        // the rotation runs on its own thread, the adapters answer on the main looper
        for (int i = 0; i < 1000 && result == null; i++) {
            // Up to 1000 rounds of 20 ms looper time and 10 ms real sleep, about 10 s, before
            // returning a still-null result.
            shadowOf(Looper.getMainLooper()).idleFor(20, MILLISECONDS);
            Thread.sleep(10);
        }
        return result;
    }

    static String firstTitle(Object ads) {
        assertTrue(String.valueOf(ads), ads instanceof List);
        // Tests compare this with titles such as "unit-b #1", the first ad filled from unit-b.
        return ((List<NativeAd>) ads).get(0).getTitle();
    }

    @Test
    public void nextPlatformFillsAfterNoFillAndItsClickStopsInterstitials() throws Exception {
        UserApp.setAllowShowInter(true);
        // 901's empty unit gives no fill, so 903, next by priority, fills both ads.
        List<NativeAd> ads = (List<NativeAd>) request(BOTH, plat(901, 1, "", null), plat(903, 2, "unit-b", null));
        assertEquals(2, ads.size());
        assertEquals("unit-b #1", ads.get(0).getTitle());
        ((StubNativeAdapter) filled).performClick();
        assertFalse(UserApp.isAllowShowInter());
    }

    @Test
    public void failsWithoutAdaptersOrWhenNoPlatformFills() throws Exception {
        // With no adapter classes at all, the failure callback still arrives as a String.
        assertTrue(request(new ArrayList<Class<?>>(), plat(901, 1, "unit-a", null)) instanceof String);
        // Cleared so the next wait does not return the first test's error at once.
        result = null;
        assertTrue(request(BOTH, plat(901, 1, "", null), plat(903, 2, "", null)) instanceof String);
    }

    @Test
    public void platformAtItsRequestCapIsSkipped() throws Exception {
        // Records a request for platform 901 under a key that combines adzType 3 and that id, so
        // its cap of one is already reached.
        AdsCountManager.getInstance().setNumCount("3_901_0");
        assertEquals("unit-b #1", firstTitle(request(BOTH, plat(901, 1, "unit-a", "1,0,0,0"), plat(903, 2, "unit-b", null))));
    }

    @Test
    public void platformsTiedAtZeroPercentAreStillTried() throws Exception {
        AdPlatDistribConfig a = plat(901, 1, "unit-a", null), b = plat(903, 1, "unit-b", null);
        // With both percents 0 a weighted pick has no total; the test only requires that some
        // platform still fills.
        a.percent = b.percent = 0;
        firstTitle(request(BOTH, a, b));
    }

    @Test
    public void newRequestIsNotCutShortWhenTheOldOnesPlatformFails() throws Exception {
        // Two overlapping requests; 901's no fill on the first must not end the second before 903
        // fills it.
        requests = 2;
        assertEquals("unit-b #1", firstTitle(request(BOTH, plat(901, 1, "", null), plat(903, 2, "unit-b", null))));
    }

    @Test
    public void lowerPriorityNumberIsTriedFirst() throws Exception {
        // Priority 1 is tried before 2 even though 901 is listed first.
        assertEquals("unit-b #1", firstTitle(request(BOTH, plat(901, 2, "unit-a", null), plat(903, 1, "unit-b", null))));
    }
}
