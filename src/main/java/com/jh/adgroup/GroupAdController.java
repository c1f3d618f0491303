/*
 * Rotates ad requests through numbered priority groups of platform adapters, while a separate set
 * of fallback adapters is requested alongside each rotation, and caches loaded adapters by
 * priority key for showing. load() syncs both adapter maps with the current config and then starts
 * a rotation. requestAdaptersByGroup starts at group 1, and each load callback goes through
 * isRequestComplete, which either moves on to the next group or ends the rotation. A Handler
 * schedules the group watchdog and the delayed next rotation, and requestComplete is the shared
 * flag that is false while a group request is in flight. show() takes the smallest priority key
 * from the cache, removes it and tracks that adapter as mShowAdapter until onAdClosed, and init
 * must run first because initAd creates the Handler.
 */
package com.jh.adgroup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jh.adapters.AdAdapter;
import com.jh.config.AdPlatDistribConfig;
import com.jh.utils.DAULogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupAdController extends BaseAdController {
    String tag = "DAUGroupController";
    /**
     * Loaded, showable adapters keyed by getAdPriorityPercent; the TreeMap keeps keys ascending,
     * so the first key is the preferred one, and a put under an existing key replaces the adapter
     * stored there.
     */
    TreeMap<Double,AdAdapter> loadAdapters = new TreeMap<>();
    /**
     * Rotation adapters keyed by platform id, so there is at most one adapter per id.
     */
    HashMap<Integer,AdAdapter> platIdAdapters=new HashMap<>();
    /**
     * Members of the group currently being requested; isRequestComplete reads an empty map as "no
     * group in flight", which is why every branch that ends a rotation clears it.
     */
    HashMap<Integer,AdAdapter> requestGroupAdapters=new HashMap<>();
    /**
     * True when no group request is outstanding; DelayRequestAdRunnable and reportPlatformRequest
     * only start a rotation while it is true.
     */
    boolean requestComplete = true;
    public Handler mHandler;
    int initDelay = 3 * 1000;
    int outRequestTimeout;
    int groupTimeout;
    int requestInterval;
    int currentGroupId = 1;
    int fallbackDelay = 2000; // 多请求两秒超时
    /**
     * Adapter currently on screen; it is skipped when requesting and when counting loaded group
     * members, and only onAdClosed resets it.
     */
    AdAdapter mShowAdapter;
    /**
     * Set when group 1 starts; later groups compare the elapsed time against outRequestTimeout.
     */
    long rotaStartTime;
    /**
     * Fallback adapters keyed by platform id; they are requested on every rotation with a fixed 90
     * s timeout and never take part in the group walk.
     */
    HashMap<Integer,AdAdapter> outPlatIdAdapters=new HashMap<>();


    @Override
    public void init(Context context) {
        super.init(context);
        initAd(context);
    }
    private void initAd(Context context){
        // Each timeout has its own floor. Example: reqOutTime 120 and skipOutTime 20 give 20000 ms
        // < 30000, so the group timeout becomes 60000 and the total stays 120000.
        outRequestTimeout = (int) (config.reqOutTime * 1000);
        groupTimeout = (int) (config.skipOutTime * 1000);
        if (groupTimeout<30*1000){
            groupTimeout=60*1000;
        }
        if (outRequestTimeout<100*1000){
            outRequestTimeout=300*1000;
        }
        // Example: reqInterTime 3 gives 3000 ms, which is raised to 5000, so next rotations are
        // never scheduled closer than 5 s apart.
        requestInterval = (int) (config.reqInterTime * 1000);
        if (requestInterval < 5*1000 ){ // 控制间隔请求时间不够
            requestInterval  = 5 * 1000;
        }
        // new Handler() binds to the Looper of the thread calling init, and every postDelayed and
        // removeCallbacks below runs through it.
        mHandler = new Handler();
    }

    /**
     * Cancels any pending delayed rotation and requests at once, without the cache or
     * requestComplete checks that DelayRequestAdRunnable makes.
     */
    public Runnable RequestAdRunnable = new Runnable() {

        @Override
        public void run() {
            log("3s-ReQuestAdRunnable");
            mHandler.removeCallbacks(DelayRequestAdRunnable);
            requestAdapters();
        }
    };

    /**
     * A cache holding only fallback ads does not block this, because isNoOutLoaded ignores
     * fallback platforms.
     */
    public Runnable DelayRequestAdRunnable = new Runnable() {

        @Override
        public void run() {
            log("DelayRequestAdRunnable isCompleteRequest : " + requestComplete);
            if(!isNoOutLoaded() && requestComplete) { // 无缓存时请求广告
                requestAdapters();
            }
        }
    };

    /**
     * The adapter maps are synced with config before any request, so adapters removed from config
     * are stopped before the new rotation.
     */
    public void load(){
        setRequestAdAdapter();
        requestAdapters();
    }

    /**
     * Fallbacks are started first, then the group walk always restarts at group 1.
     */
    public void requestAdapters() {
        requestAdaptersOutPlat();
        requestAdaptersByGroup(1);
    }

    /**
     * With a null config the list stays empty, so stopOldPlatAdapter stops and drops every
     * rotation adapter; the list is a copy of the config list, not the list itself.
     */
    private void setRequestAdAdapter() {
        List<AdPlatDistribConfig> currentPlatConfigs = new ArrayList<>();
        if (config != null){
            currentPlatConfigs = Collections.synchronizedList(new ArrayList<>(config.adPlatDistribConfigs));
        }
        stopOldPlatAdapter(currentPlatConfigs);
        addNewPlatAdapter(currentPlatConfigs);
        addOutPlatAdapter();
    }

    /**
     * Any adapter whose platform id is missing from the configs has its load stopped, is dropped
     * from platIdAdapters, and the cache entry under its priority key is removed.
     */
    private void stopOldPlatAdapter(List<AdPlatDistribConfig> configs) {
        Iterator<Map.Entry<Integer, AdAdapter>> iterator = platIdAdapters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, AdAdapter> adapterEntry = iterator.next();
            int configPlatId = adapterEntry.getKey();
            boolean isContains = false;
            for (int i = 0; i < configs.size(); i++) {
                AdPlatDistribConfig configItem = configs.get(i);
                int platId = configItem.platId;
                if (configPlatId == platId ){
                    isContains = true;
                    break;
                }
            }
            if (!isContains){
                AdAdapter adapter = adapterEntry.getValue();
                adapter.stopLoad();
                iterator.remove();
                loadAdapters.remove(adapter.getAdPriorityPercent());
            }
        }
    }

    /**
     * For each config item, an unknown adapter class is only logged; a known id reuses its adapter
     * via reSetConfig, and otherwise newDAUAdsdapter builds one, and a null result is left out of
     * the map.
     */
    private void addNewPlatAdapter(List<AdPlatDistribConfig> configs) {
        for (int i = 0; i < configs.size(); i++) {
            AdPlatDistribConfig configItem = configs.get(i);
            int platId = configItem.platId;
            Class<?> adapterClass = findAdapterClass(platId);
            if (adapterClass == null) {
                log("addNewPlatAdapter 无此适配器" + " : " + platId);
            } else {
                if (platIdAdapters.containsKey(platId)) {
                    AdAdapter configAdapter = platIdAdapters.get(platId);
                    configAdapter.reSetConfig(config, configItem);
                    platIdAdapters.put(platId, configAdapter);
                } else {
                    AdAdapter adapterNew = newDAUAdsdapter(adapterClass,configItem);
                    if (adapterNew != null) {
                        platIdAdapters.put(platId, adapterNew);
                    }
                }
            }
        }
        log("addNewPlatAdapter mPlatIdAdapters : " + platIdAdapters);
    }
    /**
     * Same sync as addNewPlatAdapter but over outAdPlatDistribConfigs; entries here are only added
     * or reconfigured, never removed.
     */
    private void addOutPlatAdapter() {
        List<AdPlatDistribConfig> currentPlatConfigs = new ArrayList<>();
        if (config != null){
            currentPlatConfigs = Collections.synchronizedList(new ArrayList<>(config.outAdPlatDistribConfigs));
        }
        for (int i = 0; i < currentPlatConfigs.size(); i++) {
            AdPlatDistribConfig configItem = currentPlatConfigs.get(i);
            int platId = configItem.platId;
            Class<?> adapterClass = findAdapterClass(platId);
            if (adapterClass ==null) {
                log("addOutPlatAdapter 无此适配器" + " : " + platId);
            } else {
                if (outPlatIdAdapters.containsKey(platId)) {
                    AdAdapter configAdapter = outPlatIdAdapters.get(platId);
                    configAdapter.reSetConfig(config, configItem);
                    outPlatIdAdapters.put(platId, configAdapter);
                } else {
                    AdAdapter adapterNew = newDAUAdsdapter(adapterClass,configItem);
                    if (adapterNew != null) {
                        outPlatIdAdapters.put(platId, adapterNew);
                    }
                }
            }
        }
        log("addOutPlatAdapter mOutPlatIdAdapters : " + outPlatIdAdapters);
    }
    /**
     * Starts each fallback that is not already requesting, not loaded and not the shown adapter,
     * using handle(0) as the group requests do.
     */
    private void requestAdaptersOutPlat() {
        if (outPlatIdAdapters.size()<1){
            return;
        }
        Iterator<Map.Entry<Integer, AdAdapter>> iterator = outPlatIdAdapters.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, AdAdapter> adapterEntry = iterator.next();
            int key = adapterEntry.getKey();
            AdAdapter adapter = adapterEntry.getValue();
            log("requestAdaptersOutPlat platid: " + key);
                log(" requestAdaptersOutPlat getState: " + adapter.getState());
                if (!adapter.getStateRequest() && !adapter.getStateSuccess() && adapter != mShowAdapter) { // 非加载和成功
                    log("requestAdaptersByGroup startload platid " + key);
                    adapter.setReqOutTime(90 * 1000);//90秒
                    adapter.handle(0);
                }

        }
        log("requestAdaptersOutPlat 开始请求兜底平台 ");


    }

    /**
     *
     * @param reqGroupId 请求广告的组id
     *               如果请求组有一个成功，就等所有结束请求下一组
     *               如果请求组无一成功，就请求下一组
     *               循环到最后一组
     */
    public void requestAdaptersByGroup(int reqGroupId) {
        // With no rotation adapters this returns without touching requestComplete or scheduling
        // anything, so no retry is set up from here.
        if (platIdAdapters.size()<1){
            log("requestAdaptersByGroup 空轮转  ");
            return;
        }
        currentGroupId = reqGroupId;
        log("requestAdaptersByGroup groupId: " + reqGroupId);
        // Example: outRequestTimeout 300000 and group 3 reached 310000 ms after group 1 started,
        // so the timeout is reported, requestComplete is set and the next rotation is posted after
        // requestInterval.
        if (currentGroupId == 1){
            rotaStartTime = System.currentTimeMillis();
            reportRotaRequestAd();
        }else {
            long time = System.currentTimeMillis() - rotaStartTime;
            log("requestAdaptersByGroup time : " + time);
            log("requestAdaptersByGroup iReqOutTime : " + outRequestTimeout);
            if (time > outRequestTimeout){ // 轮转总超时
                log("requestAdaptersByGroup 总超时超时  ");
                reportReqOutAdFail();
                requestComplete = true;
                DelayRequest();
                return;
            }
        }
        // maxGroup ends as the highest group id seen (at least 1), groupAdapterCount counts the
        // group's members, and adaptersCount counts only members actually started.
        requestGroupAdapters.clear();
        int adaptersCount = 0;
        int maxGroup = 1;//默认没有组的情况也是1
        int groupAdapterCount = 0;
        Iterator<Map.Entry<Integer, AdAdapter>> iterator = platIdAdapters.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, AdAdapter> adapterEntry = iterator.next();
            int key = adapterEntry.getKey();
            AdAdapter adapter = adapterEntry.getValue();
            if (adapter.getAdGroupId() > maxGroup){
                maxGroup = adapter.getAdGroupId();
            }
            if (adapter.getAdGroupId()==reqGroupId){
                groupAdapterCount++;
                requestGroupAdapters.put(key,adapter);
                // Members already requesting, already loaded or on screen are kept in
                // requestGroupAdapters but not started again.
                if (!adapter.getStateRequest() && !adapter.getStateSuccess() && adapter != mShowAdapter) { // 非加载和成功
                    log("requestAdaptersByGroup startload platid " + key);
                    adaptersCount ++;
                    adapter.setReqOutTime(groupTimeout);
                    adapter.handle(0);
                }

            }
        }

        if (adaptersCount > 0){ // 请求某一组成功 进入多请求行列 无需管其他组广告状态
            requestComplete =false;
            log("requestAdaptersByGroup 开始请求组 : " + currentGroupId);
            // The watchdog fires 2 s after the adapters' own timeout, for example at 62000 ms for
            // a 60000 ms group timeout, and then forces the group to be judged finished.
            mHandler.postDelayed(TimeDownRunnable,groupTimeout+2000);

        }else if (groupAdapterCount > 0){ // 某一组 有对应的广告适配器
            requestComplete =false;
            if (maxGroup==currentGroupId && platIdAdapters.size() == 1){ // 当前是最后一组，并且广告数只有一个 直接return
                requestComplete =true;
                log("requestAdaptersByGroup 仅有一个视频，且在播放中，不请求 ");
                requestGroupAdapters.clear();
            }else if (groupIsLoad()){
                requestComplete =true;
                log("requestAdaptersByGroup 本组存在成功，不请求 ");
                requestGroupAdapters.clear();
            }
            else {
                // No member is loaded, so the walk moves on at once; members still requesting are
                // left running but leave requestGroupAdapters when the next group rebuilds it.
                log("requestAdaptersByGroup adapter正在播放，跳过 ");
                requestAdaptersByGroup(currentGroupId+1);
            }

        }else if(maxGroup > currentGroupId ){ // 某一组 无此group的适配器
            requestComplete =false;
            log("requestAdaptersByGroup adapter无此group的适配器，跳过 ");
            requestAdaptersByGroup(currentGroupId+1);
        }
        else { // 循环了一遍，没有一个加载的，请求兜底
            requestGroupAdapters.clear();
            requestComplete =true;
            log("requestAdaptersByGroup 全部轮转完 ");
            reportRotaRequestAdFail(); // 本轮轮转结束上报无缓存  请求的轮转也是全部超时才算轮转超时
            DelayRequest();
            checkRequestComplete();

        }
    }
    /**
     * Scans every member without stopping early and is true if any member is loaded and is not the
     * shown adapter.
     */
    private boolean groupIsLoad() {
        boolean returnB = false;
        Iterator<Map.Entry<Integer, AdAdapter>> iterator = requestGroupAdapters.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, AdAdapter> adapterEntry = iterator.next();
            int key = adapterEntry.getKey();
            AdAdapter adapter = adapterEntry.getValue();
            log("groupIsLoad platid : " + key);
            if (adapter.getStateSuccess() && adapter != mShowAdapter) { // 有成功的
                returnB = true;
            }
        }
        return returnB;
    }
    /**
     * Posted when a group starts; on firing it passes isTimeOut=true, so members still requesting
     * no longer hold up the decision.
     */
    private Runnable TimeDownRunnable = new Runnable() {

        @Override
        public void run() {
            log("TimeDownRunnable group");
            checkRequestComplete(true);
        }
    };

    /**
     * 延迟执行下一轮轮转广告
     */
    private void DelayRequest() {
        // Removing before posting keeps at most one DelayRequestAdRunnable pending.
        log("DelayRequest reqInterTime : " + requestInterval);
        mHandler.removeCallbacks(DelayRequestAdRunnable);
        mHandler.postDelayed(DelayRequestAdRunnable,requestInterval);// 延迟触发下一轮轮转广告
    }


    /**
     * Entry point for load callbacks; isTimeOut=false means the group waits until no member is
     * still requesting.
     */
    public void checkRequestComplete(){
        checkRequestComplete(false);
    }


    private void checkRequestComplete(boolean isTimeOut){
        isRequestComplete(isTimeOut);
    }

    /**
     * With no group in flight this only marks completion and may schedule the next rotation;
     * otherwise it tallies the current group, and checkRequestComplete ignores the returned flag.
     */
    private boolean isRequestComplete(boolean isTimeOut){
        log("isRequestComplete mRequestGroupAdapters : " +requestGroupAdapters );
        if (requestGroupAdapters!=null && requestGroupAdapters.size() == 0){  // 全部请求完 关闭定时
            requestComplete = true;
            log("isRequestComplete mShowAdapter : " + mShowAdapter);
            if (mShowAdapter == null){
                if(!isLoaded() && requestComplete) { // 无缓存时请求广告 播放器 点击了 关闭广告 不再缓存广告
                    mHandler.removeCallbacks(DelayRequestAdRunnable);
                    mHandler.postDelayed(DelayRequestAdRunnable,requestInterval);// 延迟触发下一轮轮转广告
                }
                return true;
            }else {
                return false;
            }
        }
        int notReturnCount = 0;//组中没返回的广告
        int loadAdapterCount = 0;//更新缓存用
        boolean isGroupComplete = false;//是否本组有效的广告也在播放中，只有一个成功的也在播放中
        Iterator<Map.Entry<Integer, AdAdapter>> iterator = requestGroupAdapters.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, AdAdapter> adapterEntry = iterator.next();
            int key = adapterEntry.getKey();
            AdAdapter adapter = adapterEntry.getValue();
            AdAdapter showAdapter = mShowAdapter;
            // Example: a member loaded from group 1 while the shown adapter is from group 2 sets
            // isGroupComplete; the shown adapter itself never does, since its group id is not
            // lower than its own.
            if (adapter.getStateSuccess()){ // 只要有一个成功的
                if (showAdapter == null){
                    isGroupComplete = true;
                }else {
                    log("isRequestComplete adapter getAdGroupId : " + adapter.getAdGroupId() );
                    log("isRequestComplete mShowAdapter getAdGroupId : " + showAdapter.getAdGroupId() );
                    if (adapter.getAdGroupId() < showAdapter.getAdGroupId()){ // 缓存更新的group高
                        isGroupComplete = true;
                    }
                }
            }
            // onAdLoaded already stores loaded adapters, so this only adds one whose key is
            // missing and never replaces an adapter under an existing key.
            if (adapter != showAdapter && adapter.getStateSuccess()) { // 状态为加载成功
                log("getStateSuccess platid: " + key);
                if (!loadAdapters.containsKey(adapter.getAdPriorityPercent())){
                    log("getStateSuccess put : " + key);
                    loadAdapters.put(adapter.getAdPriorityPercent(),adapter);
                }
                loadAdapterCount++;
            }else if (adapter != showAdapter && adapter.getStateRequest()){ // 状态为请求中
                log("getStateRequest platid: " + key);
                notReturnCount++;
            }else { // 其他失败或正在展示
                log("getStateFail state: " + adapter.getState() + " platid: " + key);
            }
        }
        // Example: a group of 3 with one loaded and two failed gives notReturnCount 0 and
        // loadAdapterCount 1, so the rotation ends; if one were still requesting, the decision
        // would wait for its callback or for TimeDownRunnable.
        if (notReturnCount == 0 || isTimeOut){ // 本轮已经全部请求完
            mHandler.removeCallbacks(TimeDownRunnable);
            if (loadAdapterCount == 0){ // 本轮无一加载
                log("本组请求0个，轮转请求下一组");
                requestAdaptersByGroup(currentGroupId+1);
            }else { // 有加载的 组轮转结束  groupAdapters的个数肯定大,最后一个都没有会进判断二
                log("本组请求结束 loadAdapter : " + loadAdapterCount);
                requestGroupAdapters.clear();//清空 防止前面有未加载的子控件 请求未结束的情况下 最后一个加载失败再次做判断(最后一个加载fail在 会在Adloaded后执行，需要在其前面清空保证不进此分支)
                requestComplete = true;
            }
        }
        log("isRequestComplete isGroupComplete : " + isGroupComplete);
        return isGroupComplete;
    }


    /**
     * Each key is read as group = key / 100 and share = key % 100; example keys 130, 150, 250:
     * first key 130 has share 30, so 130 and 150 (both group 1) are compared by getShowNumPercent
     * and 250 stops the scan; a first key with share 0, such as 100, is returned directly, and an
     * empty cache gives null.
     */
    private AdAdapter selectAdapter() {
        List<Double> priorityPercents = new ArrayList<>(loadAdapters.keySet());
        log("select keys : " + priorityPercents);
        if (priorityPercents.size() < 1) {
            return null;
        }
        Double firstKey = priorityPercents.get(0);
        int group = (int) (firstKey / 100);
        int distribu = (int) (firstKey % 100);
        if (distribu == 0 || priorityPercents.size() == 1) { // 小数点为0 或者size==1 加载成功的只有一个
            return loadAdapters.get(firstKey);
        } else { // 同等级下选展示占比最低的
            List<AdAdapter> sameAdapters = new ArrayList<>();
            sameAdapters.add(loadAdapters.get(firstKey));
            for (int i = 1; i < priorityPercents.size(); i++) {
                int nextGroup = (int) (priorityPercents.get(i) / 100);
                if (nextGroup == group) {
                    sameAdapters.add(loadAdapters.get(priorityPercents.get(i)));
                } else {
                    break;
                }
            }
            AdAdapter adapter = sameAdapters.get(0);
            log("0 showPercent : " + adapter.getShowNumPercent());
            if (sameAdapters.size()>1){
                for (int i = 1;  i < sameAdapters.size();  i++){
                    log(i+ " showPercent : " + sameAdapters.get(i).getShowNumPercent());
                    if (sameAdapters.get(i).getShowNumPercent() < adapter.getShowNumPercent()) {
                        adapter = sameAdapters.get(i);
                    }
                }
            }
            return adapter;
        }
    }

    /**
     * With an empty cache the listener gets no callback; the immediate DelayRequestAdRunnable
     * still requests only when no rotation is in flight.
     */
    public void show(AdShowListener adShowListener) {
        log("show mLoadAdapters.size() : " + loadAdapters.size());
        if (loadAdapters.size() > 0){
            AdAdapter dauAdapter = selectAdapter();
            log("show dauAdapter 111 : " + dauAdapter.getAdPlatId());
            startShow(dauAdapter,adShowListener);
        } else{ // 无缓存
            mHandler.removeCallbacks(DelayRequestAdRunnable);
            mHandler.postDelayed(DelayRequestAdRunnable,0);// 触发下一轮轮转广告
        }
    }
    /**
     * An adapter whose platform id is in neither map is dropped and the next is tried; a loaded
     * adapter becomes mShowAdapter, the listener hears success before startShowAd, and it leaves
     * the cache; an adapter no longer loaded is re-requested with handle(0) and skipped.
     */
    private void startShow(AdAdapter adapter ,AdShowListener adShowListener) {
        if (!platIdAdapters.containsKey(adapter.getAdPlatId()) && !outPlatIdAdapters.containsKey(adapter.getAdPlatId())){
            showNext(adapter,adShowListener);
            return;
        }
        if (adapter.isLoaded()){ // maxadapter loaded 是正常的
            mShowAdapter = adapter;
            adShowListener.onAdSuccessShow();
            adapter.startShowAd();
            log("startShow mLoadAdapters : " + loadAdapters);
            if (loadAdapters.containsValue(adapter)){ // 当前还在缓存中
                removeLoadAdapters(adapter);
            }
            log("startShow mLoadAdapters sizi : " + loadAdapters.size());
            // When this show empties the cache, notifyReceiveAdFailed is called.
            if (loadAdapters.size() < 1){ // 无缓存 需轮转
                notifyReceiveAdFailed("全部播完");
            }
        }
        else { // 无缓存 下一个 不往展示回调
            log("startShow show next ");
            adapter.handle(0);
            showNext(adapter,adShowListener);
        }
    }

    /**
     * Each pass removes one adapter before calling show again, so the mutual recursion with show
     * and startShow ends when the cache empties, at which point the listener gets
     * onAdFailedToShow.
     */
    private void showNext(AdAdapter adapter ,AdShowListener adShowListener) {
        if (loadAdapters.containsValue(adapter)){ // 当前还在缓存中
            removeLoadAdapters(adapter);
        }
        log("startShow mLoadAdapters sizi : " + loadAdapters.size());
        if (loadAdapters.size() < 1){
            adShowListener.onAdFailedToShow("无缓存的广告");
        }else {
            show(adShowListener);
        }
    }

    /**
     * Removes every entry whose value is this exact object (== compare), whatever key it is stored
     * under.
     */
    private void removeLoadAdapters(AdAdapter adapter) {
        Iterator<Map.Entry<Double, AdAdapter>> iterator = loadAdapters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Double, AdAdapter> adapterEntry = iterator.next();
            if (adapterEntry.getValue() == adapter) {
                log("removeLoadAdapters groupId platid: " + adapter.getAdPlatId());
                iterator.remove();
            }
        }
    }


    /**
     * Lifecycle calls are passed only to the adapter on screen and do nothing when none is shown.
     */
    public void resume(){
        if(mShowAdapter!=null){
            mShowAdapter.onResume();
        }
    }
    public void pause(){
        if(mShowAdapter!=null){
            mShowAdapter.onPause();
        }
    }
    public void onBackPressed(){
        if(mShowAdapter!=null){
            mShowAdapter.onBackPressed();
        }

    }

    public void onAdStarted(AdAdapter adapter) {

    }

    /**
     * The put replaces any adapter stored under the same priority key, then the current group is
     * judged again.
     */
    public void onAdLoaded(AdAdapter adapter) {
        log(" onAdLoaded adapter " + adapter.getAdPriorityPercent());
        loadAdapters.put(adapter.getAdPriorityPercent(),adapter);
        checkRequestComplete();
    }

    /**
     * A failure only re-judges the group; the failed adapter's state is read there, and it is not
     * removed from the cache here.
     */
    public void onAdFailedToLoad(AdAdapter adapter, String message) {
        log("onAdFailedToLoad adapter " + adapter);
        checkRequestComplete();
    }

    protected void notifyReceiveAdFailed(String error){

    }

    /**
     * Clearing this lets the closed adapter be requested again and counted in group checks; no
     * request is started here.
     */
    public void onAdClosed(AdAdapter adapter) {
        mShowAdapter = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(mShowAdapter!=null){
            mShowAdapter.onActivityResult( requestCode,  resultCode, data);
        }
    }


    /**
     * Fallback ads count here, unlike in isNoOutLoaded.
     */
    public boolean isLoaded() {
        log("isLoaded mLoadAdapters : " + loadAdapters);
        return loadAdapters != null && loadAdapters.size() > 0;
    }
    /**
     * True only if the cache holds at least one adapter whose platform id is not a fallback id; a
     * cache of fallback ads alone gives false.
     */
    public boolean isNoOutLoaded() {
        log("isLoaded mLoadAdapters : " + loadAdapters);
        boolean load = loadAdapters != null && loadAdapters.size() > 0;

        if (load){
            boolean noOut=false;
            Iterator<Map.Entry<Double, AdAdapter>> iterator = loadAdapters.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Double, AdAdapter> adapterEntry = iterator.next();
                AdAdapter adapter = adapterEntry.getValue();
                if (!outPlatIdAdapters.containsKey(adapter.getAdPlatId())){
                    noOut=true;
                    break;
                }
            }
            load=noOut;
        }
        return load;
    }

    public AdAdapter newDAUAdsdapter(Class<?> adapterClass, AdPlatDistribConfig configItem) {
        return null;
    }


    /**
     * After the base report, an immediate rotation is posted only when nothing is cached and no
     * group is in flight.
     */
    @Override
    public void reportPlatformRequest() {
        super.reportPlatformRequest();
        if(!isLoaded() && requestComplete) { //每个组的最后一个广告是空的 加载创建的不重复即可 不加载不尝试创建
            mHandler.removeCallbacks(DelayRequestAdRunnable);
            mHandler.postDelayed(DelayRequestAdRunnable,0);
        }
    }

    private void log(String log){
        DAULogger.LogDByDebug(tag+"-"+AdType+"-"+log);
    }

    /**
     * onAdSuccessShow comes before the ad starts showing; onAdFailedToShow comes when every cached
     * adapter was tried and none could show.
     */
    public interface  AdShowListener{
        void onAdSuccessShow();
        void onAdFailedToShow(String error);

    }

}
