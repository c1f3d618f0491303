/*
 * Picks one ad platform configuration at a time from a priority-and-percent weighted list, builds
 * its adapter and starts a request, moving on to the next candidate when a platform is
 * rate-limited, over its count cap, too heavy, fails to start or reports a failed load.
 * startRequestAd creates a one-thread scheduler and a RotationTask, whose run pulls candidates
 * through getAdapterRotate, which removes each pick from the task's own copy of the list. Adapter
 * callbacks either schedule a banner refresh, which reruns the same task after setDefault refills
 * its list, or resubmit the task to try the remaining platforms. When candidates run out or the
 * overall timeout passes, subclasses are told through notifyReceiveAdFailed, and adzType 0
 * schedules a retry. The scheduler, current task, per-platform request times and the banner
 * failure delay are shared by all of these paths.
 */
package com.jh.adgroup;

import android.content.Context;
import android.text.TextUtils;

import com.jh.adapters.AdAdapter;
import com.jh.adapters.DAUBannerAdapter;
import com.jh.config.AdPlatDistribConfig;
import com.jh.utils.AdsCountManager;
import com.jh.utils.DAULogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

abstract public class BaseAdRotator extends BaseAdController {
    /**
     * One executor per startRequestAd; a new start calls shutdownNow on the old one, so runs
     * queued by the earlier rotation are dropped.
     */
    ScheduledExecutorService scheduler;
    /**
     * The current rotation; callbacks compare against it so an adapter from a replaced rotation
     * does not resubmit work.
     */
    RotationTask rotationTask;
    /**
     * Maps platId to the time in ms at which canReqInter last allowed a request; it outlives
     * single rotations.
     */
    private HashMap<Integer, Long> mReqTime = new HashMap<Integer, Long>();
    private int nativeReqCount;
    private boolean isHighMemorySDK = false;

    @Override
    public void init(Context ctx) {
        super.init(ctx);
    }

    public void setHighMemorySDK(boolean sdk) {
        isHighMemorySDK = sdk;
    }

    /**
     * Mutually recursive with getPlatAdapterConfig; every pass removes one entry from the list, so
     * the recursion ends once the list is empty.
     */
    private AdapterHolder getAdapterRotate(List<AdPlatDistribConfig> adPlatDistribConfigs) {
        DAULogger.LogDByDebug("getAdapterRotate adPlatDistribConfigs.size() : " + adPlatDistribConfigs.size());
        AdPlatDistribConfig adPlatDistribConfig = getRotaPlatConfig(adPlatDistribConfigs);
        return getPlatAdapterConfig(adPlatDistribConfigs, adPlatDistribConfig);
    }

    /**
     * The chosen entry is removed whether or not an adapter class is found, so each platform is
     * tried at most once per filling of the list. Returns null when the choice is null or no entry
     * with a class remains.
     */
    private AdapterHolder getPlatAdapterConfig(List<AdPlatDistribConfig> adPlatDistribConfigs, AdPlatDistribConfig adPlatDistribConfig) {
        AdapterHolder adapterHolder = null;
        if (adPlatDistribConfig != null) {
            // A null class sends control to the next-best candidate among the entries left.
            Class<?> targetClazz = findAdapterClass(adPlatDistribConfig.platId);
            DAULogger.LogDByDebug("getPlatAdapterConfig adPlatDistribConfig.platId : " + adPlatDistribConfig.platId);
            if (targetClazz != null) {
                adapterHolder = new AdapterHolder(targetClazz, adPlatDistribConfig);
                adPlatDistribConfigs.remove(adPlatDistribConfig);
            } else {
                adPlatDistribConfigs.remove(adPlatDistribConfig);
                if (adPlatDistribConfigs.size() > 0) {
                    DAULogger.LogDByDebug("getPlatAdapterConfig 高优先级适配器无法创建, 循环到次优先级");
                    adapterHolder = getAdapterRotate(adPlatDistribConfigs);
                }
            }
        }
        return adapterHolder;
    }

