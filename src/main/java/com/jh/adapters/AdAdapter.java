/*
 * Drives one ad platform through a request cycle. handle marks the adapter as requesting, calls
 * the subclass's startRequestAd and arms a main-thread timeout. The subclass later answers through
 * notifyRequestAdSuccess or notifyRequestAdFail. Only the first answer while a request is pending
 * changes state and reaches the AdRequestListener. A loaded adapter is shown with startShowAd and
 * goes back to idle on notifyCloseAd, while stopLoad cancels everything. The state field, guarded
 * by the instance lock, is what tells real answers apart from late callbacks and the timeout.
 */
package com.jh.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.utils.DAULogger;

/** One ad platform's adapter: request state, request timeout and callbacks to the rotation. */
public abstract class AdAdapter {
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUEST = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_SHOW = 4;

    protected Context ctx;
    protected AdConfig adzConfig;
    protected AdPlatDistribConfig adPlatConfig;
    protected int rotaTimeOut;

    /**
     * Handler on the main looper, so the timeout fires on the UI thread whichever thread called
     * handle.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int state = STATE_IDLE;
    private volatile int reqOutTime;
    private int showNum;
    private AdRequestListener reqListener;

    /**
     * Goes through notifyRequestAdFail, which subclasses may override. There it is ignored if an
     * answer already arrived.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyRequestAdFail("timeout");
        }
    };

    public AdAdapter(Context ctx, AdConfig config, AdPlatDistribConfig platConfig) {
        this.ctx = ctx;
        this.adzConfig = config;
        this.adPlatConfig = platConfig;
        // Converts seconds to whole milliseconds: a skipOutTime of 2.5 gives 2500.
        this.rotaTimeOut = (int) (config.skipOutTime * 1000);
        // The request timeout starts equal to the rotation timeout. setReqOutTime can change it
        // later, and reSetConfig does not.
        this.reqOutTime = rotaTimeOut;
    }

    /** Starts loading an ad; false when the request cannot be started. */
    protected abstract boolean startRequestAd(int reqCount);

    /** Displays the loaded ad. */
    protected abstract void showAd();

    /** Called by stopLoad: drops a pending request or loaded ad. */
    protected abstract void onStopLoad();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onBackPressed();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public boolean handle(int reqCount) {
        synchronized (this) {
            // Drops any timeout left from an earlier request so it cannot fail this one.
            handler.removeCallbacks(timeoutRunnable);
            // Set before startRequestAd, so an answer the platform gives synchronously inside that
            // call already finds a pending request.
            state = STATE_REQUEST;
        }
        if (!startRequestAd(reqCount)) {
            synchronized (this) {
                // Left unchanged if a synchronous failure already finished the request.
                if (state == STATE_REQUEST) {
                    state = STATE_FAIL;
                }
            }
            log("handle could not start request");
            return false;
        }
        synchronized (this) {
            // Skipped when the request was answered during startRequestAd. A reqOutTime of zero or
            // less disables the timeout.
            if (state == STATE_REQUEST && reqOutTime > 0) {
                handler.postDelayed(timeoutRunnable, reqOutTime);
            }
        }
        return true;
    }

    public void setReqOutTime(int ms) {
        reqOutTime = ms;
    }

    public int getRotaTimeOut() {
        return rotaTimeOut;
    }

    public void setReaAdListener(AdRequestListener listener) {
        reqListener = listener;
    }

    public int getState() {
        return state;
    }

    public boolean getStateRequest() {
        return state == STATE_REQUEST;
    }

    public boolean getStateSuccess() {
        return state == STATE_SUCCESS;
    }

    public int getAdPlatId() {
        return adPlatConfig.platId;
    }

    public int getAdGroupId() {
        return adPlatConfig.groupId;
    }

    public Double getAdPriorityPercent() {
        // The group dominates the percent: groupId 2 with percent 0.5 gives 250, which ranks above
        // every group 1 value while percent stays below 1.
        return Double.valueOf(adPlatConfig.groupId * 100 + adPlatConfig.percent * 100);
    }

    public double getShowNumPercent() {
        if (adPlatConfig.percent <= 0) {
            // A zero or negative share sorts last by this measure instead of dividing by zero.
            return Double.MAX_VALUE;
        }
        // Shows per unit of share: 3 shows at percent 0.5 give 6.0.
        return showNum / adPlatConfig.percent;
    }

    public boolean isLoaded() {
        return state == STATE_SUCCESS;
    }

    public void startShowAd() {
        // Only an adapter in the success state may show. Any other state is logged and skipped.
        if (!isLoaded()) {
            log("startShowAd no loaded ad");
            return;
        }
        synchronized (this) {
            // Counted before showAd, so getShowNumPercent already includes this show.
            state = STATE_SHOW;
            showNum++;
        }
        showAd();
    }

    public void stopLoad() {
        synchronized (this) {
            handler.removeCallbacks(timeoutRunnable);
            // Set to idle before onStopLoad, so a platform answer that arrives afterwards is
            // ignored by finishRequest.
            state = STATE_IDLE;
        }
        onStopLoad();
    }

    public void reSetConfig(AdConfig config, AdPlatDistribConfig platConfig) {
        this.adzConfig = config;
        this.adPlatConfig = platConfig;
        this.rotaTimeOut = (int) (config.skipOutTime * 1000);
    }

    /**
     * Only a pending request can be finished, so the first of success, failure or timeout wins. It
     * also cancels the timeout.
     */
    private synchronized boolean finishRequest(int newState) {
        if (state != STATE_REQUEST) {
            return false;
        }
        handler.removeCallbacks(timeoutRunnable);
        state = newState;
        return true;
    }

    /** Returns false when the answer is ignored because no request is pending. */
    protected boolean notifyRequestAdSuccess() {
        if (!finishRequest(STATE_SUCCESS)) {
            log("notifyRequestAdSuccess ignored, state " + state);
            return false;
        }
        log("notifyRequestAdSuccess");
        // The listener is called after the lock has been released.
        if (reqListener != null) {
            reqListener.ReqCallBack(true);
        }
        return true;
    }

    /** Returns false when the answer is ignored because no request is pending. */
    protected boolean notifyRequestAdFail(String error) {
        if (!finishRequest(STATE_FAIL)) {
            log("notifyRequestAdFail ignored, state " + state + " : " + error);
            return false;
        }
        log("notifyRequestAdFail : " + error);
        if (reqListener != null) {
            reqListener.ReqCallBack(false);
        }
        return true;
    }

    protected void notifyShowAd() {
        log("notifyShowAd");
        if (reqListener != null) {
            reqListener.ShowCallBack();
        }
    }

    protected void notifyClickAd() {
        log("notifyClickAd");
        if (reqListener != null) {
            reqListener.ClickCallBack();
        }
    }

    protected void notifyCloseAd() {
        synchronized (this) {
            // Only a shown ad returns the adapter to idle. Closing in any other state leaves the
            // state as it is.
            if (state == STATE_SHOW) {
                state = STATE_IDLE;
            }
        }
        log("notifyCloseAd");
    }

    private void log(String msg) {
        // Each message is prefixed with the adapter's class name and its platform id.
        DAULogger.LogDByDebug(getClass().getSimpleName() + "-" + adPlatConfig.platId + "-" + msg);
    }

    public interface AdRequestListener {
        void ClickCallBack();

        void ReqCallBack(Boolean isSuccess);

        void ShowCallBack();
    }
}
