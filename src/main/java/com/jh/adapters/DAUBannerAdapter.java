/*
 * Banner adapter that adds two timings in milliseconds. The refresh time comes from the zone's
 * banRefreshTime and the fail time from the platform's reqInter.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.config.AdConfig;
import com.jh.config.AdPlatDistribConfig;

/** Adapter of a banner platform; the rotation refreshes banners on these times. */
public abstract class DAUBannerAdapter extends AdAdapter {

    public DAUBannerAdapter(Context ctx, AdConfig config, AdPlatDistribConfig platConfig) {
        super(ctx, config, platConfig);
    }

    public abstract boolean isHighMemoryBanner();

    public int getBannerRefreshTime() {
        // A banRefreshTime of 30 seconds gives 30000. Fractions below a millisecond are cut off.
        return (int) (adzConfig.banRefreshTime * 1000);
    }

    public int getBannerFailTime() {
        return (int) (adPlatConfig.reqInter * 1000);
    }
}
