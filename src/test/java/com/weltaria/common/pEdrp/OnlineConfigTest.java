/*
 * Checks how online config values are read from cache and synced from a server, under Robolectric.
 * Each test seeds two SharedPreferences files with put and initialises the config classes. Where a
 * local ConfigServerStub is involved, a test then calls refresh and polls with await, which keeps
 * draining the main looper so queued callbacks can run. The OnlineConfigManager instance outlives
 * each test, so tearDown stops its scheduler, the Volley queue and the server, and the refusal
 * test resets the manager's syncFinished flag by reflection.
 */
package com.weltaria.common.pEdrp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.weltaria.stub.ConfigServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServerStub stub;
    private RequestQueue queue;

    @After
    public void tearDown() {
        OnlineConfigManager mgr = OnlineConfigManager.getInstance();
        // shutdownNow interrupts running tasks and drops queued ones, so no sync scheduled in one
        // test runs on into the next.
        if (mgr.scheduler != null) mgr.scheduler.shutdownNow();
        if (queue != null) queue.stop();
        if (stub != null) stub.stop();
    }

    private void put(String prefs, String key, String json) {
        // commit writes synchronously, so the value is stored before the init calls that follow
        // read it.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, json).commit();
    }

    /**
     * Polls every 20 ms for up to 15 s and returns silently on timeout, leaving the failure to the
     * assertions.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric runs tasks posted to the main looper only when the test idles it, so
            // without this Volley's response delivery would never fire.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void refreshSyncsFromServerAndServesParams() throws Exception {
        // The server knows only "a", so after the sync "a" reads "served" while "b" keeps its
        // cached "old", as the getAllParams assertions check.
        stub = new ConfigServerStub(Collections.singletonMap("a", "served"));
        put("onlineSp", "onlineJson", "{\"a\":\"old\",\"b\":\"old\"}");
        OnlineConfig cfg = OnlineConfig.init(app);
        LocalOnlineConfig.init(app, null);
        OnlineConfigManager.init(app, queue = stub.newRequestQueue());
        cfg.refresh();
        await(cfg::isSyncFinished);

        assertTrue(cfg.isSyncFinished());
        assertEquals("served", OnlineConfig.getParam("a"));
        Map<String, String> all = OnlineConfig.getAllParams();
        assertEquals("served", all.get("a"));
        assertEquals("old", all.get("b"));
        assertTrue(Math.abs(OnlineConfig.getServerTime() - System.currentTimeMillis()) < 60000);
        assertEquals(TimeZone.getDefault().getID(), cfg.getServerTimeZone());
    }

    @Test
    public void getParamFallsBackFromNewToOldToEmpty() {
        put("onlineSp", "onlineJson", "{\"a\":\"old\",\"b\":\"old\"}");
        put("onlineSp2", "onlineJson2", "{\"a\":\"new\"}");
        LocalOnlineConfig.init(app, null);
        // A null queue is enough here, since only cached values are read and refresh is never
        // called.
        OnlineConfigManager.init(app, null);

        // "a" is in both files and the onlineSp2 value wins; "b" is only in onlineSp; "c" is in
        // neither and gives "" rather than null.
        assertEquals("new", OnlineConfig.getParam("a"));
        assertEquals("old", OnlineConfig.getParam("b"));
        assertEquals("", OnlineConfig.getParam("c"));
    }

    @Test
    public void refusedSyncKeepsCachedValues() throws Exception {
        stub = new ConfigServerStub(Collections.singletonMap("a", "served"));
        AtomicInteger sent = new AtomicInteger();
        // Volley calls this rewriter for every request: it counts the request, points it at the
        // local server instead of the vendor host, and turns "...&sign=a1b2" into "...&sign=0".
        HurlStack badSign = new HurlStack(url -> {
            sent.incrementAndGet();
            return url.replace(ConfigServerStub.VENDOR_URL, stub.getBaseUrl()).replaceAll("&sign=\\w+", "&sign=0");
        });
        // NoCache makes every request reach the server instead of being answered from a cache.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(badSign));
        queue.start();
        String cached = "{\"a\":\"cached\"}";
        put("onlineSp2", "onlineJson2", cached);
        OnlineConfig cfg = OnlineConfig.init(app);
        OnlineConfigManager mgr = OnlineConfigManager.init(app, queue);
        // syncFinished lives in the singleton; an earlier test (any class) may have set it.
        Field finished = OnlineConfigManager.class.getDeclaredField("syncFinished");
        finished.setAccessible(true);
        finished.setBoolean(mgr, false);
        cfg.refresh();
        // Waits until at least one request has gone out and the manager's syncPaused flag reads
        // false.
        await(() -> sent.get() > 0 && !mgr.syncPaused);

        assertTrue(sent.get() > 0);
        assertFalse(cfg.isSyncFinished());
        assertEquals("cached", OnlineConfig.getParam("a"));
        // The stored JSON must still be exactly what was seeded, so the refused sync wrote nothing
        // over it.
        assertEquals(cached, app.getSharedPreferences("onlineSp2", Context.MODE_PRIVATE).getString("onlineJson2", ""));
    }
}
