/*
 * Native-ad front end on BaseAdRotator: the constructor stores config, context and callback, takes
 * the adapter classes registered under "native" from AdapterManager, then calls the base init.
 * Adapters are built by reflection with this controller as their listener. Ad lists from
 * successful loads go to the callback, as do errors passed through notifyReceiveAdFailed, and the
 * adapter that last reported a shown ad receives resume and pause.
 */
package com.jh.adgroup;

import android.content.Context;

import com.jh.adapters.NativeAd;
import com.jh.adapters.NativeAdAdapter;
import com.jh.adapters.AdAdapter;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.listeners.NativeAdCallback;
import com.jh.listeners.NativeAdListener;
import com.jh.manager.AdapterManager;
import com.weltaria.common.UserApp;

import java.util.List;

public class NativeAdController extends BaseAdRotator implements NativeAdListener {
    NativeAdCallback callback;
    Context context;
    NativeAdAdapter nativeAdapter;

    public NativeAdController(AdConfig config, Context context,
                              NativeAdCallback listener) {
        this.config = config;
        this.context = context;
        this.callback = listener;
        adapters = AdapterManager.getInstance().getAdapterClass().get("native");
        super.init(context);
    }

    public void requestAds(int count) {
        startRequestAd(count);
    }

    @Override
    public void startRequestAd(int count) {
        super.startRequestAd(count);
    }

    @Override
    protected AdAdapter newDAUAdsdapter(Class<?> adapterClass, AdPlatDistribConfig configItem) {
        NativeAdAdapter adapter = null;
        try {
            // The class needs a (Context, AdConfig, AdPlatDistribConfig, NativeAdListener) constructor.
            // Any failure, including a bad cast, is printed and null is returned.
            adapter = (NativeAdAdapter) adapterClass
                    .getConstructor(Context.class, AdConfig.class, AdPlatDistribConfig.class,NativeAdListener.class)
                    .newInstance(context, config, configItem,this);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return adapter;
    }


    @Override
    public void onReceiveNativeAdSuccess(NativeAdAdapter adapter, List<NativeAd> list) {
        callback.onReceiveNativeAdSuccess(list);
    }

    /**
     * A single adapter's failure is not forwarded; the callback hears errors only through
     * notifyReceiveAdFailed.
     */
    @Override
    public void onReceiveNativeAdFailed(NativeAdAdapter adapter, String error) {

    }

    @Override
    public void notifyReceiveAdFailed(String error) {
        callback.onReceiveNativeAdFailed(error);
    }

    public void close() {

    }

    /**
     * Both resume and pause reach only the adapter recorded by onShowNativeAd and do nothing
     * before any ad was shown.
     */
    public void resume() {
        if(nativeAdapter!=null){
            nativeAdapter.onResume();
        }
    }

    public void pause() {
        if(nativeAdapter!=null){
            nativeAdapter.onPause();
        }
    }

    /**
     * The last adapter to report a shown ad replaces the previous one and is never cleared in this
     * class.
     */
    @Override
    public void onShowNativeAd(NativeAdAdapter adapter) {
        this.nativeAdapter = adapter;
    }

    @Override
    public void onClickNativeAd(NativeAdAdapter adapter) {
        //点击原生广告标志不允许插屏广告展示
        UserApp.setAllowShowInter(false);
    }
}
