/*
 * Callbacks a NativeAdAdapter makes for loaded ads, failures, shows and clicks. Each names the
 * adapter, so one listener can serve several adapters.
 */
package com.jh.listeners;

import com.jh.adapters.NativeAd;
import com.jh.adapters.NativeAdAdapter;

import java.util.List;

/** Events of a native adapter. */
public interface NativeAdListener {
    void onReceiveNativeAdSuccess(NativeAdAdapter adapter, List<NativeAd> list);

    void onReceiveNativeAdFailed(NativeAdAdapter adapter, String error);

    void onShowNativeAd(NativeAdAdapter adapter);

    void onClickNativeAd(NativeAdAdapter adapter);
}