    /**
     * Returns null for a null or empty list and never removes entries. Example: priorities 2, 1, 1
     * with percents 0.2, 0.5, 0.3 leave the last two tied at priority 1 with weights 50 and 30,
     * one of which is drawn.
     */
    private AdPlatDistribConfig getRotaPlatConfig(List<AdPlatDistribConfig> adPlatDistribConfigs) {
        AdPlatDistribConfig adPlatDistribConfig = null;
        if (adPlatDistribConfigs != null && adPlatDistribConfigs.size() != 0) {
            // if has only one config, use this config
            if (adPlatDistribConfigs.size() == 1) {
                adPlatDistribConfig = adPlatDistribConfigs.get(0);
            } else if (adPlatDistribConfigs.size() > 1) {
                // the smaller the priority the higher the priority.
                int priority = adPlatDistribConfigs.get(0).priority;
                List<AdPlatDistribConfig> rotaAdPlatDistribConfigs = new ArrayList<AdPlatDistribConfig>();
                rotaAdPlatDistribConfigs.add(adPlatDistribConfigs.get(0));
                // Weights are percent times 100, truncated, so 0.335 counts as 33.
                int total = (int) (adPlatDistribConfigs.get(0).percent * 100);
                for (int i = 1; i < adPlatDistribConfigs.size(); i++) {
                    int curPriority = adPlatDistribConfigs.get(i).priority;
                    if (curPriority < priority) {
                        rotaAdPlatDistribConfigs.clear();
                        rotaAdPlatDistribConfigs.add(adPlatDistribConfigs.get(i));
                        total = (int) (adPlatDistribConfigs.get(i).percent * 100);
                        priority = curPriority;
                    } else if (curPriority == priority) {
                        // if priority is equal, collect it for a choice weighted by percent.
                        rotaAdPlatDistribConfigs.add(adPlatDistribConfigs.get(i));
                        total += (int) (adPlatDistribConfigs.get(i).percent * 100);
                    }
                }

                if (rotaAdPlatDistribConfigs.size() == 1) {
                    // if has only one config, use this config
                    adPlatDistribConfig = rotaAdPlatDistribConfigs.get(0);
                } else if (rotaAdPlatDistribConfigs.size() > 1) {
                    // Example: tied percents 0.5 and 0.3 give weights 50 and 30 and a total of 80.
                    // A draw of 0..49 picks the first and 50..79 picks the second. Tied weights
                    // that add up to 0 give a draw of 0, which picks the last of them.
                    Random rand = new Random();
                    // Math.max keeps the bound positive, since Random.nextInt throws
                    // IllegalArgumentException for a bound of 0 or less.
                    int randchoose = rand.nextInt(Math.max(total, 1));
                    int perTemp = 0;
                    for (int j = 0; j < rotaAdPlatDistribConfigs.size(); j++) {
                        adPlatDistribConfig = rotaAdPlatDistribConfigs.get(j);
                        perTemp += (int) (adPlatDistribConfig.percent * 100);
                        if (randchoose < perTemp) {
                            break;
                        }
                    }
                }
                // Clears only the temporary tie list; the caller's list is untouched.
                rotaAdPlatDistribConfigs.clear();
            }
        }
        return adPlatDistribConfig;
    }

