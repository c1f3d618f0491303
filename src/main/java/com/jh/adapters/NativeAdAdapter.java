/*
 * Extends the base request cycle with a second channel. Each event the base class accepts is also
 * forwarded, together with this adapter, to the NativeAdListener given at construction.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.listeners.NativeAdListener;

import java.util.List;

/** Adapter of a native platform: also reports its ads and events to a NativeAdListener. */
public abstract class NativeAdAdapter extends AdAdapter {
    protected NativeAdListener nativeAdListener;

    public NativeAdAdapter(Context ctx, AdConfig config, AdPlatDistribConfig platConfig, NativeAdListener listener) {
        super(ctx, config, platConfig);
        this.nativeAdListener = listener;
    }

    /**
     * The ad list reaches the native listener only when the base class accepted the success.
     */
    protected void notifyRequestAdSuccess(List<NativeAd> ads) {
        // A null or empty list counts as a failure, so the rotation never sees a success without
        // ads.
        if (ads == null || ads.isEmpty()) {
            notifyRequestAdFail("no ads");
            return;
        }
        if (notifyRequestAdSuccess() && nativeAdListener != null) {
            nativeAdListener.onReceiveNativeAdSuccess(this, ads);
        }
    }

    @Override
    protected boolean notifyRequestAdFail(String error) {
        // Because the base class's timeout calls this method, overriding it also routes timeouts
        // to the native listener.
        boolean taken = super.notifyRequestAdFail(error);
        // Ignored failures, such as one arriving after a timeout, are not forwarded.
        if (taken && nativeAdListener != null) {
            nativeAdListener.onReceiveNativeAdFailed(this, error);
        }
        return taken;
    }

    @Override
    protected void notifyShowAd() {
        super.notifyShowAd();
        if (nativeAdListener != null) {
            nativeAdListener.onShowNativeAd(this);
        }
    }

    @Override
    protected void notifyClickAd() {
        super.notifyClickAd();
        if (nativeAdListener != null) {
            nativeAdListener.onClickNativeAd(this);
        }
    }
}
