/*
 * Shared base of ad controllers, holding the zone config, the candidate adapter classes and the
 * context. findAdapterClass maps a platform id to an adapter class by reflection. The report
 * methods send rotation events tagged with the zone's type and id.
 */
package com.jh.adgroup;

import android.content.Context;

import com.jh.config.AdConfig;
import com.jh.utils.DAULogger;
import com.tallara.common.statistic.StatisticsReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

/** Common part of the ad controllers: config, adapter classes and rotation reports. */
public class BaseAdController {
    protected AdConfig config;
    protected List adapters;
    protected String AdType = "";
    protected Context ctx;

    public void init(Context ctx) {
        this.ctx = ctx;
        // AdType is only derived when config was set before init. Otherwise it stays empty.
        if (config != null) {
            AdType = "adzType" + config.adzType;
        }
    }

    /**
     * Returns the first Class in adapters whose public static ADPLAT_ID equals platId, or null if
     * none matches.
     */
    protected Class<?> findAdapterClass(int platId) {
        if (adapters == null) {
            return null;
        }
        for (Object item : adapters) {
            // The list is raw, so entries that are not Class objects are skipped.
            if (!(item instanceof Class)) {
                continue;
            }
            Class<?> clazz = (Class<?>) item;
            try {
                // getField finds only public fields, including inherited ones.
                Field field = clazz.getField("ADPLAT_ID");
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == platId) {
                    return clazz;
                }
            } catch (Exception e) {
                // A class without the field, or whose field cannot be read as an int, is logged
                // and skipped.
                DAULogger.LogDByDebug("findAdapterClass no ADPLAT_ID in " + clazz.getName());
            }
        }
        return null;
    }

    public void reportRotaRequestAd() {
        report("rota_request_ad");
    }

    public void reportRotaRequestAdFail() {
        report("rota_request_ad_fail");
    }

    public void reportReqOutAdFail() {
        report("req_out_ad_fail");
    }

    public void reportPlatformRequest() {
        report("platform_request");
    }

    /**
     * Requires config to be set. The params carry adzType and adzId.
     */
    private void report(String eventId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("adzType", config.adzType);
        params.put("adzId", config.adzId);
        StatisticsReporter.report(eventId, params, new int[]{1});
    }
}
