package com.jh.listeners;

import com.jh.adapters.NativeAd;

import java.util.List;

/** Result of a native ad request, for the app. */
public interface NativeAdCallback {
    /**
     * Unlike NativeAdListener, this carries no adapter, only the ads.
     */
    void onReceiveNativeAdSuccess(List<NativeAd> list);

    void onReceiveNativeAdFailed(String error);
}
