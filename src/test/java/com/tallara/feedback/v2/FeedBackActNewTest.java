/*
 * Robolectric tests of FeedBackActNew, an activity showing a titled web page. It loads the online
 * URL, falls back to the offline URL when there is no network or the online load fails, and shows
 * a "Try again" error page when that fails too; in always-online mode it waits for online-config
 * sync and then loads the privacy URL from config. Helpers read private fields by reflection and
 * find views by their text after idling the looper. Further tests cover the JavaScript bridge and
 * the file chooser's permission dialog, picked results and camera output.
 */
package com.tallara.feedback.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltaria.common.pEdrp.LocalOnlineConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActNewTest {
    /**
     * The online page and the offline asset page every test intent carries.
     */
    static final String ON = "https://help.example/online.html", OFF = "file:///android_asset/offline.html";

    static ActivityController<FeedBackActNew> build(boolean alwaysOnline) {
        // Extras the activity reads: both URLs, a title, the always-online flag and the
        // privacy-page flag.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FeedBackActNew.class)
                .putExtra("onlineUrl", ON).putExtra("offlineUrl", OFF).putExtra("title", "Help")
                .putExtra("alwaysOnlineMode", alwaysOnline).putExtra("isPrivacyPage", true);
        // Returned before create, so a test can change the intent before setup.
        return Robolectric.buildActivity(FeedBackActNew.class, i);
    }

    static FeedBackActNew open() {
        return build(false).setup().get();
    }

    static void sync(boolean done) throws Exception {
        // OnlineConfigManager is reached by name and its syncFinished flag set directly, so tests
        // decide whether config sync has completed.
        Class<?> c = Class.forName("com.weltaria.common.pEdrp.OnlineConfigManager");
        Method m = c.getMethod("getInstance");
        m.setAccessible(true);
        Field f = c.getDeclaredField("syncFinished");
        f.setAccessible(true);
        f.set(m.invoke(null), done);
    }

    static WebView web(Activity a) throws Exception {
        // webView is private and null until the page layout is built, which the always-online test
        // waits for.
        Field f = FeedBackActNew.class.getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(a);
    }

    static View find(Activity a, String text) {
        // Runs pending main-looper work first so views added by posted tasks are found.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text views whose text contains the string, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    /** The error page's "Try again" is on screen, and the page layout is not. */
    static View assertErrorShown(Activity a) throws Exception {
        View btn = find(a, "Try again");
        // getGlobalVisibleRect is true only when part of the view is actually on screen.
        assertTrue(btn.getGlobalVisibleRect(new Rect()));
        WebView w = web(a);
        // Either no web view exists yet or its container is hidden.
        assertTrue(w == null || !((View) w.getParent()).isShown());
        return btn;
    }

    /** The page layout is on screen, and no error page is. */
    static void assertPageShown(Activity a) throws Exception {
        assertNull(find(a, "Try again"));
        assertTrue(((View) web(a).getParent()).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void loadsOnlineUrlUnderTitle() throws Exception {
        FeedBackActNew a = open();
        WebView w = web(a);
        // The online URL is loaded first, with JavaScript on for the page and its bridge.
        assertEquals(ON, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(find(a, "Help").isShown());
        assertPageShown(a);
    }

    @Test
    public void noNetworkLoadsOfflineUrl() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is read as no connection, so the offline URL is loaded instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(OFF, shadowOf(web(open())).getLastLoadedUrl());
    }

    @Test
    public void loadErrorFallsBackOfflineThenShowsErrorPageThatReloads() throws Exception {
        FeedBackActNew a = open();
        WebView w = web(a);
        ShadowWebView sw = shadowOf(w);
        // The older four-argument callback is treated as a page error: the online URL failing
        // switches to the offline one without an error page.
        sw.getWebViewClient().onReceivedError(w, -2, "down", ON);
        assertEquals(OFF, sw.getLastLoadedUrl());
        assertNull(find(a, "Try again"));

        // With the offline URL failing there is nowhere left to go, so the error page appears, and
        // Try again reloads the web view once.
        sw.getWebViewClient().onReceivedError(w, -2, "down", OFF);
        assertErrorShown(a).performClick();
        assertEquals(1, sw.getReloadInvocations());
        // A finished load removes the error page and shows the page layout again.
        sw.getWebViewClient().onPageFinished(w, OFF);
        assertPageShown(a);

        // A failed reload leaves one error page, which the next good load removes.
        sw.getWebViewClient().onReceivedError(w, -2, "down", OFF);
        assertErrorShown(a).performClick();
        sw.getWebViewClient().onReceivedError(w, -2, "down", OFF);
        assertErrorShown(a).performClick();
        sw.getWebViewClient().onPageFinished(w, OFF);
        assertPageShown(a);
    }

    @Test
    public void imageErrorKeepsPageAndPageErrorWithoutOfflineUrlShowsErrorPage() throws Exception {
        ActivityController<FeedBackActNew> c = build(false);
        // Removed before setup so the activity never sees an offline URL.
        c.get().getIntent().removeExtra("offlineUrl");
        FeedBackActNew a = c.setup().get();
        WebView w = web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // A failure not for the main frame, such as an image, leaves the page; a main-frame
        // failure with no offline URL goes straight to the error page.
        client.onReceivedError(w, request(false), null);
        assertPageShown(a);
        client.onReceivedError(w, request(true), null);
        assertErrorShown(a);
    }

    static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy implements WebResourceRequest; only isForMainFrame answers, and every
        // other call returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void alwaysOnlineShowsErrorPageThenPrivacyUrlAfterSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Config JSON stored where LocalOnlineConfig reads it, giving a privacy URL.
        app.getSharedPreferences("onlineSp", 0).edit()
                .putString("onlineJson", "{\"PrivacyPolicyUrl\":\"https://help.example/privacy\"}").commit();
        LocalOnlineConfig.init(app, null);
        // With sync unfinished, create alone already shows the error page.
        sync(false);
        ActivityController<FeedBackActNew> c = build(true).create();
        assertNotNull(find(c.get(), "Try again"));
        // Once sync is marked done, the privacy-page flag makes the activity load the config's
        // privacy URL, not the intent's online URL.
        sync(true);
        FeedBackActNew a = c.start().resume().visible().get();
        // Polls for up to 5 s of real time, idling the looper every 20 ms, until the web view
        // exists.
        long deadline = System.currentTimeMillis() + 5000;
        while (web(a) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("https://help.example/privacy", shadowOf(web(a)).getLastLoadedUrl());
        assertPageShown(a);
    }

    @Test
    public void bridgeGivesAppNameAndFinishes() throws Exception {
        FeedBackActNew a = open();
        // The bridge is registered under the JavaScript name FeedBackAct; its methods are called
        // here as the page would.
        FeedBackActNew.FeedBackJsBridge js = (FeedBackActNew.FeedBackJsBridge) shadowOf(web(a)).getJavascriptInterface("FeedBackAct");
        assertEquals(a.getPackageManager().getApplicationLabel(a.getApplicationInfo()), js.jsCallMobileGetAppName());
        js.jsCallMobileFinishActivity();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fileChooserAsksPermissionsAndHandsResultToPage() throws Exception {
        FeedBackActNew a = open();
        WebView w = web(a);
        ShadowActivity sa = shadowOf(a);
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        // With a camera rationale due, the chooser first explains in a dialog and starts no
        // activity.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertNull(sa.getNextStartedActivityForResult());
        // Declining hands the page a null result, which ends its pending file request.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertNull(got.get(0));

        // With both permissions granted, a system chooser starts at once.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri img = Uri.parse("content://media/external/images/1");
        for (Uri u : new Uri[]{img, null}) {
            shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
            ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
            // A picked image reaches the page as a one-element array; a cancel passes null.
            sa.receiveResult(r.intent, u == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(u));
        }
        assertEquals(3, got.size());
        assertArrayEquals(new Uri[]{img}, got.get(1));
        assertNull(got.get(2));

        // a camera writes the photo at the content URI it is given and returns no data
        ResolveInfo cam = new ResolveInfo();
        cam.activityInfo = new ActivityInfo();
        cam.activityInfo.packageName = "com.example.camera";
        cam.activityInfo.name = "com.example.camera.Shoot";
        // Registering a camera activity puts a capture intent among the chooser's initial intents.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        Intent shoot = (Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content URI, since file URIs may not be passed to other apps.
        assertEquals("content", out.getScheme());
        Field f = FeedBackActNew.class.getDeclaredField("imageFile");
        f.setAccessible(true);
        File photo = (File) f.get(a);
        // Creating the file imageFile names has the same effect as the camera writing the photo.
        assertTrue(photo.createNewFile());
        // With no returned data, the activity falls back to its own image file and hands the page
        // that file's URI.
        sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, got.get(3));
        // a recreated activity no longer knows the camera's file
        open().onActivityResult(999, Activity.RESULT_OK, null);
    }
}
