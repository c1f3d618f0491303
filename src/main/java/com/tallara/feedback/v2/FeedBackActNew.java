/*
 * Shows one web page in a WebView under an optional title bar, and swaps in an error page with a
 * retry button when nothing can be loaded. onCreate styles the window, builds the title bar from
 * the intent extras and then picks a URL. In always-online mode the URL comes from the online
 * config: a 200 ms timer polls until its sync has finished, then loadOnlineConfig builds the page
 * on the UI thread. Otherwise checkAndLoadPage calls loadWebPage or showErrorPage. Load errors go
 * to fallbackToOffline, and reloadPage, together with onPageFinished, brings the page back. Page
 * file-chooser requests pass through a permission check and a camera-or-gallery chooser, and
 * onActivityResult returns the picked image to the stored callback.
 */
package com.tallara.feedback.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.net.NetworkUtil;
import com.weltaria.common.pEdrp.OnlineConfig;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.DebugLog;
import com.tallara.common.statistic.StatisticsReporter;
import com.tallara.feedback.FeedbackWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActNew extends Activity {
    private RelativeLayout errorView;
    /**
     * Set by fallbackToOffline when no fallback URL remains and cleared by reloadPage. While it is
     * true, onPageFinished keeps the error page up after a retry.
     */
    private boolean loadFailed = false;
    /**
     * URL that checkAndLoadPage and the retry path load. loadContent picks it, fallbackToOffline
     * may switch it from onlineUrl to offlineUrl, and loadOnlineConfig replaces it with a config
     * value.
     */
    private String currentUrl;
    private String onlineUrl;
    private String offlineUrl;
    private LinearLayout rootLayout;
    private String pageTitle;
    private TextView titleView;
    private FeedbackWebView webView;
    /**
     * Held from onShowFileChooser until onActivityResult clears it. While it is non-null, a
     * granted permission result reopens the chooser.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Target the camera apps write to for the current chooser request. onActivityResult uses it
     * when the result carries no data URI.
     */
    private File imageFile;
    /**
     * Set by a retry click so that the next onPageFinished can remove the error page. It stays
     * true until a page finishes without a recorded failure.
     */
    private boolean reloadPending = false;
    private int screenWidth;
    private int screenHeight;
    /**
     * Taken from the intent. When true, the URL comes from the online config instead of the intent
     * URLs, and retries go through polling instead of a reload.
     */
    private boolean alwaysOnline = false;
    private boolean isPrivacyPage = false;
    /**
     * The first loadOnlineConfig builds the page through checkAndLoadPage. Later calls reuse the
     * WebView or, when none exists, try loadWebPage directly.
     */
    boolean urlLoaded = false;
    /**
     * Counts timer ticks, starting at 1. Ticks with counts 1 to 8 check the sync state and the
     * tick with count 9 stops the timer, so the wait gives up after about 8 × 200 ms = 1.6 s.
     */
    private int pollCount = 1;
    private Timer pollTimer = null;
    private TimerTask pollTask = null;
    /**
     * Volatile because the timer thread writes it in stopPolling while the UI thread reads it in
     * reloadPage to ignore repeated retry clicks.
     */
    volatile boolean polling = false;

    /**
     * The order matters: initViews creates rootLayout and reads the URLs from the intent, and
     * loadContent needs both to pick a URL and to attach either the page or the error page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        initViews();
        loadContent();
    }

    /**
     * Builds the vertical root layout and, unless the intent extra hideTitle is true, a white
     * title bar with a back button and the centred title. With hideTitle, titleView stays null,
     * which is why every later title update checks it.
     */
    private void initViews() {
        rootLayout = new LinearLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(0xf3, 0xf3, 0xf3));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = this.getIntent();
        onlineUrl = intent.getStringExtra("onlineUrl");
        offlineUrl = intent.getStringExtra("offlineUrl");
        pageTitle = intent.getStringExtra("title");
        boolean hideTitle = intent.getBooleanExtra("hideTitle", false);
        alwaysOnline = intent.getBooleanExtra("alwaysOnlineMode", false);
        isPrivacyPage = intent.getBooleanExtra("isPrivacyPage", false);

        UserAppHelper.LogD("DBT-FeedBackAct", "onlineUrl:" + onlineUrl + ",offlineUrl:" + offlineUrl);
        DebugLog.log("DBT-FeedBackAct", "isAlwaysOnlineMode:" + alwaysOnline);

        // Screen size in pixels, read once here. The title width and the retry button size are
        // both derived from screenWidth.
        screenWidth = BaseActivityHelper.getScreenWidth(this);
        screenHeight = BaseActivityHelper.getScreenHeight(this);

        if (!hideTitle) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout titleLayout = new RelativeLayout(this);
            titleLayout.setBackgroundColor(Color.WHITE);
            rootLayout.addView(titleLayout, layoutParams);

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            ImageView backView = new ImageView(this);
            backView.setBackgroundResource(R.drawable.btn_back);
            titleLayout.addView(backView, relativeLayoutParams);
            backView.setOnClickListener(backClickListener);

            // The title gets 60% of the screen width and ends with an ellipsis when too long, for
            // example 0.6 × 1080 = 648 px on a screen 1080 px wide.
            relativeLayoutParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            titleView = new TextView(this);
            titleView.setText(pageTitle);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(16.0F);
            titleView.setTextColor(Color.BLACK);
            titleView.getPaint().setFakeBoldText(true);
            titleLayout.addView(titleView, relativeLayoutParams);
        }
    }


    /**
     * Chooses currentUrl from the intent URLs and then follows either the always-online path or a
     * direct load.
     */
    private void loadContent() {


        if (!TextUtils.isEmpty(onlineUrl)) {
            currentUrl = onlineUrl;
        }
        // The offline URL wins when there is no online URL or no network. Examples: both set and
        // connected gives onlineUrl; both set and offline gives offlineUrl; neither set leaves
        // currentUrl null, and checkAndLoadPage then shows the error page.
        if (!TextUtils.isEmpty(offlineUrl) && (TextUtils.isEmpty(onlineUrl) || !NetworkUtil.isNetworkConnected(this))) {
            currentUrl = offlineUrl;
        }

        // When the config sync has already finished, the page loads at once. Otherwise the error
        // page shows while the timer waits; if the sync never finishes, the error page stays until
        // the user retries.
        if (alwaysOnline) {
            if (OnlineConfig.getInstance().isSyncFinished()) {
                loadOnlineConfig();
            } else {
                showErrorPage();
                startPolling();
            }
        } else {
            checkAndLoadPage();
        }

    }

    /**
     * Shows the error page for an empty URL, or for an http or https URL without a network, or
     * when loadWebPage fails. Because of short-circuit evaluation, loadWebPage runs only when the
     * first two tests pass. A non-http URL, such as a local offline page, is tried even without a
     * network.
     */
    private void checkAndLoadPage() {
        boolean isNetworkConnected = NetworkUtil.isNetworkConnected(this);
        if (TextUtils.isEmpty(currentUrl) || !isNetworkConnected && this.currentUrl.startsWith("http") || !loadWebPage(currentUrl)) {
            showErrorPage();
        }
    }

    /**
     * From Lollipop on, the content is laid out behind the system bars and the bars get light
     * colours. From Marshmallow on, the light-status-bar flag is set so that the status bar icons
     * stay readable on white.
     */
    private void setupWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.rgb(0xf5, 0xf5, 0xf5));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().
                    setSystemUiVisibility(0);
        }
    }

    /**
     * Polls the online config sync on the timer's own thread, starting at once and repeating every
     * 200 ms. Synchronized with stopPolling so that the timer fields are not swapped while being
     * cancelled.
     */
    private synchronized void startPolling() {
        polling = true;
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                DebugLog.log("DBT-FeedBackAct", "定时器load....params...>" + pollCount);

                // Example: with pollCount at 3 and the sync not finished, the count becomes 4 and
                // the next tick comes 200 ms later. When the sync has finished, polling stops
                // before loadOnlineConfig hands the page load to the UI thread.
                if (pollCount < 9) {
                    if (OnlineConfig.getInstance().isSyncFinished()) {
                        DebugLog.log("DBT-FeedBackAct", "定时器检测到参数已经获取到");
                        stopPolling();

                        loadOnlineConfig();
                        return;
                    }

                    ++pollCount;
                } else {
                    DebugLog.log("DBT-FeedBackAct", "超时，定时器终止检测网络获取状态");
                    stopPolling();
                    return;
                }
            }
        };
        DebugLog.log("DBT-FeedBackAct", "start  timer");
        pollTimer.schedule(pollTask, 0, 200);
    }

    /**
     * Cancelling from inside the running task is allowed and stops later ticks. Resetting
     * pollCount to 1 gives the next startPolling the full eight checks.
     */
    private synchronized void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        pollCount = 1;
        polling = false;
    }

    /**
     * Reads the privacy or the terms URL from the online config, depending on the intent flag. It
     * can run on the timer thread, so all view work is posted to the UI thread.
     */
    void loadOnlineConfig() {
        currentUrl = BaseActivityHelper.getOnlineConfigParams(isPrivacyPage ? "PrivacyPolicyUrl" : "TermsServiceUrl");
        DebugLog.log("DBT-FeedBackAct", "initOrReloadUrl.....>" + currentUrl);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!urlLoaded) {
                    checkAndLoadPage();
                    urlLoaded = true;
                } else if (webView != null) {
                    webView.loadUrl(currentUrl);
                } else if (NetworkUtil.isNetworkConnected(FeedBackActNew.this) && !TextUtils.isEmpty(currentUrl)) {
                    loadWebPage(currentUrl);
                }
            }
        });
    }

    /**
     * Builds a green, square-cornered bar wrapped in a horizontal ClipDrawable. The drawable
     * level, from 0 to 10000, sets the visible share of the width, so level 5000 shows the left
     * half.
     */
    public static LayerDrawable getProgressBarLayerDrawable() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(0.0F);
        bg.setColor(Color.rgb(0x53, 0xbd, 0x4c));
        Drawable childDrawables[] = new Drawable[1];
        childDrawables[0] = new ClipDrawable(bg, 2, ClipDrawable.HORIZONTAL);
        return new LayerDrawable(childDrawables);
    }

    /**
     * Handles a failed main page load. An online page that fails switches once to the offline URL
     * in the same WebView. Any other failure, such as the offline URL or a config URL failing,
     * marks loadFailed, hides the WebView's container and shows the error page.
     */
    private void fallbackToOffline() {
        if (webView == null) {
            return;
        }
        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }
        // Example: onlineUrl fails, so currentUrl becomes offlineUrl and loads. If that fails as
        // well, currentUrl no longer equals onlineUrl, so the error branch runs.
        if (currentUrl.equals(onlineUrl) && !TextUtils.isEmpty(offlineUrl)) {
            currentUrl = offlineUrl;
            webView.loadUrl(currentUrl);
        } else {
            UserAppHelper.LogD("DBT-FeedBackAct", "展示网页请求失败");
            this.loadFailed = true;
            ((View) webView.getParent()).setVisibility(View.GONE);
            showErrorPage();
        }
    }

    /**
     * Shared by every WebView that loadWebPage creates. It keeps link clicks inside the page and
     * routes load failures to fallbackToOffline.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //使用WebView加载显示url
            view.loadUrl(url);
            //返回true
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only after a reload click: the error page is removed and the page layout shown
            // again only if no load error was recorded since reloadPage cleared loadFailed.
            if (reloadPending) {
                if (!loadFailed) {
                    if (errorView != null && errorView.getParent() != null)
                        ((ViewGroup) errorView.getParent()).removeView(errorView);
                    ((View) view.getParent()).setVisibility(View.VISIBLE);
                    reloadPending = false;
                }
            }
            super.onPageFinished(view, url);
        }

        // Cancelling the handler aborts the page load. The failure is then handled like any other
        // load error.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            fallbackToOffline();
        }

        // This older error callback is the one WebView calls on versions before API 23.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            fallbackToOffline();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or script leaves the page; only the page itself falls back.
            if (request.isForMainFrame()) {
                fallbackToOffline();
            }
        }
    };

    /**
     * Connects the page's file input, its alerts and its title to the activity.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Returning true tells WebView that the callback will be answered later. It is
            // answered in onActivityResult or by the cancel button of the permission dialog, or
            // reused when permission is granted.
            fileUploadCallback = filePathCallback;
            openImageChooser();
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int p) {
            super.onProgressChanged(webView, p);
        }

        // The alert text is shown as a toast instead of a dialog. Cancelling the result lets the
        // page's script carry on at once.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (message != null) {
                showToast(message);
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        // Page titles that are only a file name, ending in .html or .htm, count as empty. Example:
        // with the intent title "Help", a page titled "index.html" keeps "Help", while a page
        // titled "FAQ" shows "FAQ".
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title == null) {
                title = "";
            } else if (title.endsWith(".html") || title.endsWith(".htm")) {
                title = "";
            }
            if (pageTitle != null && !pageTitle.isEmpty() && title.isEmpty()) {
                if (titleView != null) {
                    titleView.setText(pageTitle);
                }
            } else {
                if (titleView != null)
                    titleView.setText(title);
            }
        }
    };

    /**
     * Request code for the image chooser. onActivityResult treats every other code as a cancel.
     */
    private static final int GET_IMAGE = 999;

    /**
     * The request code and the result arrays are ignored, and both permissions are checked again
     * directly. The chooser reopens only if both are granted and a file request is still waiting;
     * otherwise the dialog names the permissions that are still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (fileUploadCallback != null)
                openImageChooser();
        } else {
            showPermissionDialog(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED,
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera app that writes to EXTRA_OUTPUT usually returns no data URI, so the file
        // prepared in openImageChooser is used if it exists. A recreated activity no longer knows
        // that file. Any other request code, including the return from the settings screen,
        // delivers null.
        if (requestCode == GET_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                deliverFileResult(data.getData());
            } else {
                if (imageFile != null && imageFile.exists()) {
                    deliverFileResult(Uri.fromFile(imageFile));
                } else {
                    deliverFileResult(null);
                }
            }
        } else {
            deliverFileResult(null);
        }
        // Cleared after each result so that the callback gets at most one answer for its request.
        fileUploadCallback = null;
    }

    /**
     * Wraps one URI in an array, or passes null, which WebView takes as a cancelled choice. With
     * no waiting callback, the call does nothing.
     */
    private void deliverFileResult(@Nullable Uri uri) {
        if (fileUploadCallback != null) {
            Uri uris[] = uri != null ? new Uri[]{uri} : null;
            fileUploadCallback.onReceiveValue(uris);
        }
    }

    /**
     * Returns true only when both the camera and storage permissions are granted. Otherwise it
     * either shows the explanation dialog, when the system asks for a rationale, or requests both
     * permissions with code 998, and returns false so that the caller stops.
     */
    private boolean checkCameraPermissions() {
        boolean needCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean needReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needCameraPermission || needReadPermission) {
            boolean cameraShouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            boolean readShouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (cameraShouldShowRationale || readShouldShowRationale) {
                showPermissionDialog(needCameraPermission, needReadPermission);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 998);
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a chooser with a gallery picker as its main intent and one explicit capture intent
     * for each installed camera activity. The result comes back in onActivityResult under
     * GET_IMAGE.
     */
    private void openImageChooser() {
        if (!checkCameraPermissions()) {
            return;
        }
        // Lives in the app's own external pictures directory. The FileProvider authority is the
        // package name plus ".fileprovider", so a provider with that authority has to cover this
        // path.
        File imageStorageDir = new File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // The name includes the current time, so each request gets its own file. Camera apps write
        // the photo here through EXTRA_OUTPUT, a content URI that grants them write access.
        imageFile = new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own explicit intent, so that the output URI and the write
        // grant go straight to it. Through EXTRA_INITIAL_INTENTS these appear in the chooser
        // beside the gallery picker.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntents.add(intent);
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, GET_IMAGE);
    }

    /**
     * Builds the message from fixed fragments that name the camera permission, the storage
     * permission or both joined, between a shared prefix and suffix. The dialog cannot be
     * dismissed by touching outside it, so one of its two buttons must be chosen.
     */
    private void showPermissionDialog(final boolean needCameraPermission, boolean needReadPermission) {
        StringBuilder permissions = new StringBuilder("需要开启");
        if (needCameraPermission) {
            permissions.append("相机权限");
        }
        if (needReadPermission) {
            if (needCameraPermission) {
                permissions.append("以及存储权限");
            } else {
                permissions.append("存储权限");
            }
        }
        permissions.append("才能使用上传图片功能");
        new AlertDialog.Builder(this).setMessage(permissions.toString()).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // The settings screen returns under request code 997, so onActivityResult hands
                // null to any waiting callback.
                startActivityForResult(intent, 997);
            }
        }).setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Answers the waiting file request with null, which cancels the page's file input.
                deliverFileResult(null);
            }
        }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The back key is handled on release and goes the same way as onBackPressed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }


    /**
     * While a page is still loading (progress below 100), back only stops the load. Once the page
     * has finished, back steps through the WebView history and closes the activity when there is
     * none. Without a WebView, back closes the activity.
     */
    private void handleBack() {
        if (webView != null) {
            if (webView.getProgress() < 100) {
                webView.stopLoading();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        } else {
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
            }
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
        }
    };

    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FeedBackActNew.this.finish();
        }
    };


    /**
     * Builds the error layout in code: an empty anchor view in the centre, the retry button below
     * it and the error image above the button. The ids 7, 8 and 6 only serve as the RelativeLayout
     * anchors.
     */
    @SuppressLint("ResourceType")
    private void showErrorPage() {
        DebugLog.log("DBT-FeedBackAct", "展示失败界面....>" + currentUrl);
        // Replaces any earlier error layout. The page layout is hidden or absent, so the error
        // page takes the room below the title.
        rootLayout.removeView(errorView);
        errorView = new RelativeLayout(this);
        errorView.setBackgroundColor(Color.rgb(245, 245, 245));
        rootLayout.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View viewCenter = new View(this);
        viewCenter.setId(7);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        errorView.addView(viewCenter, layoutParams);

        TextView btnReload = new TextView(this);
        btnReload.setText(getResources().getString(R.string.try_again));
        btnReload.setBackgroundResource(R.drawable.bg_button_reload);
        btnReload.setTextSize(16);
        btnReload.setGravity(Gravity.CENTER);
        btnReload.setTextColor(Color.parseColor("#3875F6"));
        btnReload.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        btnReload.setId(8);
        // The button is 53% of the screen width with a 4.2:1 ratio, for example 1080 px gives 572
        // × 136 px.
        int buttonWidth = (int) (0.53f * screenWidth);
        int buttonHeight = (int) (buttonWidth / 4.2f);
        layoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, viewCenter.getId());
        layoutParams.setMargins(0, CommonUtil.dip2px(this, 60.0F), 0, 0);
        errorView.addView(btnReload, layoutParams);

        ImageView ivError = new ImageView(this);
        ivError.setImageDrawable(getResources().getDrawable(R.drawable.dbtsdk_ic_net_error2));
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ABOVE, btnReload.getId());
        // The negative bottom margin pulls the image 40 px down over the area above the button.
        layoutParams.setMargins(0, 0, 0, -40);
        ivError.setId(6);
        errorView.addView(ivError, layoutParams);

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
    }

    /**
     * Retries after an error and sets reloadPending, so that onPageFinished removes the error page
     * once a load succeeds. It also puts the intent title back in place of any title left by a
     * failed page.
     */
    private void reloadPage() {

        DebugLog.log("DBT-FeedBackAct", "点击刷新....>");
        reloadPending = true;
        loadFailed = false;
        if (titleView != null) {
            titleView.setText(pageTitle);
        }
        if (alwaysOnline) {
            if (polling) {
                DebugLog.log("DBT-FeedBackAct", "定时器已经启动，请勿重复点击");
                return;
            }

            // Asks the online config to sync again only if it has not finished. Polling starts
            // either way, and an already finished sync is picked up on the first tick.
            if (!OnlineConfig.getInstance().isSyncFinished()) {
                if (OnlineConfig.getInstance().triggerSync()) {
                    DebugLog.log("DBT-FeedBackAct", "重启在线参数请求成功");
                } else {
                    DebugLog.log("DBT-FeedBackAct", "重启在线参数请求失败，请求中");
                }
            }
            startPolling();
        } else {
            // With an existing WebView, the reload repeats the last load, which after a fallback
            // is the offline page. Without a network or a URL, the click does nothing here.
            if (webView != null) {
                webView.reload();
            } else {
                if (NetworkUtil.isNetworkConnected(this) && !TextUtils.isEmpty(currentUrl)) {
                    loadWebPage(currentUrl);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates a new WebView on every call, adds its container to the root layout and starts the
     * load. An AndroidRuntimeException while creating or setting up the WebView returns false, and
     * checkAndLoadPage then shows the error page.
     */
    private boolean loadWebPage(String url) {
        try {
            DebugLog.log("DBT-FeedBackAct", "开始展示界面....>" + url);
            // The content layout takes the room below the title in place of the error page. It
            // is added only once the WebView exists.
            RelativeLayout contentLayout = new RelativeLayout(this);
            webView = new FeedbackWebView(this);
            rootLayout.removeView(errorView);
            rootLayout.addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            webView.loadUrl(url);
            // The page reaches FeedBackJsBridge's annotated methods through the JavaScript object
            // named "FeedBackAct".
            webView.addJavascriptInterface(new FeedBackJsBridge(this), "FeedBackAct");
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            contentLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Added after the WebView, so RelativeLayout draws it on top: an 80 px strip stretched
            // across the top of the page.
            ImageView backgroundTopRound = new ImageView(this);
            backgroundTopRound.setScaleType(ImageView.ScaleType.FIT_XY);
            backgroundTopRound.setImageResource(R.drawable.img_top);
            contentLayout.addView(backgroundTopRound, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));

        } catch (AndroidRuntimeException e) {
            UserAppHelper.LogD("DBT-FeedBackAct", "网页创建失败");
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private void showToast(String msg) {
        UserAppHelper.showToast(this, msg);
    }


    /**
     * Pins the font scale to 1, so that sp text sizes ignore the system font size setting.
     * Example: at fontScale 1.3 and density 3, 16 sp would be 62.4 px, and here it stays 48 px.
     * Every getResources call in this activity, including the error page, gets these resources.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        if (res != null && config.fontScale != 1) {
            config.fontScale = 1;
            Context newContext = createConfigurationContext(config);
            res = newContext.getResources();
            dm.scaledDensity = dm.density * config.fontScale;
        }
        return res;
    }


    /**
     * 获取js返回参数类
     */

    class FeedBackJsBridge {
        /**
         * Used for the UI-thread hop and as the context for the toast, finish and app name calls.
         */
        private Activity activity;

        FeedBackJsBridge(Activity activity) {
            this.activity = activity;
        }

        /**
         * 接收来自js的消息，用于调用Toast显示
         */
        @JavascriptInterface
        public void jsCallMobileShowToast(final String msg) {
            // JavaScript interface methods run on a WebView background thread, so the toast is
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * 接收来自js的消息，用于finish掉Activity
         */
        @JavascriptInterface
        public void jsCallMobileFinishActivity() {
            // Finishing is posted to the UI thread for the same reason and closes the activity
            // directly, without the WebView history steps that handleBack takes.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
        }

        /**
         * 接收来自js的消息，用于上报事件
         */
        @JavascriptInterface
        public void onNewEvent(String event, String par) {
            // An empty or null parameter string is sent as "{}", so the reporter always gets a
            // JSON object text.
            StatisticsReporter.reportEvent(event, TextUtils.isEmpty(par) ? "{}" : par, new int[]{1});
        }

        /**
         * Returns the app name to the page's script as the direct return value of the call.
         */
        @JavascriptInterface
        public String jsCallMobileGetAppName() {
            String appName = CommonUtil.getAppName(activity);
            DebugLog.log("DBT-FeedBackAct", "jsCallMobileGetAppName == " + appName);
            return appName;
        }
    }
}