    /**
     * Fails at once when there are no adapters, but returns without any notification when config
     * is null. Otherwise any running rotation is replaced and the new task runs on the new
     * scheduler.
     */
    public void startRequestAd(int reqCount) {
        nativeReqCount = reqCount;
        if (adapters == null || adapters.size() == 0) {
            DAULogger.LogDByDebug("无适配器");
            notifyReceiveAdFailed("无适配器");
            return;
        }
        if (config == null) {
            return;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // A single worker thread means first runs, resubmissions and delayed refreshes never
        // overlap one another.
        scheduler = Executors.newScheduledThreadPool(1);
        if (rotationTask != null) {
            rotationTask = null;
        }
        // The constructor copies config.adPlatDistribConfigs, which is why the null config check
        // must come first.
        rotationTask = new RotationTask();
        rotationTask.setReqCount(reqCount);
        scheduler.execute(rotationTask);
    }

    /**
     * May be called on the scheduler thread or on whatever thread an adapter uses for its
     * callback.
     */
    protected abstract void notifyReceiveAdFailed(String msg);

    /**
     * run calls getRotaTimeOut on the result without a null check, so this must return an adapter.
     */
    protected abstract AdAdapter newDAUAdsdapter(Class<?> clazz, AdPlatDistribConfig adPlatDistribConfig);

    /**
     * 轮播任务
     * 根据轮播规则挑选一个平台的配置, 对配置中第一个平台进行轮播查询
     * 查询到广告则启动, 超时或未查到广告则将该条移出, 挑选剩下平台的配置进行查询
     * 所有平台查询一轮后都无广告, 通知请求失败.
     */
    class RotationTask implements Runnable {

        // 该次请求的配置列表
        List<AdPlatDistribConfig> adapterConfigs;
        /**
         * Zero marks a rotation that has not launched an adapter yet; setDefault resets it so each
         * refresh starts a new timing window.
         */
        int attemptCount = 0;
        // 本轮轮播的开始时间
        long startTimeMs = -1;
        // 该条配置进行轮播的请求总时长(跳出轮播)
        int reqTimeoutMs;
        // 该条配置进行轮播的单个请求超时时长
        int skipTimeoutMs;
        /**
         * Passed to adapter.handle on each launch.
         */
        private int reqCount;

        public RotationTask() {
            setDefault();
        }

        /**
         * Refills the candidate list from config and converts seconds to ms, so reqOutTime 9.5
         * gives 9500. The list is synchronized because failure callbacks read its size, possibly
         * from another thread.
         */
        private void setDefault() {
            adapterConfigs = Collections.synchronizedList(new ArrayList<AdPlatDistribConfig>(config.adPlatDistribConfigs));
            reqTimeoutMs = (int) (config.reqOutTime * 1000);
            skipTimeoutMs = (int) (config.skipOutTime * 1000);
            if (skipTimeoutMs > reqTimeoutMs) {
                DAULogger.LogDByDebug("服务器配置异常");
                reqTimeoutMs = 9000;
                skipTimeoutMs = 3000;
            }
            attemptCount = 0;
        }

        public void setReqCount(int reqCount) {
            this.reqCount = reqCount;
        }

        @Override
        public void run() {
            // startTimeMs is renewed on every run until an adapter has been launched, including
            // the recursive runs that skip candidates.
            if (attemptCount == 0) {
                startTimeMs = System.currentTimeMillis();
            }
            // The candidate is taken and removed before the timeout check, so a timed-out pass
            // also consumes one entry.
            AdapterHolder adapterHolder = getAdapterRotate(adapterConfigs);

            // Example: with reqTimeoutMs 9000, a resubmission 9200 ms after the start ends the
            // rotation even with candidates left.
            boolean isSkipRotation = (System.currentTimeMillis() - startTimeMs) > reqTimeoutMs;
            if (isSkipRotation) {
                // 总时长超时，跳出轮播
                reportReqOutAdFail();
                adapterHolder = null;
            }
            // Reached when the list is exhausted or the overall time is up; adzType 1 skips the
            // rotation reports and only adzType 0 schedules a retry.
            if (adapterHolder == null) {
                // 该次轮播查询中所有广告都未获取到
                DAULogger.LogDByDebug("无适配器, 跳出循环");
                if (config.adzType != 1) {
                    reportRotaRequestAd();
                    reportRotaRequestAdFail();
                }
                notifyReceiveAdFailed("No Ad Loaded 请求超时");
                DAULogger.LogDByDebug("无适配器, 跳出循环 config.adzType : " + config.adzType);
                if (config.adzType == 0) {
                    int refreshTime = (int) (config.banRefreshTime * 1000);
                    DAULogger.LogDByDebug("run refreshTime : " + refreshTime);
                    setRequestFailAd(refreshTime);
                }
                return;
            }

            // 设置优先级请求间隔
            if (!canReqInter(adapterHolder.platConfig)) {
                DAULogger.LogDByDebug("请求间隔不足，轮转到次优先级广告");
                run();
                return;
            }

            // Same recursion when AdsCountManager reports the platform's or zone's limit as
            // reached.
            if (!AdsCountManager.getInstance().canReqMaxNum(adapterHolder.platConfig, config.adzType)) {
                DAULogger.LogDByDebug("请求or返回or展示or点击，超过上线，轮转到次优先级广告");
                run();
                return;
            }
            AdAdapter adapter = newDAUAdsdapter(adapterHolder.adapterClass, adapterHolder.platConfig);
            int timeOut = adapter.getRotaTimeOut();
            // The adapter gets the larger of its own timeout and skipTimeoutMs, so 2000 against
            // 3000 gives 3000.
            adapter.setReqOutTime(timeOut > skipTimeoutMs ? timeOut : skipTimeoutMs);
            attemptCount = attemptCount + 1;
            DAULogger.LogDByDebug(String.format("开始查询第%s次", attemptCount));
            // 开启单个平台请求
            if (isHighMemory(adapter)) {
                DAULogger.LogDByDebug("该平台请求消耗cpu导致游戏卡顿，跳过此平台，轮转到次优先级广告");
                run();
                return;
            }

            // The listener is attached before handle so callbacks fired during handle are not
            // lost.
            setReqListener(adapterHolder, adapter);

            // A true result means the request started; the suffixes used in this class are _0
            // started, _1 loaded, _2 shown and _3 clicked, each counted per platform and per zone
            // unless that limit string is null or "0,0,0,0".
            if (adapter.handle(reqCount)) {
                if (adapterHolder.platConfig.timesLimit != null && !TextUtils.equals(adapterHolder.platConfig.timesLimit, "0,0,0,0")) {
                    AdsCountManager.getInstance().setNumCount(config.adzType + "_" + adapterHolder.platConfig.platId + "_0");
                }
                if (config.timesLimit != null && !TextUtils.equals(config.timesLimit, "0,0,0,0")) {
                    AdsCountManager.getInstance().setNumCount(config.adzType + "_" + config.adzId + "_all_0");
                }
            } else {
                // 高优先级启动失败
                DAULogger.LogDByDebug("高优先级启动失败，轮转到次优先级广告");
                // A start failure moves to the next candidate synchronously on the same thread.
                run();
            }
        }

        private void setReqListener(final AdapterHolder adapterHolder, final AdAdapter adapter) {
            adapter.setReaAdListener(new AdAdapter.AdRequestListener() {

                @Override
                public void ClickCallBack() {
                    if (adapterHolder.platConfig.timesLimit != null && !TextUtils.equals(adapterHolder.platConfig.timesLimit, "0,0,0,0")) {
                        AdsCountManager.getInstance().setNumCount(config.adzType + "_" + adapterHolder.platConfig.platId + "_3");
                    }
                    if (config.timesLimit != null && !TextUtils.equals(config.timesLimit, "0,0,0,0")) {
                        AdsCountManager.getInstance().setNumCount(config.adzType + "_" + config.adzId + "_all_3");
                    }
                }

                @Override
                public void ReqCallBack(Boolean isSuccess) {
                    // On success the rotation stops; banner adapters then get a delayed rerun of
                    // the whole rotation through setRequestRefreshAd.
                    if (isSuccess) {// 广告成功返回，停止轮转
                        if (config.adzType != 1) {
                            reportRotaRequestAd();
                        }

                        if (adapterHolder.platConfig.timesLimit != null && !TextUtils.equals(adapterHolder.platConfig.timesLimit, "0,0,0,0")) {
                            AdsCountManager.getInstance().setNumCount(config.adzType + "_" + adapterHolder.platConfig.platId + "_1");
                        }
                        if (config.timesLimit != null && !TextUtils.equals(config.timesLimit, "0,0,0,0")) {
                            AdsCountManager.getInstance().setNumCount(config.adzType + "_" + config.adzId + "_all_1");
                        }

                        setRequestRefreshAd(adapter);
                    } else {
                        // The banner failure delay is stored first so setRequestFailAd below can
                        // compare against it.
                        setRequestFailAdTime(adapter);
                        // Only list emptiness is checked here; the overall timeout is checked by
                        // run on the next pass.
                        if (adapterConfigs.size() == 0) {
                            // 适配器全部轮转完
                            if (adapterConfigs.size() == 0) {
                                DAULogger.LogDByDebug("适配器全部轮转完，退出轮转");
                            } else {
                                DAULogger.LogDByDebug("总时长超时，退出轮转");
                            }
                            if (config.adzType != 1) {
                                reportRotaRequestAd();
                                reportRotaRequestAdFail();
                            }
                            notifyReceiveAdFailed("No Ad Loaded 请求超时");
                            if (config.adzType == 0) {
                                int refreshTime = (int) (config.banRefreshTime * 1000);
                                DAULogger.LogDByDebug("else refreshTime : " + refreshTime);
                                setRequestFailAd(refreshTime);
                            }
                        } else {
                            DAULogger.LogDByDebug("高优先级请求失败或者超时，轮转到次优先级广告");
                            // The same task is resubmitted while it is still the current rotation.
                            // Its list keeps the removals made so far, so the next run picks from
                            // the remaining platforms.
                            if (scheduler != null && !scheduler.isShutdown() && rotationTask == RotationTask.this) {
                                scheduler.execute(rotationTask);
                            }
                        }
                    }
                }

                @Override
                public void ShowCallBack() {
                    if (adapterHolder.platConfig.timesLimit != null && !TextUtils.equals(adapterHolder.platConfig.timesLimit, "0,0,0,0")) {
                        AdsCountManager.getInstance().setNumCount(config.adzType + "_" + adapterHolder.platConfig.platId + "_2");
                    }
                    if (config.timesLimit != null && !TextUtils.equals(config.timesLimit, "0,0,0,0")) {
                        AdsCountManager.getInstance().setNumCount(config.adzType + "_" + config.adzId + "_all_2");
                    }
                }
            });
        }
    }

    /**
     * Pairs a resolved adapter class with the configuration it was chosen from.
     */
    class AdapterHolder {

        Class<?> adapterClass;
        AdPlatDistribConfig platConfig;

        public Class<?> getAdapterClass() {
            return adapterClass;
        }

        public void setAdapterClass(Class<?> adapterClass) {
            this.adapterClass = adapterClass;
        }

        public AdPlatDistribConfig getAdPlatConfig() {
            return platConfig;
        }

        public void setAdPlatConfig(AdPlatDistribConfig adPlatConfig) {
            this.platConfig = adPlatConfig;
        }

        public AdapterHolder(Class<?> adapterClass, AdPlatDistribConfig adPlatConfig) {
            this.adapterClass = adapterClass;
            this.platConfig = adPlatConfig;
        }
    }

    /**  判断高显存平台广告服务 */
    private boolean isHighMemory(AdAdapter adapter) {
        boolean isHighMemory = false;
        // 服务器配置高显存广告服务的sdk
        if (isHighMemorySDK) {
            // 适配器支持高显存广告
            if (adapter instanceof DAUBannerAdapter) {
                isHighMemory = ((DAUBannerAdapter) adapter).isHighMemoryBanner();
            }
        }
        return isHighMemory;
    }

    /**
     * 请求间隔
     */
    public boolean canReqInter(AdPlatDistribConfig adPlatDistribConfig) {
        int platId = adPlatDistribConfig.platId;
        boolean isReq = false;
        double reqInter = adPlatDistribConfig.reqInter;
        //小于1秒不判断间隔
        if (reqInter < 1) {
            isReq = true;
            mReqTime.put(platId, System.currentTimeMillis());
        } else {
            if (mReqTime.containsKey(platId)) {
                long adTime = mReqTime.get(platId);
                long now = System.currentTimeMillis();
                DAULogger.LogDByDebug("canReqInter reqInter : " + reqInter );
                if (now - adTime > reqInter * 1000) {
                    isReq = true;
                    mReqTime.put(platId, now);
                }
            } else {
                isReq = true;
                mReqTime.put(platId, System.currentTimeMillis());
            }
        }
        return isReq;
    }

    /**
     * Only banner adapters refresh, and a refresh time of 600000 ms (ten minutes) or more turns
     * refresh off.
     */
    private void setRequestRefreshAd(AdAdapter adapter) {
        if (adapter != null) {
            // 适配器支持banner刷新
            if (adapter instanceof DAUBannerAdapter) {
                int refreshTime = getRefreshTime(adapter);
                DAULogger.LogDByDebug("setRequestRefreshAd refreshtime ： " + refreshTime);
                // 小于最大刷新时间，进行刷新
                if (refreshTime < 600 * 1000) {
                    requestRefreshAd(refreshTime);
                }
            }
        }
    }

    // banner轮转刷新
    private void requestRefreshAd(int refreshTime) {
        // Does nothing once the scheduler has been shut down by a newer start or no task exists.
        if (scheduler != null && !scheduler.isShutdown() && rotationTask != null) {
            // 轮转数据初始化
            rotationTask.setDefault();
            // 延迟刷新
            scheduler.schedule(rotationTask, refreshTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Callers pass only DAUBannerAdapter instances; any other type would throw ClassCastException.
     */
    private int getRefreshTime(AdAdapter adapter) {
        return ((DAUBannerAdapter) adapter).getBannerRefreshTime();
    }

    /**
     * Last failure delay in ms reported by a banner adapter; this class only overwrites it and
     * does not reset it between rotations.
     */
    private int bannerFailRefreshTime;

    private void setRequestFailAdTime(AdAdapter adapter) {
        if (adapter != null) {
            // 适配器支持banner刷新
            if (adapter instanceof DAUBannerAdapter) {
                bannerFailRefreshTime = ((DAUBannerAdapter) adapter).getBannerFailTime();
                DAULogger.LogDByDebug("setRequestFailAdTime bannerFailRefreshTime ： " + bannerFailRefreshTime);
            }
        }
    }

    /**
     * Uses the larger delay: banRefreshTime 30 gives 30000, and a stored 45000 failure delay wins
     * with 45000.
     */
    private void setRequestFailAd(int refreshtime) {
        int time = refreshtime;
        if (bannerFailRefreshTime > time) {
            time = bannerFailRefreshTime;
        }
        requestRefreshAd(time);
    }
}
