package com.jh.config;

/** Settings of one ad platform within an ad zone; reqInter is in seconds. */
public class AdPlatDistribConfig {
    public int platId;
    public int groupId;
    public int priority;
    public double percent;
    public double reqInter;
    /**
     * A comma-separated list of daily caps. AdsCountManager reads only the first four.
     */
    public String timesLimit;
    public String adIdVals;
}
