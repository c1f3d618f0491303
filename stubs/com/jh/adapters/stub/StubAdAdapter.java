// Stand-in for an ad network SDK's full-screen ads, which cannot be had here.
package com.jh.adapters.stub;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jh.adapters.AdAdapter;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.utils.DAULogger;

/** Fills a request after a short delay unless its ad unit id is empty. */
public class StubAdAdapter extends AdAdapter {
    public static final int ADPLAT_ID = 902;
    static final int ANSWER_DELAY_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingAnswer;

    public StubAdAdapter(Context ctx, AdConfig config, AdPlatDistribConfig platConfig) {
        super(ctx, config, platConfig);
    }

    @Override
    protected boolean startRequestAd(int reqCount) {
        final String unitId = adPlatConfig.adIdVals;
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
        }
        pendingAnswer = new Runnable() {
            @Override
            public void run() {
                // Fill depends only on whether the unit id is empty, after a fixed 200 ms, and
                // reqCount is ignored, whereas a network adapter would ask its ad server.
                if (TextUtils.isEmpty(unitId)) {
                    notifyRequestAdFail("no fill");
                } else {
                    notifyRequestAdSuccess();
                }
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

    @Override
    protected void onStopLoad() {
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
        }
        pendingAnswer = null;
    }

    @Override
    public void onResume() {
        DAULogger.LogDByDebug("StubAdAdapter onResume");
    }

    @Override
    public void onPause() {
        DAULogger.LogDByDebug("StubAdAdapter onPause");
    }

    @Override
    public void onBackPressed() {
        DAULogger.LogDByDebug("StubAdAdapter onBackPressed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DAULogger.LogDByDebug("StubAdAdapter onActivityResult " + requestCode + " " + resultCode);
    }
}
