// Stand-in for an ad network SDK's native ads, which cannot be had here.
package com.jh.adapters.stub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jh.adapters.NativeAd;
import com.jh.adapters.NativeAdAdapter;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.listeners.NativeAdListener;
import com.jh.utils.DAULogger;

import java.util.ArrayList;
import java.util.List;

/** Answers a request after a short delay with ads made from its ad unit id. */
public class StubNativeAdapter extends NativeAdAdapter {
    public static final int ADPLAT_ID = 901;
    static final int ANSWER_DELAY_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingAnswer;

    public StubNativeAdapter(Context ctx, AdConfig config, AdPlatDistribConfig platConfig, NativeAdListener listener) {
        super(ctx, config, platConfig, listener);
    }

    @Override
    protected boolean startRequestAd(int reqCount) {
        final String unitId = adPlatConfig.adIdVals;
        // Ads are built locally from the unit id, max(1, reqCount) of them, so 0 still gives one
        // ("<unit> #1"), instead of being fetched from an ad server.
        final int count = Math.max(1, reqCount);
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
        }
        pendingAnswer = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(unitId)) {
                    notifyRequestAdFail("no fill");
                    return;
                }
                List<NativeAd> ads = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    ads.add(new NativeAd(unitId + " #" + i, "Ad " + i + " of " + unitId,
                            "https://example.com/ads/" + Uri.encode(unitId) + "/icon" + i + ".png"));
                }
                notifyRequestAdSuccess(ads);
            }
        };
        handler.postDelayed(pendingAnswer, ANSWER_DELAY_MS);
        return true;
    }

    @Override
    protected void showAd() {
        // Only reports the ad as shown, where a network adapter would display it.
        notifyShowAd();
    }

    public void performClick() {
        notifyClickAd();
    }

    @Override
    protected void onStopLoad() {
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
        }
        pendingAnswer = null;
    }

    @Override
    public void onResume() {
        DAULogger.LogDByDebug("StubNativeAdapter onResume");
    }

    @Override
    public void onPause() {
        DAULogger.LogDByDebug("StubNativeAdapter onPause");
    }

    @Override
    public void onBackPressed() {
        DAULogger.LogDByDebug("StubNativeAdapter onBackPressed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DAULogger.LogDByDebug("StubNativeAdapter onActivityResult " + requestCode + " " + resultCode);
    }
}
