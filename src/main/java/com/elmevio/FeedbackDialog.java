/*
 * Shows a two-level ad feedback dialog inside one window. The first level offers two buttons, and
 * each swaps in a shared second-level layout whose reason rows are relabelled and rewired either
 * for video playback problems or for reporting the ad. Each reason click passes a text and a
 * two-part code to the optional FeedbackListener and then dismisses the dialog. For the first
 * three playback reasons, the dialog may also finish the host Activity if at least 35 seconds have
 * elapsed since the start time and CountLimiter allows it. Six quick taps on the second level's
 * choose text show the ad platform in a toast.
 */
package com.elmevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jh.utils.DAULogger;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.utils.CommonUtil;

import java.lang.ref.WeakReference;

/**
 * 广告反馈Dialog
 */
public class FeedbackDialog extends Dialog {
    private String TAG = "CustomFeedbackDialog";
    /**
     * Static, so it can be passed to the super constructor call, which runs before any instance
     * field is initialised.
     */
    public static int dialogStyleId = CtUrlHelper.getIdByName("style", "MyFeedbackDialog");
    /**
     * Both second-level pages inflate the same layout, so the playback and report pages differ
     * only in the labels and listeners set afterwards.
     */
    public int firstLevelLayoutId = CtUrlHelper.getIdByName("layout", "content_ad_feedback_first_level"), // 第一级弹窗布局ID
            secondLevelLayoutId = CtUrlHelper.getIdByName("layout", "content_ad_feedback_second_level"); // 第二级弹窗布局ID
    /**
     * Filled in by initFirstLevelViews each time the first level is shown, and zero until then.
     */
    public int
            firstLevelLayout1Id, // 第一级弹窗的 视频播放问题 按钮layoutId
    firstLevelLayout2Id; // 第一级弹窗的 举报广告 按钮 layoutId

    /**
     * Resolved by initSecondLevelViews; the second-level click wiring looks up rows through these
     * ids, so they are only meaningful after that call.
     */
    public int
            textBackId,
            textChooseId,
            layoutReason1Id,
            layoutReason2Id,
            layoutReason3Id,
            layoutReason4Id,
            layoutReason5Id,
            textReason1Id,
            textReason2Id,
            textReason3Id,
            textReason4Id,
            textReason5Id;

    RelativeLayout firstLevelLayout1, firstLevelLayout2; // 第一级弹窗的按钮layout
    TextView backText, // "返回"的文本
            chooseText; // 选择原因的文本
    TextView reason1Text,
            reason2Text,
            reason3Text,
            reason4Text,
            reason5Text;
    /**
     * A six-slot sliding window of uptime timestamps, reset to null whenever either level is
     * rebuilt or the gesture fires.
     */
    long[] clickHits; // 记录连续多次点击的每次点击发生的时间
    long playSeconds; // 广告播放时间
    /**
     * Compared against System.currentTimeMillis, so the caller must pass a wall-clock millisecond
     * value from the same clock.
     */
    long startTime = 0; // 广告开始播放时间

    /**
     * Held weakly, so getHostContext returns null once the context has been collected;
     * forceCloseAdPage checks for that.
     */
    private WeakReference<Context> contextRef;
    public FeedbackListener feedbackListener; // 反馈回调
    String adPlatform; // 当前广告的平台

    /**
     * @param startTime 广告起始播放时间
     * @param platform  当前广告的平台
     */
    public FeedbackDialog(Context context, long startTime, String platform) {
        super(context, dialogStyleId);
        this.contextRef = new WeakReference<>(context);
        this.startTime = startTime;
        this.adPlatform = platform;
    }

    public Context getHostContext() {
        return contextRef.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "dailog onCreate");
        // The dialog always opens on the first level; the second level is reached only through the
        // two buttons.
        setContentView(firstLevelLayoutId);
        initFirstLevelViews();

        // Width becomes nine tenths of the screen width; for example, a 1080-pixel screen gives
        // 1080 * 9 / 10 = 972. Multiplying before dividing keeps integer truncation to one step.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(getHostContext()) * 9 / 10;
        getWindow().setAttributes(lp);

