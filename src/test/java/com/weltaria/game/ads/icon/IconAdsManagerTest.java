/*
 * Tests IconAdsManager against a local HTTP server that serves its images, with placements set
 * through the DBTNewFeedIconInfo entry of the online config preferences. Each test writes
 * placement JSON with init and waits with await until the big images are in the external cache,
 * where files are named by RequestSigner.sign of their URL. It then calls showIcon and inspects
 * the views under box, the activities started, the clipboard and the DBT-Statistics log. showIcon
 * answers with a positive handle when it shows something and 0 when it refuses, and the tests idle
 * the main looper before reading box.
 */
package com.weltaria.game.ads.icon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weltaria.common.pEdrp.LocalOnlineConfig;
import com.weltaria.common.utils.RequestSigner;
import com.weltaria.game.GameActHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IconAdsManagerTest {
    private static final String URL = "https://example.com/x";
    private Application app;
    private Activity act;
    private FrameLayout box;
    private HttpServer server;
    /**
     * Static because the static helpers pl and file build URLs from it; set again in each setUp
     * because the port changes.
     */
    private static String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        box = new FrameLayout(act);
        act.setContentView(box);
        // the image server: a 40x20 PNG at every path but /404
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            boolean ok = !x.getRequestURI().getPath().equals("/404");
            // A length of -1 tells HttpServer that no body follows, so /404 answers with headers
            // only.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sets DBTNewFeedIconInfo (single quotes for double) and inits the manager. */
    private IconAdsManager init(IconAdsManager m, String json) {
        app.getSharedPreferences("onlineSp", 0).edit()
                .putString("onlineJson", "{'DBTNewFeedIconInfo':" + json.replace('\'', '"') + "}").commit();
        LocalOnlineConfig.init(app, null);
        m.init(act, box);
        return m;
    }

    /** One placement with ad "a", its icon at /i and big image at /b; extra adds or overrides its fields. */
    private static String pl(String name, int status, String extra) {
        return "'" + name + "':{'status':" + status + ",'ads':[{'name':'a','daily_limit':9,'icon':'" + base + "/i','big_image':'"
                + base + "/b','url':'" + URL + "'" + extra + "}]}";
    }

    /** Where the image at path of the server is cached for placement. */
    private static File file(String placement, String path) throws Exception {
        return new File(GameActHelper.getExternalCacheDirPathStatic() + placement + "/" + RequestSigner.sign(base + path) + ".png");
    }

    /** Waits until each placement's big image is downloaded; its icon is fetched before it. */
    private static void await(String... placements) throws Exception {
        for (String p : placements) {
            // Up to 500 checks 10 ms apart, about 5 s per placement; on timeout it moves on
            // silently.
            for (int i = 0; i < 500 && !file(p, "/b").exists(); i++) Thread.sleep(10);
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private Intent started() {
        // Robolectric hands out each started intent once and gives null when none is left, so
        // successive calls see successive starts.
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void iconOpensBigImageThenUrlAndIsRemoved() throws Exception {
        IconAdsManager m = init(IconAdsManager.getInstance(), "{" + pl("p", 1, "") + "}");
        await("p");
        // After type 0 come width, height, left and top margin, which the assertion below reads
        // back as 50x60+7+8.
        int h = m.showIcon("p", 0, 50, 60, 7, 8);
        idle();
        assertTrue(h > 0);
        ViewGroup v = (ViewGroup) box.getChildAt(0);
        View icon = v.getChildAt(0);
        FrameLayout.MarginLayoutParams lp = (FrameLayout.MarginLayoutParams) icon.getLayoutParams();
        assertEquals("50x60+7+8", lp.width + "x" + lp.height + "+" + lp.leftMargin + "+" + lp.topMargin);
        // View id 1000 is the big image, which is absent until the icon is clicked.
        assertNull(v.findViewById(1000));
        icon.performClick();
        View big = v.findViewById(1000);
        // The big image is 80% of the screen width, truncated: a 1080-pixel display gives 864.
        assertEquals((int) (act.getResources().getDisplayMetrics().widthPixels * 0.8), big.getLayoutParams().width);
        big.performClick();
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
        // Clicking the big image opens the ad's url and detaches the big image from its parent.
        assertNull(big.getParent());
        m.removeIcon("p", h);
        idle();
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void dailyAndTotalLimitsStopShows() throws Exception {
        IconAdsManager m = init(new IconAdsManager(),
                "{" + pl("d", 1, ",'daily_limit':1") + "," + pl("t", 1, ",'total_limit':1") + "}");
        await("d", "t");
        assertTrue(m.showIcon("d", 0, 9, 9, 0, 0) > 0);
        assertEquals(0, m.showIcon("d", 0, 9, 9, 0, 0));
        assertTrue(m.showIcon("t", 0, 9, 9, 0, 0) > 0);
        assertEquals(0, m.showIcon("t", 0, 9, 9, 0, 0));
        // a new day resets the daily count, not the total one
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putInt("dbt_icon_ads_d_a_last_show_date", 1).putInt("dbt_icon_ads_t_a_last_show_date", 1).commit();
        assertTrue(m.showIcon("d", 0, 9, 9, 0, 0) > 0);
        assertEquals(0, m.showIcon("t", 0, 9, 9, 0, 0));
    }

    @Test
    public void disabledUnknownOrMissingImageGiveZero() throws Exception {
        IconAdsManager m = init(new IconAdsManager(),
                "{" + pl("off", 0, "") + "," + pl("m", 1, ",'icon':'" + base + "/404'") + "}");
        await("off", "m");
        assertFalse(file("m", "/404").exists());
        assertEquals(0, new IconAdsManager().showIcon("m", 0, 9, 9, 0, 0)); // before init
        assertEquals(0, m.showIcon("off", 0, 9, 9, 0, 0));
        assertEquals(0, m.showIcon("nope", 0, 9, 9, 0, 0));
        // m has its big image but no icon, and still gets 0.
        assertEquals(0, m.showIcon("m", 0, 9, 9, 0, 0));
        idle();
        assertEquals(0, box.getChildCount());
    }

    /** Shows the icon of a placement whose ad gets extra, clicks it and then its big image; returns the shown view. */
    private ViewGroup clickBigImage(String placement, String extra) throws Exception {
        IconAdsManager m = init(new IconAdsManager(), "{" + pl(placement, 1, extra) + "}");
        await(placement);
        assertTrue(m.showIcon(placement, 0, 9, 9, 0, 0) > 0);
        idle();
        ViewGroup v = (ViewGroup) box.getChildAt(0);
        v.getChildAt(0).performClick();
        v.findViewById(1000).performClick();
        return v;
    }

    @Test
    public void deeplinkOpensThroughBrowsableFiltersOnly() throws Exception {
        // The deeplink's selector, after SEL;, names a component of another app. The started
        // intent must keep ACTION_VIEW, gain CATEGORY_BROWSABLE and lose the selector, so only
        // activities whose filters accept browsable VIEW intents can receive it.
        clickBigImage("l", ",'deeplinks':['intent:#Intent;action=android.intent.action.VIEW;SEL;component=com.other/.Hidden;end']");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getSelector());
    }

    @Test
    public void promoCodeIsCopiedAndCardOpensLandingPage() throws Exception {
        ViewGroup v = clickBigImage("c", ",'promo_code':'CODE7'");
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("CODE7", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // With a promo code, clicking the big image copies the code and shows a card instead of
        // opening url.
        assertNull(started());
        // The card is the container's last child; its first child is a Button whose text mentions
        // the copy.
        ViewGroup card = (ViewGroup) v.getChildAt(v.getChildCount() - 1);
        assertTrue(((Button) card.getChildAt(0)).getText().toString().contains("copied"));
        card.performClick();
        assertEquals(URL, started().getDataString());
        // Clicking the card opens url and removes both the card and the big image.
        assertNull(card.getParent());
        assertNull(v.findViewById(1000));
    }

    @Test
    public void bigImageTypeWaitsAndReportsOnlyWhenShown() throws Exception {
        file("z", "/b").mkdirs(); // there but unreadable: legacy graphics would decode any bytes
        IconAdsManager m = init(new IconAdsManager(), "{" + pl("y", 1, "") + "," + pl("z", 1, "") + "}");
        await("y");
        // Requested right after the manager is created, the type-1 show adds nothing.
        m.showIcon("y", 1, 9, 9, 0, 0);
        idle();
        assertEquals(0, box.getChildCount());
        // 5 minutes after the manager's creation
        Field f = IconAdsManager.class.getDeclaredField("createTime");
        f.setAccessible(true);
        // 300001 ms is one millisecond more than 5 × 60 × 1000 ms.
        f.setLong(m, System.currentTimeMillis() - 300001);
        // z's cached path is a directory that cannot be decoded, so the call gives 0.
        assertEquals(0, m.showIcon("z", 1, 9, 9, 0, 0));
        idle();
        assertEquals(0, box.getChildCount());
        // Matches the show event of any placement, so neither call so far may have logged one.
        assertFalse(events().contains("a_zhanshi}"));
        m.showIcon("y", 1, 9, 9, 0, 0);
        idle();
        ViewGroup v = (ViewGroup) box.getChildAt(0);
        View big = v.findViewById(1000);
        assertNotNull(big.getParent());
        // The reporter logs the event id, a space and the params map, so this matches an event
        // ending in "y" with value a_zhanshi.
        assertTrue(events().contains("y {value=a_zhanshi}"));
        v.getChildAt(1).performClick(); // close button
        assertNull(big.getParent());
    }

    private static String events() {
        StringBuilder b = new StringBuilder();
        // Collects every message logged under the statistics reporter's tag, one per line.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("DBT-Statistics")) b.append(l.msg).append('\n');
        return b.toString();
    }
}
