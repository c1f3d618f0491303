/*
 * Robolectric tests of FeedbackDialog: each test stores an online-config JSON, opens the dialog on
 * a fresh activity with a chosen ad play time, taps a first-level page and a reason, and checks
 * the code and seconds given to the listener and whether the activity finishes. They show that 40
 * s of play closes the activity for reasons 1 and 3 of the first page while 34 s does not, that
 * forceCloseNumKey caps such closes, and that the launcher activity is neither closed nor counted.
 * A last test checks the hidden platform toast on repeated taps.
 */
package com.elmevio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.pEdrp.LocalOnlineConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    FeedbackDialog d;
    String code;
    long secs = -1;

    /**
     * Writes the JSON where LocalOnlineConfig reads it and re-inits it; commit, unlike apply,
     * finishes the write before init reads.
     */
    static void cap(String json) {
        UserApp app = UserApp.curApp();
        app.getSharedPreferences("onlineSp", Context.MODE_PRIVATE).edit().putString("onlineJson", json).commit();
        LocalOnlineConfig.init(app, null);
    }

    static Activity act() {
        // setup drives the activity through create, start and resume so the dialog has a window to
        // attach to.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Opens the dialog on the activity, the ad having played for playedMs, and picks the page.
    void open(Activity a, long playedMs, String page) {
        // Reset first, so a listener call that never happens shows as a null code and -1 seconds
        // rather than an earlier run's values.
        code = null;
        secs = -1;
        // Setting the start time playedMs in the past gives the dialog that much play time; 40_000
        // makes it report 40 seconds.
        d = new FeedbackDialog(a, System.currentTimeMillis() - playedMs, "platformX");
        d.setFeedbackListener((text, c, s) -> { code = c; secs = s; });
        d.show();
        // Runs queued main-thread work so the dialog's views exist before the page is clicked.
        ShadowLooper.idleMainLooper();
        click(page);
    }

    View view(String id) {
        // Views are looked up by resource name through CtUrlHelper, so the test needs no compiled
        // ids.
        return d.findViewById(CtUrlHelper.getIdByName("id", id));
    }

    void click(String id) {
        // performClick returns false when the view has no click listener, and the assertion
        // message names the view.
        assertTrue(id, view(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void videoStuckAfter40sClosesTheAdPage() {
        cap("{}");
        Activity a = act();
        open(a, 40_000, "rl_feedback_first_level1");
        // The first page's first reason reads "Video stuck", its fifth reason row is hidden, and
        // the window spans 90% of the screen width, 972 px on a 1080 px screen.
        assertEquals("Video stuck", ((TextView) view("tv_feedback_reason1")).getText().toString());
        assertEquals(View.GONE, view("rl_feedback_reason5").getVisibility());
        int screen = a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen * 9 / 10, d.getWindow().getAttributes().width);
        click("rl_feedback_reason1");
        // The code is page index then reason index, both from zero: first page, first reason gives
        // "0_0".
        assertEquals("0_0", code);
        // Seconds are reported only when the activity is closed; every case that leaves it open
        // reports 0.
        assertEquals(40, secs);
        assertTrue(a.isFinishing());
        assertFalse(d.isShowing());
    }

    @Test
    public void under35sOrOtherIssueNothingIsClosed() {
        cap("{}");
        Activity a = act();
        open(a, 34_000, "rl_feedback_first_level1");
        click("rl_feedback_reason2");
        assertEquals("0_1", code);
        assertEquals(0, secs);
        assertFalse(a.isFinishing());
        assertFalse(d.isShowing());

        // The same activity is reused; reason 4 leaves it open even after 40 s.
        open(a, 40_000, "rl_feedback_first_level1");
        click("rl_feedback_reason4");
        assertEquals("0_3", code);
        assertEquals(0, secs);
        assertFalse(a.isFinishing());
    }

    @Test
    public void capReachedStopsForcedClose() {
        // A cap of one, given as a string; the first forced close uses it up.
        cap("{\"forceCloseNumKey\":\"1\"}");
        Activity a = act();
        open(a, 40_000, "rl_feedback_first_level1");
        click("rl_feedback_reason3");
        assertEquals("0_2", code);
        assertEquals(40, secs);
        assertTrue(a.isFinishing());

        Activity b = act();
        open(b, 40_000, "rl_feedback_first_level1");
        click("rl_feedback_reason1");
        assertEquals("0_0", code);
        // With the cap used, the same tap reports 0 seconds and keeps the activity open, though
        // the dialog still closes.
        assertEquals(0, secs);
        assertFalse(b.isFinishing());
        assertFalse(d.isShowing());
    }

    @Test
    public void mainActivityIsNeverFinishedNorCounted() {
        cap("{\"forceCloseNumKey\":\"1\"}");
        // An intent with MAIN and LAUNCHER marks this activity as the app's entry point.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity m = Robolectric.buildActivity(Activity.class, main).setup().get();
        open(m, 40_000, "rl_feedback_first_level1");
        click("rl_feedback_reason1");
        assertFalse(m.isFinishing());
        assertFalse(d.isShowing());

        // the refused close did not use up the cap of 1
        Activity a = act();
        open(a, 40_000, "rl_feedback_first_level1");
        click("rl_feedback_reason1");
        assertTrue(a.isFinishing());
    }

    @Test
    public void reportReasonGivesItsCodeAndBackReturns() {
        cap("{}");
        Activity a = act();
        open(a, 40_000, "rl_feedback_first_level2");
        assertEquals(View.VISIBLE, view("rl_feedback_reason5").getVisibility());
        click("tv_feedback_back");
        // Back removes the second page's views, returning the dialog to the first-level choice.
        assertNull(view("tv_feedback_back"));
        click("rl_feedback_first_level2");
        click("rl_feedback_reason5");
        // Second page, fifth reason, which that page shows and the first hides.
        assertEquals("1_4", code);
        assertEquals(0, secs);
        assertFalse(a.isFinishing());
        assertFalse(d.isShowing());
    }

    @Test
    public void sixQuickTapsToastThePlatform() {
        cap("{}");
        // a device's uptime is far above the 2 s window; Robolectric's clock starts near 0
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        open(act(), 40_000, "rl_feedback_first_level1");
        // Taps come 500 ms apart, so the fifth lands 2 s after the first.
        for (int i = 0; i < 5; i++) {
            click("tv_feedback_choose");
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        click("tv_feedback_choose"); // 2.5 s after the first
        assertNull(ShadowToast.getTextOfLatestToast());
        click("tv_feedback_choose"); // six taps within 2 s
        assertTrue(ShadowToast.getTextOfLatestToast().contains("platformX"));
        // The toast leaves the dialog open.
        assertTrue(d.isShowing());
    }
}
