/*
 * Plain holder of one ad zone's settings, with times in seconds and two platform lists.
 */
package com.jh.config;

import java.util.ArrayList;
import java.util.List;

/** Settings of one ad zone; times are in seconds. */
public class AdConfig {
    public int adzType;
    public String adzId;
    public double reqOutTime;
    public double skipOutTime;
    public double reqInterTime;
    public double banRefreshTime;
    public String timesLimit;
    /**
     * Both lists start empty, so callers can iterate them before anything is added.
     */
    public List<AdPlatDistribConfig> adPlatDistribConfigs = new ArrayList<>();
    public List<AdPlatDistribConfig> outAdPlatDistribConfigs = new ArrayList<>();
}
