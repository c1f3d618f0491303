/*
 * Robolectric tests of GroupAdController's grouped loading: platforms carry a groupId, group 2 is
 * tried when group 1 yields nothing, and show picks the lower group and, within a group, the
 * platform least shown for its percent. An empty ad unit stands for no fill throughout. Ctl builds
 * the controller as a caller would and routes adapter results back into it, and heard records the
 * show callbacks in order. Time is advanced on the main looper, so timeouts fire only through
 * idle.
 */
package com.jh.adgroup;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jh.adapters.AdAdapter;
import com.jh.adapters.stub.StubAdAdapter;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupAdControllerTest {
    /**
     * A second stub platform under its own id, so two groups or two members of one group can be
     * told apart in heard.
     */
    public static class Second extends StubAdAdapter {
        public static final int ADPLAT_ID = 904;

        public Second(Context c, AdConfig a, AdPlatDistribConfig p) {
            super(c, a, p);
        }
    }

    /** Never answers and ignores the timeout it is given. */
    public static class Mute extends StubAdAdapter {
        public static final int ADPLAT_ID = 905;

        public Mute(Context c, AdConfig a, AdPlatDistribConfig p) {
            super(c, a, p);
        }

        @Override
        protected boolean startRequestAd(int n) { return true; }

        @Override
        public void setReqOutTime(int ms) { super.setReqOutTime(0); }
    }

    /**
     * The controller's listener adds "success" or "failed" and each adapter adds "shown" with its
     * platform id.
     */
    final List<String> heard = new ArrayList<>();

    /** A grouped controller as a caller makes it. */
    class Ctl extends GroupAdController {
        /**
         * reqOut and skipOut are in seconds; eachTimeoutHasItsOwnFloor shows how they become
         * millisecond timeouts.
         */
        Ctl(double reqOut, double skipOut, AdPlatDistribConfig... plats) {
            config = new AdConfig();
            config.adzType = 2;
            config.adzId = "g";
            config.reqOutTime = reqOut;
            config.skipOutTime = skipOut;
            config.adPlatDistribConfigs.addAll(Arrays.asList(plats));
            adapters = Arrays.asList(StubAdAdapter.class, Second.class, Mute.class);
            init(RuntimeEnvironment.getApplication());
        }

        @Override
        public AdAdapter newDAUAdsdapter(Class<?> c, AdPlatDistribConfig item) {
            try {
                // Each adapter is built by reflection with the controller's context and config,
                // and its request result goes to onAdLoaded or onAdFailedToLoad as a real
                // adapter's would.
                final AdAdapter a = (AdAdapter) c.getConstructor(Context.class, AdConfig.class,
                        AdPlatDistribConfig.class).newInstance(ctx, config, item);
                a.setReaAdListener(new AdAdapter.AdRequestListener() {
                    public void ClickCallBack() {}
                    public void ReqCallBack(Boolean ok) {
                        if (ok) onAdLoaded(a); else onAdFailedToLoad(a, "no fill");
                    }
                    public void ShowCallBack() { heard.add("shown " + a.getAdPlatId()); }
                });
                return a;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void show() {
            show(new AdShowListener() {
                public void onAdSuccessShow() { heard.add("success"); }
                public void onAdFailedToShow(String error) { heard.add("failed"); }
            });
        }
    }

    static AdPlatDistribConfig plat(int id, int group, double percent, String unit) {
        AdPlatDistribConfig p = new AdPlatDistribConfig();
        p.platId = id;
        p.groupId = group;
        // Priority is the same for all, so only group, percent and show history decide.
        p.priority = 1;
        p.percent = percent;
        p.adIdVals = unit;
        return p;
    }

    static void idle(long ms) {
        // Advances the main looper's clock, running delayed tasks such as request and group
        // timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
    }

    @Test
    public void groupTwoLoadsAfterGroupOneHasNoFillAndShowsWithSuccessOnly() {
        Ctl c = new Ctl(300, 30, plat(902, 1, .5, ""), plat(904, 2, .5, "u2"));
        c.load();
        idle(1000);
        assertTrue(c.isLoaded());
        c.show();
        // "success" comes before the adapter's own show callback, and no "failed" is heard.
        assertEquals(Arrays.asList("success", "shown 904"), heard);
    }

    @Test
    public void lowerGroupIsShownFirst() {
        AdPlatDistribConfig one = plat(902, 1, .5, "");
        Ctl c = new Ctl(300, 30, one, plat(904, 2, .5, "u2"));
        c.load();
        idle(1000);
        // Group 1 had no fill in the first round, so only 904 is loaded; now 902 gets a unit and a
        // fresh round loads it too.
        one.adIdVals = "u1";
        c.requestAdapters();
        idle(1000);
        // Both are loaded, yet the lower group's 902 is shown though 904 loaded first.
        c.show();
        assertEquals(Arrays.asList("success", "shown 902"), heard);
    }

    @Test
    public void withinGroupTheLeastShownForItsPercentIsShown() {
        Ctl c = new Ctl(300, 30, plat(902, 1, .2, "u1"), plat(904, 1, .5, "u2"));
        c.load();
        idle(1000);
        c.show();
        // Closing the shown ad then requesting again refills before the second show.
        c.onAdClosed(c.mShowAdapter);
        c.requestAdapters();
        idle(1000);
        // After one show, 902 has 1 show for 20% against 904's 0 for 50%, so 904 is picked.
        c.show();
        assertEquals(Arrays.asList("success", "shown 902", "success", "shown 904"), heard);
    }

    @Test
    public void watchdogEndsGroupWhoseAdapterNeverAnswers() {
        Ctl c = new Ctl(300, 30, plat(905, 1, .5, "u1"), plat(902, 2, .5, "u2"));
        c.load();
        // Mute in group 1 never answers, so at 31 s group 2 still has nothing.
        idle(31000);
        assertFalse(c.isLoaded());
        idle(1500);
        // By 32.5 s the wait on group 1 has ended and group 2's platform has filled.
        assertTrue(c.isLoaded());
    }

    @Test
    public void showWithNothingCachedStartsNewRoundAtOnce() {
        AdPlatDistribConfig one = plat(902, 1, .5, "");
        Ctl c = new Ctl(300, 30, one);
        c.load();
        idle(1000);
        one.adIdVals = "u1";
        // Nothing is loaded, so show calls neither listener method and starts a new round at once,
        // which now fills.
        c.show();
        idle(1000);
        assertTrue(c.isLoaded());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void eachTimeoutHasItsOwnFloor() {
        Ctl c = new Ctl(120, 20);
        // skipOut 20 s gives a 60 s group timeout but 40 s gives 40 s; reqOut 120 s gives 120 s
        // but 50 s gives 300 s.
        assertEquals(60000, c.groupTimeout);
        assertEquals(120000, c.outRequestTimeout);
        c = new Ctl(50, 40);
        assertEquals(40000, c.groupTimeout);
        assertEquals(300000, c.outRequestTimeout);
    }
}
