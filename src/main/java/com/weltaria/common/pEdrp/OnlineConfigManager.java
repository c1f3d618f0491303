/*
 * Keeps app configuration in sync with a remote endpoint and serves the last good copy from
 * SharedPreferences. init must run first to set the context and queue, after which initWithParams
 * builds a request map from app and device metadata and starts a single-thread scheduler. Its
 * SyncTask posts the signed, encoded map, decrypts the reply and, on code "0000", stores
 * paramValueMap as JSON, rebuilds the parsed map and clears the per-key cache. A success pushes
 * the next sync 30 minutes out, while failures retry every 5 seconds up to 10 times before the
 * same pause. The server time and zone from each reply are persisted so that getServerTime can
 * extrapolate from the boot clock.
 */
package com.weltaria.common.pEdrp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltaria.common.AppType;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.ConfigPrefs;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.net.NetworkUtil;
import com.weltaria.common.privacy.DeviceIdPolicy;
import com.weltaria.common.tracking.LoadTracker;
import com.weltaria.common.utils.ChannelInfo;
import com.weltaria.common.utils.CipherUtil;
import com.weltaria.common.utils.DbtIdResolver;
import com.weltaria.common.utils.LocaleUtils;
import com.weltaria.common.utils.NamedThreadFactory;
import com.weltaria.common.utils.RequestSigner;
import com.weltaria.common.utils.SharedPreferencesUtil;
import com.tallara.common.statistic.StatisticsReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class OnlineConfigManager {

    private static OnlineConfigManager instance;
    private static final Object lock = new Object();
    private String serverTimeZone;  // 服务器时区

    private RequestQueue requestQueue;
    private Context appContext;
    private boolean syncFinished = false;
    /**
     * True while a SyncTask run is in progress, which makes triggerSync decline to restart the
     * schedule.
     */
    boolean syncPaused = false;
    private String baseUrl = "https://remotecfg.vendor.example:8445";
    /**
     * Holds the scheduler most recently created by scheduleSync; each reschedule makes a new one
     * rather than reusing it.
     */
    ScheduledExecutorService scheduler;
    private Map<String, Object> requestParams;
    /**
     * Null until first read from preferences; after that it holds whether no sync has succeeded
     * yet on this install.
     */
    private Boolean firstReport;
    public static String prefsName = "onlineSp2";
    public static String configJsonKey = "onlineJson2";
    /**
     * Per-key results of getConfigValue, including empty results for absent keys. It is cleared
     * after each successful sync so that new values are read from preferences.
     */
    private ConcurrentHashMap<String, String> valueCache;
    /**
     * Flat copy of the whole stored parameter object. getAllParams builds it lazily and
     * parseSyncResponse rebuilds it on each successful sync.
     */
    private ConcurrentHashMap<String, String> parsedParams;
    /**
     * Saved together with storedElapsedTime by saveServerTime. Null means not yet loaded from
     * preferences, and 0 means nothing is stored.
     */
    private Long storedServerTime;
    public Long storedElapsedTime;

    private OnlineConfigManager() {

    }

    public static OnlineConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OnlineConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must precede startOnlineConfig and triggerSync, which use the context and queue set here.
     * Calling it again replaces them and drops all cached per-key values.
     */
    public static OnlineConfigManager init(Context context, RequestQueue requestQueue) {
        instance = OnlineConfigManager.getInstance();
        instance.requestQueue = requestQueue;
        instance.appContext = context;
        // 参数缓存reset
        instance.valueCache = new ConcurrentHashMap<>();
        return instance;
    }

    /**
     * Registers a launcher task only when the network is available; SyncTask reports it complete
     * after a successful fetch. The empty arguments make buildRequestParams fall back to the app's
     * own key, channel and version.
     */
    public OnlineConfigManager startOnlineConfig(){
        if (NetworkUtil.isNetworkAvailable(appContext)) {
            UserAppHelper.getInstance().registerLauncherTask("updateOnlineConfig2",false);
        }
        LoadTracker.start("dbt_online_config");
        return initWithParams("","","");
    }

    /**
     * Starts a new scheduler whose first run is immediate, with 5 seconds between the end of one
     * run and the start of the next.
     */
    public OnlineConfigManager initWithParams(String appKey, String appChannel, String appVersion){
        requestParams = buildRequestParams(appContext, appKey, appChannel, appVersion);
        scheduleSync(appContext, requestQueue, requestParams, 0, 5000);
        return getInstance();
    }

    /**
     * Returns a cached value when present. Otherwise it parses the stored JSON, taking primitives
     * as their string form and objects or arrays as JSON text. A missing key or any parse failure
     * yields "", which is cached too, so that key keeps returning "" until a successful sync or
     * init clears the cache.
     */
    public static String getConfigValue(String key) {
        String out = "";
        try {
            // 参数缓存reset
            if (getInstance().valueCache == null) {
                getInstance().valueCache = new ConcurrentHashMap<>();
            }
            // 参数缓存存在直接返回
            if (getInstance().valueCache.containsKey(key)) {
                return getInstance().valueCache.get(key);
            }
            String strJson = OnlineConfigManager.getPrefs(UserAppHelper.curApp()).getString(configJsonKey, "");
            if (!TextUtils.isEmpty(strJson) && !("{}".equals(strJson))) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse(strJson);
                JsonElement element = jsonObject.get(key);
                if (element != null && element.isJsonPrimitive())
                    out = element.getAsString();
                else if (element != null)
                    out = element.toString();
            }
        } catch (Exception e) {
        }
        // 取到值缓存起来
        if (out != null && key != null) {
            getInstance().valueCache.put(key, out);
        }
        return out;
    }

    /**
     * Parses preferences only when no parsed map exists yet; after that it serves the map kept
     * current by parseSyncResponse. The result is a fresh HashMap, so changes by callers do not
     * reach parsedParams.
     */
    HashMap<String, String> getAllParams() {
        // 提取全部参数
        if (getInstance().parsedParams == null) {
            String strJson = OnlineConfigManager.getPrefs(UserAppHelper.curApp()).getString(configJsonKey, "");
            parseParams(strJson);
        }
        return new HashMap<>(instance.parsedParams);
    }

    private void saveToPrefs(Context context, String key, String value) {
        SharedPreferences.Editor editor = OnlineConfigManager.getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A non-empty argument wins over the app's own value. dbtId is the app key unless the app type
     * is SDK, which also adds proxy=1. Any exception from the metadata lookups is rethrown as a
     * RuntimeException, so it escapes initWithParams and startOnlineConfig.
     */
    private Map<String, Object> buildRequestParams(Context context, String appKey, String appChannel, String appVersion) {
        Map<String, Object> map = null;

        try {
            String appKeyFromManifest = UserAppHelper.getUmengAppKey();
            String appVersionFromManifest = UserAppHelper.getVersionName(context);
            String appChannelFromManifest = UserAppHelper.getAppChannelStatic();
            String adzConfigAppId = BaseActivityHelper.getAdzConfigAppId();

            if (TextUtils.isEmpty(appKey)) {
                appKey = appKeyFromManifest;
            }

            if (TextUtils.isEmpty(appChannel)) {
                appChannel = appChannelFromManifest;
            }

            if (TextUtils.isEmpty(appVersion)) {
                appVersion = appVersionFromManifest;
            }

            String dbtId = appKey;
            if (AppType.SDK.equals(UserAppHelper.getAppType())) {
                dbtId = DbtIdResolver.resolve(UserAppHelper.curApp());
            }

            int debugLevel = BaseActivityHelper.getAppDebugStatic();

            // Install time is always formatted as yyyy-MM-dd HH:mm:ss in Asia/Shanghai, whatever
            // the device zone; e.g. epoch 0 becomes 1970-01-01 08:00:00.
            TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
            SimpleDateFormat installTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long installTime = UserAppHelper.getFirstInstallTime();
            installTimeFormat.setTimeZone(tz);

            String installTimeFormatString = installTimeFormat.format(new Date(installTime));

            String appReleaseVersion = BaseActivityHelper.getInstallVersion(context);
            String oriChannel = UserAppHelper.getUmengChannel();
            int api = Build.VERSION.SDK_INT;

            String chnlFlag = ChannelInfo.getInstance().getChannelFlag();
            String chnlCountry = ChannelInfo.getInstance().getChannelCountry();
            String chnlAzb = ChannelInfo.getInstance().getChannelAzb();
            String chnlAbPartition = ChannelInfo.getInstance().getChannelAb();


            String packageName = UserAppHelper.getAppPkgName(context);
            String osTimeZone = UserAppHelper.getOsTimeZone(context);  // 本地时区
            String afSource = UserAppHelper.getAppsflyerMedia();
            String afCamp = UserAppHelper.getAppsflyerCamp();
            // The device id is sent only when DeviceIdPolicy allows it; otherwise it is sent as an
            // empty string.
            String deviceId = DeviceIdPolicy.isEnabled() ? UserAppHelper.getDeviceId(false) : "";
            String lang = LocaleUtils.getInstance().getLanguage(context);

            map = new HashMap<>();
            map.put("_pkg",packageName);
            // Build fields may be null, in which case UNKNOWN is sent instead.
            map.put("_manufacturer", android.os.Build.MANUFACTURER == null ? "UNKNOWN" : android.os.Build.MANUFACTURER);
            map.put("_brand",android.os.Build.BRAND == null ? "UNKNOWN" : android.os.Build.BRAND);
            map.put("afsource", afSource);
            map.put("afcampaign", afCamp);
            map.put("zone", osTimeZone);
            map.put("_ad_id", adzConfigAppId);
            map.put("_dev_model", android.os.Build.MODEL == null ? "UNKNOWN" : android.os.Build.MODEL);
            map.put("_inst_time", installTimeFormatString);
            map.put("_inst_ver",appReleaseVersion);
            map.put("_ori_chnl", oriChannel);
            map.put("_os_version",api);
            map.put("_chnl_flag", chnlFlag);
            map.put("_chnl_country", chnlCountry);
            map.put("_chnl_azb", chnlAzb);
            map.put("_chnl_ab", chnlAbPartition);
            map.put("_dbt_id",dbtId);
            map.put("_dev_id",deviceId);
            map.put("_chnl",appChannel);
            map.put("lang", lang);
            map.put("_app_version",appVersion);
            // Captured once when the map is built, so a later markFirstReportDone does not change
            // the value sent with this map.
            map.put("is_new", checkFirstReport());

            // is_test is added only for a non-zero debug level; otherwise the key is absent rather
            // than false.
            if (debugLevel != 0) {
                map.put("is_test", true);
            }
            if (AppType.SDK.equals(UserAppHelper.getAppType())) {
                map.put("proxy", "1");
            }
        } catch (Exception e) {
            throw new RuntimeException("没有UMENG_APPKEY");
        }
        return map;
    }

    /**
     * Defaults to true while the preference is unset, that is, before any successful sync has
     * marked it done.
     */
    public boolean checkFirstReport() {
        if (firstReport == null) {
            firstReport = SharedPreferencesUtil.getInstance().getBoolean(UserAppHelper.curApp(), "DBTOnlineConfigNew_FirstReport", true);
        }
        return firstReport;
    }

    /**
     * Writes false at most once; later calls see the cached false and skip the write.
     */
    public void markFirstReportDone() {
        if (checkFirstReport()) {
            firstReport = false;
            SharedPreferencesUtil.getInstance().setBoolean(UserAppHelper.curApp(), "DBTOnlineConfigNew_FirstReport", false);
        }
    }

    public boolean isSyncFinished() {
        return syncFinished;
    }

    public void setSyncFinished(){
        syncFinished = true;
    }

    /**
     * Returns false while a run is in progress. Otherwise it shuts down the current scheduler and
     * starts a new one whose first run is immediate.
     */
    public boolean triggerSync() {
        if (!syncPaused) {
            rescheduleSync(scheduler, appContext, requestQueue, requestParams, 0, 5000);
            return true;
        }
        return false;
    }

    /**
     * Serializes the params with Gson and sends the encoded data and its signature in the query
     * string of a POST. The RequestFuture acts as both listener and error listener, so the
     * scheduler thread blocks for up to 10 seconds. A network error surfaces as ExecutionException
     * and a slow reply as TimeoutException. The body is decrypted before it is returned.
     */
    private String fetchRemoteConfig(Context context, RequestQueue requestQueue, Map<String, Object> params) throws Exception {
        RequestFuture<String> requestFuture = RequestFuture.newFuture();
        Gson gson= new Gson();
        String jsonParams = gson.toJson(params);
        UserAppHelper.LogD("DBT-NewOnlineParams","请求参数为 == "+jsonParams);

        String encodedData = RequestSigner.encodeData(jsonParams);
        String sign = RequestSigner.sign(jsonParams);
        String query = String.format(Locale.ENGLISH,"?ENCODE_DATA=%s&sign=%s&scVer=%s",encodedData,sign,"1.0");

        StringRequest dbtApplyRequest = new StringRequest(Request.Method.POST, buildUrl("/DbtRemoteConfig/getParameter/obtain"+query), requestFuture, requestFuture);
        dbtApplyRequest.setTag("OnlineConfigNewThread");
        requestQueue.add(dbtApplyRequest);

        String json = requestFuture.get(10000L, TimeUnit.MILLISECONDS);

        // 解密
        String deJson = CipherUtil.decrypt(json, "PLACEHOLDER_KEY_", "0000000000000000");
        UserAppHelper.LogD("DBT-NewOnlineParams","json解密成功："+deJson);


        return deJson;
    }

    /**
     * With a fixed delay, each run starts interval ms after the previous one ends. The task
     * receives this scheduler so that it can later replace the schedule running it.
     */
    private void scheduleSync(Context ctx, RequestQueue requestQueue, Map<String, Object> params, long delay, long interval) {
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("OnlineConfigNewThreadPool"));
        SyncTask task = new SyncTask(scheduler, ctx, requestQueue, params);
        scheduler.scheduleWithFixedDelay(task, delay, interval, TimeUnit.MILLISECONDS);
        this.scheduler = scheduler;
    }

    /**
     * shutdown lets a current run finish but stops further repeats; without it the old and new
     * schedules would both keep fetching.
     */
    private void rescheduleSync(ScheduledExecutorService scheduler, Context ctx, RequestQueue requestQueue,
                                Map<String, Object> params, long delay, long interval) {
        shutdownScheduler(scheduler);
        scheduleSync(ctx, requestQueue, params, delay, interval);
    }

    private void shutdownScheduler(ScheduledExecutorService scheduler) {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // 服务器时间
    public long getServerTime() {
        // Estimates the current server time as the saved server timestamp plus the boot-clock
        // milliseconds since the save. E.g. a timestamp of 1,000,000 saved at elapsed 200,000,
        // read at elapsed 260,000, gives 1,060,000.
        long startTime = getStoredServerTime();
        if (startTime == 0) {
            return 0L;
        }
        long endTime = SystemClock.elapsedRealtime();
        long storeTime = getStoredElapsedTime();
        // elapsedRealtime restarts at boot, so a saved reading above the current one means the
        // device rebooted after the save. In that case the pair is discarded and 0 is returned
        // until the next sync saves a new pair.
        if (storeTime == 0 || storeTime > endTime) {
            clearServerTime();
            return 0L;
        }
        return startTime + endTime - storeTime;
    }

    private long getStoredElapsedTime() {
        if (storedElapsedTime == null) {
            storedElapsedTime = SharedPreferencesUtil.getInstance().getLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", 0L);
        }
        return storedElapsedTime;
    }

    private long getStoredServerTime() {
        if (storedServerTime == null) {
            storedServerTime = SharedPreferencesUtil.getInstance().getLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", 0L);
        }
        return storedServerTime;
    }

    private void clearServerTime() {
        storedServerTime = 0L;
        storedElapsedTime = 0L;
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", 0L);
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", 0L);
    }

    private void saveServerTime(long serverTime) {
        long etime = SystemClock.elapsedRealtime();
        storedServerTime = serverTime;
        storedElapsedTime = etime;
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", serverTime);
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", etime);
    }

    // 服务器时区
    public String getServerTimeZone() {
        // An empty preference is cached as "", so later calls skip the preference read but still
        // return null.
        if (serverTimeZone == null) {
            serverTimeZone = SharedPreferencesUtil.getInstance().getString(UserAppHelper.curApp(), "DBT_ServerTimeZoneKey", "");
        }
        if (TextUtils.isEmpty(serverTimeZone)) {
            return null;
        }
        return serverTimeZone;
    }

    void saveServerTimeZone(String timeZone) {
        // A null argument leaves the stored zone unchanged.
        if (timeZone != null) {
            serverTimeZone = timeZone;
            SharedPreferencesUtil.getInstance().setString(UserAppHelper.curApp(), "DBT_ServerTimeZoneKey", serverTimeZone);
        }
    }

    /**
     * Returns "0000" only when the reply's code is "0000" and paramValueMap is a JSON object. Any
     * other outcome, including a missing code or a malformed body, is logged and gives "-1".
     * Server time and zone are saved before the code is checked, so they update even when the
     * reply reports a failure.
     */
    private String parseSyncResponse(Context context, String strJson) {
        String result = "-1";
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = (JsonObject) parser.parse(strJson);
            JsonElement code = jsonObject.get("code");
            JsonElement dateElem = jsonObject.get("unixTimeStamp");
            if (dateElem != null) {
                saveServerTime(dateElem.getAsLong());
            }
            dateElem = jsonObject.get("zoneTime");
            if (dateElem != null) {
                saveServerTimeZone(dateElem.getAsString());
            }

            if (code.isJsonPrimitive() && "0000".equals(code.getAsJsonPrimitive().getAsString())) {
                JsonObject paramValueMap = (JsonObject) jsonObject.get("paramValueMap");
                strJson = paramValueMap.toString();
                // Preferences are written first, then the full map is rebuilt, then the per-key
                // cache is cleared, so the next getConfigValue reads the new JSON instead of a
                // stale cached value.
                saveToPrefs(context, configJsonKey, strJson);
                // 参数更新解析
                parseParams(strJson);
                // 参数缓存reset
                if (getInstance().valueCache != null) {
                    getInstance().valueCache.clear();
                }
                result = "0000";
            }
        } catch (Exception er) {
            UserAppHelper.LogD("DBT-NewOnlineParams", "同步程序异常，返回数据解析异常:" + er);
        }
        return result;
    }

    /**
     * Empty input or "{}" leaves the existing entries untouched. Otherwise the map is cleared and
     * refilled using the same string conversion as getConfigValue, and a parse failure leaves it
     * empty.
     */
    private void parseParams(String strJson) {
        if (instance.parsedParams == null) {
            instance.parsedParams = new ConcurrentHashMap<>();
        }
        if (!TextUtils.isEmpty(strJson) && !("{}".equals(strJson))) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse(strJson);
                getInstance().parsedParams.clear();
                Set<String> keys = jsonObject.keySet();
                for (String key : keys) {
                    String value = "";
                    JsonElement element = jsonObject.get(key);
                    if (element != null && element.isJsonPrimitive())
                        value = element.getAsString();
                    else if (element != null)
                        value = element.toString();
                    // 取到值缓存起来
                    if (value != null && key != null) {
                        getInstance().parsedParams.put(key, value);
                    }
                }
            } catch (Exception e) {
                getInstance().parsedParams.clear();
            }
        }
    }

    /**
     * Runs on the ScheduledExecutorService rather than on a Timer. runCount counts the consecutive
     * failed attempts in the current cycle.
     */
    class SyncTask extends TimerTask {

        private Context syncContext;
        private RequestQueue queue;
        private Map<String, Object> params;
        private ScheduledExecutorService service;
        private int runCount;

        public SyncTask(ScheduledExecutorService service, Context context, RequestQueue requestQueue, Map<String, Object> params) {
            this.syncContext = context;
            this.service = service;
            this.queue = requestQueue;
            this.params = params;
        }

        @Override
        public void run() {
            // Set before any work so that triggerSync cannot restart the schedule mid-run; the
            // finally block clears it on every path.
            beginSync();
            try {
                // 上报
                if (runCount == 0) {
                    // Start is reported only on the first attempt of a cycle, not on each retry.
                    reportStart();
                }
                String json = fetchRemoteConfig(syncContext, queue, params);


                String result = parseSyncResponse(syncContext, json);
                if ("0000".equals(result)) {
                    // count is the number of failed attempts before this success, e.g. 2 after two
                    // retries.
                    reportSuccess(runCount);
                    LoadTracker.finish("dbt_online_config");
                    UserAppHelper.LogD("DBT-NewOnlineParams", "同步成功,30分钟后再次同步,数据="+json);
                    runCount = 0;
                    UserAppHelper.getInstance().notifyComplateLauncherTask("updateOnlineConfig2",false);

                    // Replaces the schedule running this task: the next run is 30 minutes away,
                    // and later runs follow 5 seconds apart while they keep failing.
                    rescheduleSync(service, syncContext, queue, params, 30 * 60 * 1000, 5000);
                    markFirstReportDone();
                    setSyncFinished();

                } else {
                    handleEmptyResponse();
                }

            } catch (InterruptedException e) {
                handleError(e);
            } catch (ExecutionException e) {
                handleError(e);
            } catch (TimeoutException e) {
                handleError(e);
            } catch (Exception er) {
                UserAppHelper.LogD("DBT-NewOnlineParams", "同步程序异常，err:" + er);
                retryLater();
            } finally {
                endSync();
            }
        }

        private void handleError(Exception e) {
            if (e != null) {
                UserAppHelper.LogD("DBT-NewOnlineParams", "同步失败，err:" + e.getMessage());
            }
            // Request failures and timeouts restore the default base URL before the retry is
            // counted.
            baseUrl = "https://remotecfg.vendor.example:8445";
            retryLater();
        }

        private void handleEmptyResponse() {
            UserAppHelper.LogD("DBT-NewOnlineParams", "json解析数据为空，准备重试");
            retryLater();
        }

        /**
         * The tenth consecutive failure reports the failure, resets the counter and pushes the
         * next attempt 30 minutes out. For example, runCount going from 9 to 10 triggers this,
         * while counts 1 to 9 just let the 5-second schedule try again.
         */
        private void retryLater() {
            runCount++;
            UserAppHelper.LogD("DBT-NewOnlineParams", "同步失败，重试runCount:" + runCount + "--当前时间:" + System.currentTimeMillis());
            if (runCount >= 10) {
                UserAppHelper.LogD("DBT-NewOnlineParams", "同步失败，重复" + runCount + "次，然后间隔1800000毫秒在开始同步");
                reportFailed();
                runCount = 0;
                rescheduleSync(service, syncContext, queue, params, 30 * 60 * 1000, 5000);
            }
        }
    }
    /*
     *  计算url
     * */
    private String buildUrl(String detailUrl) {
        // Falls back to the default base when baseUrl is empty, then appends the path together
        // with its query.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://remotecfg.vendor.example:8445";
        }
        UserAppHelper.LogD("DBT-NewOnlineParams", "getFullUrl  curBaseUrl:" + baseUrl);
        return baseUrl + detailUrl;
    }

    void beginSync(){
        syncPaused = true;
    }

    void endSync(){
        syncPaused = false;
    }

    /**
     * Reporting stays off unless the config preference enables it; each of the three report
     * methods checks this first.
     */
    public boolean isReportEnabled(){
        return ConfigPrefs.getBoolean("isReportDBTOnlineConfigSyncResult", false);
    }

    private void reportStart() {

        if (!isReportEnabled()) {
            return;
        }

        // Each report sends a keyed event under DBTOnlineConfig2 plus a separate start, success or
        // failed event.
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", "start");
        StatisticsReporter.report("DBTOnlineConfig2", event, new int[]{1});
        StatisticsReporter.report("DBTOnlineConfigStart2", new int[]{4});
    }

    private void reportSuccess(int count) {

        if (!isReportEnabled()) {
            return;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("result", "success");
        event.put("count", count);
        StatisticsReporter.report("DBTOnlineConfig2", event, new int[]{1});
        StatisticsReporter.report("DBTOnlineConfigSuccess2", new int[]{4});
    }

    private void reportFailed() {

        if (!isReportEnabled()) {
            return;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("result", "failed");
        StatisticsReporter.report("DBTOnlineConfig2", event, new int[]{1});
        StatisticsReporter.report("DBTOnlineConfigFailed2", new int[]{4});
    }
}
