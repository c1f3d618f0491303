/*
 * Runs the SDK end to end in one Robolectric test and prints the results instead of asserting
 * them. A ConfigServerStub serves two params, and the online config is refreshed and read. A
 * NativeAdController configured for StubNativeAdapter is then asked for two ads. idleUntil
 * advances the main looper between checks so that Volley's responses and the adapter's delayed
 * answer get delivered.
 */
package com.weltaria.common.pEdrp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jh.adapters.NativeAd;
import com.jh.adapters.stub.StubNativeAdapter;
import com.jh.adgroup.NativeAdController;
import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;
import com.jh.listeners.NativeAdCallback;
import com.jh.manager.AdapterManager;
import com.weltaria.stub.ConfigServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK as a game uses it: online config, then two native ads. Run: mvn -q test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("welcome_text", "Hello, player");
        params.put("daily_bonus", "50");
        ConfigServerStub server = new ConfigServerStub(params);

        OnlineConfig cfg = OnlineConfig.init(app);
        OnlineConfigManager.init(app, server.newRequestQueue()); // the stand-in answers for the vendor's host
        cfg.refresh();
        idleUntil(cfg::isSyncFinished);
        System.out.println("welcome_text = " + OnlineConfig.getParam("welcome_text"));

        // Maps the "native" ad type to a list holding only StubNativeAdapter; platId below uses
        // that adapter's ADPLAT_ID, 901.
        AdapterManager.getInstance().getAdapterClass()
                .put("native", Collections.<Class<?>>singletonList(StubNativeAdapter.class));
        AdPlatDistribConfig plat = new AdPlatDistribConfig();
        plat.platId = StubNativeAdapter.ADPLAT_ID;
        // The adapter fills only for a non-empty unit id and names its ads after it, e.g.
        // "example-native-unit #1".
        plat.adIdVals = "example-native-unit";
        plat.priority = 1;
        plat.percent = 1;
        AdConfig config = new AdConfig();
        config.reqOutTime = 10;
        config.skipOutTime = 3;
        config.adPlatDistribConfigs.add(plat);

        List<NativeAd> got = new ArrayList<>();
        new NativeAdController(config, app, new NativeAdCallback() {
            public void onReceiveNativeAdSuccess(List<NativeAd> list) {
                got.addAll(list);
            }

            public void onReceiveNativeAdFailed(String error) {
                System.out.println("no ads: " + error);
            }
        }).requestAds(2);
        // If the callback reports failure or 15 s pass, got stays empty and the loop below prints
        // nothing.
        idleUntil(() -> !got.isEmpty());
        for (NativeAd ad : got) {
            System.out.println("native ad: " + ad.getTitle() + " | " + ad.getDescription() + " | " + ad.getIconUrl());
        }
        // Shut down so the manager's scheduled work does not run on after the example ends.
        OnlineConfigManager.getInstance().scheduler.shutdownNow();
        server.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each pass moves the looper clock 50 ms and runs what falls due, so the adapter's 200
            // ms answer arrives on the fourth pass; the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