        // Tapping outside dismisses the dialog without any feedback callback, since the dismiss
        // listener only logs.
        setCanceledOnTouchOutside(true);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Log.d(TAG, "dailog setOnShowListener onShow");
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "dailog setOnDismissListener onDismiss");
            }
        });
    }

    private void initFirstLevelViews() {
        // Going back to the first level discards any partial tap sequence from the second level.
        clickHits = null;
        firstLevelLayout1Id = CtUrlHelper.getIdByName("id", "rl_feedback_first_level1");
        firstLevelLayout2Id = CtUrlHelper.getIdByName("id", "rl_feedback_first_level2");

        // findViewById searches the current content view, so these lookups must follow
        // setContentView(firstLevelLayoutId).
        firstLevelLayout1 = findViewById(firstLevelLayout1Id);
        firstLevelLayout2 = findViewById(firstLevelLayout2Id);

        firstLevelLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoProblemPage();
            }
        });
        firstLevelLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportAdPage();
            }
        });
    }

    /**
     * 显示 视频播放问题 页面
     */
    private void showVideoProblemPage() {
        Log.d(TAG, "click 视频播放问题");
        // setContentView inflates a fresh view tree, so the view fields must be re-resolved
        // immediately after it.
        setContentView(secondLevelLayoutId);
        initSecondLevelViews();

        // 设置 视频卡死
        int reason1StrId = CtUrlHelper.getIdByName("string", "video_stuck");
        // 设置 黑屏(或白屏)问题
        int reason2StrId = CtUrlHelper.getIdByName("string", "white_black_screen");
        // 设置 无法退出
        int reason3StrId = CtUrlHelper.getIdByName("string", "unable_to_exit");
        // 设置 其他视频问题
        int reason4StrId = CtUrlHelper.getIdByName("string", "other_video_issues");

        // The labels are resolved through the host context's resources rather than the dialog's.
        Context context = getHostContext();
        reason1Text.setText(context.getResources().getString(reason1StrId));
        reason2Text.setText(context.getResources().getString(reason2StrId));
        reason3Text.setText(context.getResources().getString(reason3StrId));
        reason4Text.setText(context.getResources().getString(reason4StrId));
        // Only four playback reasons exist, so the fifth row is hidden; the report page
        // re-inflates the layout, so that row is visible there again.
        findViewById(layoutReason5Id).setVisibility(View.GONE);


        // 视频卡死
        findViewById(layoutReason1Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // playSeconds is refreshed at click time. For example, a click 40,500 ms after
                // startTime gives 40, which passes the check, while 34,999 ms gives 34, which
                // fails. canForceClose is only consulted once the time test passes.
                updatePlaySeconds();
                if (playSeconds >= 35 && canForceClose()) { // 播放时间不少于35秒且未超过强制关闭次数，允许强制关闭广告页
                    if (feedbackListener != null) {
                        // The listener hears the real seconds only on this path and is called
                        // before the host Activity is finished. On the else path it always gets 0.
                        feedbackListener.onFeedback("视频卡死", "0_0", playSeconds);
                    }
                    forceCloseAdPage();
                } else {
                    // feedback 回调
                    Log.d(TAG, "播放时长小于35或者强制关闭次数超过上线,不强制关闭");
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback("视频卡死", "0_0", 0);
                    }
                }
                // Runs in both branches, so the dialog closes whether or not the ad was
                // force-closed.
                dismiss(); // 操作完成，关闭弹窗
            }
        });

        // 黑、白屏
        findViewById(layoutReason2Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same 35-second and limit rule as the stuck-video row.
                updatePlaySeconds();
                if (playSeconds >= 35 && canForceClose()) { // 播放时间不少于35秒且未超过强制关闭次数，允许强制关闭广告页
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback("黑屏、白屏", "0_1", playSeconds);
                    }
                    forceCloseAdPage();
                } else {
                    // feedback 回调
                    Log.d(TAG, "播放时长小于35或者强制关闭次数超过上线,不强制关闭");
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback("黑屏、白屏", "0_1", 0);
                    }
                }
                dismiss(); // 操作完成，关闭弹窗
            }
        });

        // 无法退出
        findViewById(layoutReason3Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same 35-second and limit rule as the stuck-video row.
                updatePlaySeconds();
                if (playSeconds >= 35 && canForceClose()) { // 播放时间不少于35秒且未超过强制关闭次数，允许强制关闭广告页
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback("无法退出", "0_2", playSeconds);
                    }
                    forceCloseAdPage();
                } else {
                    // feedback 回调
                    Log.d(TAG, "播放时长小于35或者强制关闭次数超过上线,不强制关闭");
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback("无法退出", "0_2", 0);
                    }
                }
                dismiss(); // 操作完成，关闭弹窗
            }
        });

        // 其它视频问题
        findViewById(layoutReason4Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    // This reason never attempts a force close, so its seconds are always 0.
                    feedbackListener.onFeedback("其他视频问题", "0_3", 0);
                }
                dismiss();
            }
        });
    }

    /**
     * 更新广告播放的时长（单位 秒）
     */
    private void updatePlaySeconds() {
        long time = System.currentTimeMillis();

        // Integer division truncates toward zero, so 35,999 ms counts as 35 seconds and a
        // startTime in the future gives a negative value.
        playSeconds = (time - startTime) / 1000;
        Log.d(TAG, "播放时长秒数：" + playSeconds);
    }

    /**
     * 是否在允许强制关闭的次数内
     * @return true:是，false:否
     */
    private boolean canForceClose() {
        boolean canForceClose = true;
        // Uses the same key that forceCloseAdPage increments, so each successful force close moves
        // this check closer to its limit.
        if (!CountLimiter.getInstance().isUnderLimit("forceCloseNumKey")) {
            canForceClose = false;
            Log.d(TAG, "强制关闭次数超过上限 ");
        }
        return canForceClose;
    }

    /**
     * 强制关闭广告页
     */
    private void forceCloseAdPage() {
        // The cast requires the host context to be an Activity or null.
        Activity currentAd = (Activity) getHostContext();
        Activity mainAct = getMainActivity();
        // Skips an Activity that is already finishing and the main Activity. The counter is
        // incremented only after an actual finish, so a refused attempt does not use up the quota.
        if (currentAd != null && !currentAd.isFinishing() && currentAd != mainAct) {
            Log.d(TAG, "强制退出广告页: " + currentAd);
            currentAd.finish();
            CountLimiter.getInstance().addCount("forceCloseNumKey");
        } else {
            Log.d(TAG, "其他原因，不能强制退出广告页 ");

        }
    }

    /**
     * 获取MainActivity
     */
    private Activity getMainActivity() {
        // May return null; the comparison in forceCloseAdPage then only excludes a null host,
        // which the first test already does.
        Activity activity = UserApp.curApp().getMainAct();// 获取主Activity
        if (activity != null) {
            DAULogger.LogDByDebug("游戏、代理、应用mainAct: " + activity);
        }
        return activity;
    }

    /**
     * 显示 举报广告 页面
     */
    private void showReportAdPage() {
        Log.d(TAG, "click 举报广告");
        // The same second-level layout is reused, so all five rows and their labels are set up
        // fresh here.
        setContentView(secondLevelLayoutId);
        initSecondLevelViews();

        // 设置 涉嫌抄袭
        int reason1StrId = CtUrlHelper.getIdByName("string", "plagiarism");
        // 设置 低俗色情
        int reason2StrId = CtUrlHelper.getIdByName("string", "vulgar_erotic");
        // 设置 违法违规
        int reason3StrId = CtUrlHelper.getIdByName("string", "violation_of_laws");
        // 设置 误导信息
        int reason4StrId = CtUrlHelper.getIdByName("string", "misleading_text");
        // 设置 诈骗诱导
        int reason5StrId = CtUrlHelper.getIdByName("string", "scams_fraud");
        Context context = getHostContext();
        reason1Text.setText(context.getResources().getString(reason1StrId));
        reason2Text.setText(context.getResources().getString(reason2StrId));
        reason3Text.setText(context.getResources().getString(reason3StrId));
        reason4Text.setText(context.getResources().getString(reason4StrId));
        reason5Text.setText(context.getResources().getString(reason5StrId));


        // 涉嫌抄袭
        findViewById(layoutReason1Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    // Report reasons always pass 0 seconds and never close the ad page.
                    feedbackListener.onFeedback("涉嫌抄袭", "1_0", 0);
                }
                dismiss();
            }
        });

        // 低俗色情
        findViewById(layoutReason2Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    feedbackListener.onFeedback("低俗色情", "1_1", 0);
                }
                dismiss();
            }
        });

        // 违法违规
        findViewById(layoutReason3Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    feedbackListener.onFeedback("违法违规", "1_2", 0);
                }
                dismiss();
            }
        });

        // 诱导点击
        findViewById(layoutReason4Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    feedbackListener.onFeedback("诱导点击", "1_3", 0);
                }
                dismiss();
            }
        });

        // 虚假欺诈
        findViewById(layoutReason5Id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // feedback 回调
                if (feedbackListener != null) {
                    feedbackListener.onFeedback("虚假欺诈", "1_4", 0);
                }
                dismiss();
            }
        });
    }

    /**
     * 初始化二级页面的View控件.
     */
    private void initSecondLevelViews() {
        // Entering either second-level page starts the tap detection from scratch.
        clickHits = null;
        textBackId = CtUrlHelper.getIdByName("id", "tv_feedback_back");
        textChooseId = CtUrlHelper.getIdByName("id", "tv_feedback_choose");
        layoutReason1Id = CtUrlHelper.getIdByName("id", "rl_feedback_reason1");
        layoutReason2Id = CtUrlHelper.getIdByName("id", "rl_feedback_reason2");
        layoutReason3Id = CtUrlHelper.getIdByName("id", "rl_feedback_reason3");
        layoutReason4Id = CtUrlHelper.getIdByName("id", "rl_feedback_reason4");
        layoutReason5Id = CtUrlHelper.getIdByName("id", "rl_feedback_reason5");
        textReason1Id = CtUrlHelper.getIdByName("id", "tv_feedback_reason1");
        textReason2Id = CtUrlHelper.getIdByName("id", "tv_feedback_reason2");
        textReason3Id = CtUrlHelper.getIdByName("id", "tv_feedback_reason3");
        textReason4Id = CtUrlHelper.getIdByName("id", "tv_feedback_reason4");
        textReason5Id = CtUrlHelper.getIdByName("id", "tv_feedback_reason5");

        // These fields point at the newly inflated views. Views from an earlier inflation, and
        // their listeners, are dropped with the old tree.
        backText = findViewById(textBackId);
        chooseText = findViewById(textChooseId);
        reason1Text = findViewById(textReason1Id);
        reason2Text = findViewById(textReason2Id);
        reason3Text = findViewById(textReason3Id);
        reason4Text = findViewById(textReason4Id);
        reason5Text = findViewById(textReason5Id);

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回
                Log.d(TAG, "click 返回");
                // Back re-inflates the first level, so the first-level buttons need their
                // listeners attached again by initFirstLevelViews.
                setContentView(firstLevelLayoutId);
                initFirstLevelViews();
            }
        });

        chooseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 触发显示当前广告SDK的平台（2秒内连续点击6次）
                detectRepeatedClick();
            }
        });
    }

    /**
     * 检测 chooseText 的连续点击事件
     */
    private void detectRepeatedClick() {
        // 数组长度 6 -- 代表需要连续点击的次数
        if (clickHits == null) {
            // A new array holds zeros. Until six taps have been recorded, clickHits[0] is 0 and
            // space equals the device uptime, which exceeds 2000 ms unless the device booted less
            // than two seconds ago.
            clickHits = new long[6];
        }
        //每次点击时，数组向前移动一位
        System.arraycopy(clickHits, 1, clickHits, 0, clickHits.length - 1);
        // 为数组最后一位赋值
        clickHits[clickHits.length - 1] = SystemClock.uptimeMillis();
        // Example: taps at uptime 10,000, 10,300, 10,600, 10,900, 11,200 and 11,500 give a space
        // of about 1,500 ms, which fires the gesture. A second uptimeMillis call is made here, so
        // space can slightly exceed the gap between the first and last tap.
        long space = SystemClock.uptimeMillis() - clickHits[0]; // 首末点击事件间隔时间（毫秒）
        Log.d(TAG, "clickHits[0]: " + clickHits[0] + " space: " + space);

        if (space <= 2000) {
            // Clearing the window means a seventh tap cannot fire again; six fresh taps within two
            // seconds are needed.
            clickHits = null;
            Log.d(TAG, "触发连续点击事件 platform: " + adPlatform);
            Toast.makeText(getHostContext(), "当前广告平台：" + adPlatform, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置反馈回调接口
     *
     * @param feedbackListener 反馈回调接口
     */
    public void setFeedbackListener(FeedbackListener feedbackListener) {
        // May be null; every call site checks for null. Because the listener is read at click
        // time, setting it after show still takes effect.
        this.feedbackListener = feedbackListener;
    }

    /**
     * onFeedback is invoked from click listeners on the UI thread, just before the dialog
     * dismisses itself.
     */
    public interface FeedbackListener {
        /**
         * 反馈信息接口
         *
         * @param reasonText 反馈的问题原因
         * @param code       说明：第一位数 0代表 视频播放问题，1代表 举报广告；第二位数 视频播放问题：0-视频卡死,1-黑屏、白屏,2-无法退出,3-其他视频问题；举报广告：0-涉嫌抄袭,1-低俗色情,2-违法违规,3-诱导点击,4-虚假欺诈
         * @param seconds    强制关闭广告页时的播放秒数，否则为0
         */
        void onFeedback(String reasonText, String code, long seconds);
    }
}
