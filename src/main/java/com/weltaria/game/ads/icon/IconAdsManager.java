/*
 * Process-wide entry point the game calls to show and remove icon ads inside a host FrameLayout.
 * init must run first: it keeps the activity and container, starts an empty index map and loads
 * the ad config from the "DBTNewFeedIconInfo" online parameter. showIcon filters each request
 * (placement switch, a start-up delay for type 1, init state, placement presence), builds an
 * IconAdsView and, once it shows, attaches it to the container on the UI thread. A shown type 0
 * view is stored under a new index that is returned and later passed to removeIcon; every other
 * outcome returns 0.
 */
package com.weltaria.game.ads.icon;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetworkUtil;
import com.weltaria.game.GameActHelper;
import com.weltaria.game.feed.FeedSlot;

import java.io.File;

/**
 * Icon广告控制类.
 */
public class IconAdsManager {
	/**
	 * Last index handed out; static and shared by all placements, it only grows, so the first type
	 * 0 show returns 1.
	 */
	private static int shownCount = 0;
	private static Object lock = new Object();
	private static IconAdsManager instance = null;
	private IconAdsConfig config = null;
	private FrameLayout container = null;
	private SparseArray<IconAdsView> icons = null;
	private boolean initialized = false;	
	/**
	 * Set in the constructor, so on the first getInstance call; type 1 shows wait 300000 ms from
	 * this moment.
	 */
	private long createTime = 0;
	private Activity activity;
	
	public IconAdsManager() {
		this.createTime = System.currentTimeMillis();
	}
	/**
	 * Get the singleton instance.
	 */
	public static IconAdsManager getInstance() {
		if (null == instance) {
			synchronized (lock) {
				// Checked again inside the lock so two threads that both passed the outer check do
				// not each construct an instance.
				if (null == instance) {
					instance = new IconAdsManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * A repeat call replaces activity, container and config and starts a new empty map, so indexes
	 * returned earlier no longer resolve in removeIcon.
	 */
	public void init(Activity activity,FrameLayout parentContainer) {
		initialized = false;
		this.activity = activity;
		container = parentContainer;
		icons = new SparseArray<IconAdsView>();
		
		String iconInfos = BaseActivityHelper.getOnlineConfigParams("DBTNewFeedIconInfo");
		this.config = new IconAdsConfig(activity.getApplication());
		this.config.load(iconInfos);
		
		initialized = true;
	}
	
	public int showIcon(final String placement, final int type, final int feedWidth, final int feedHeight, final int feedMarginLeft, final int feedMarginTop) {
		logDebug(placement, "游戏调用展示广告：类型为:" + type + ",位置为:" + feedWidth + "," + feedHeight + "," +feedMarginLeft + "," + feedMarginTop);
		String iconInfos = BaseActivityHelper.getOnlineConfigParams("DBTNewFeedIconInfo");
		
		// Passes the online parameter read on this call, not the one loaded in init.
		if(null == this.config || this.config.isPlacementDisabled(iconInfos, placement)) {
			return 0;
		}
		
		//单独判断间隔时间
		if(type == 1) {
			long now = System.currentTimeMillis();
			//启动后5分钟内不展示
			if(now - this.createTime < 300000L) {
				logDebug(placement, "启动间隔时间太小，间隔时间：" + (now - this.createTime));
				return 0;
			}
		}
		
		final String externalPath = GameActHelper.getExternalCacheDirPathStatic() + placement + File.separator;
		boolean result = this.checkCanShow(placement, type);
		if(!result) {
			logDebug(placement, "条件不符合，不允许展示");
			return 0;
		}
		
		// Which ad comes back for this placement and type is up to the config.
		final IconAdInfo item = this.config.getAdInfo(placement, type);
		if(null != item){
			final IconAdsView view = new IconAdsView(activity, type);
			if(view.show(item, new FeedSlot(placement, feedWidth, feedHeight, feedMarginLeft, feedMarginTop), externalPath)) {
				logDebug(placement, item.toString() + "展示成功");
			
				// The view is attached later on the UI thread, so the index below can be returned
				// before the view is on screen.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						IconAdsManager.this.container.addView(view , params);
					}
				});
				
				// Only icon views are indexed; a shown type 1 big image returns 0 and cannot be
				// reached through removeIcon.
				if(0 == type) {
					// Locked here and in removeIcon because the map is touched both on the calling
					// thread and inside UI-thread runnables.
					synchronized (icons) {
						shownCount ++;
						icons.put(shownCount, view);
						return shownCount;
					}
				}
			}
		} else {
			logDebug(placement, placement + "位置, 广告元素为空，本次不展示");
		}
		return 0;
	}
	
	/**
	 * placement is only used in log text; lookup is by index. The entry is cleared in the
	 * UI-thread runnable, so a second call made before it runs finds the same view again.
	 */
	public void removeIcon(final String placement, final int index) {
		final IconAdsView view;
		synchronized (icons) {
			view = icons.get(index);
		}
		if(null != view) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					logDebug(placement, "开始移除，下标:" + index);
					view.setVisibility(View.GONE);
					synchronized (icons) {
						icons.remove(index);
					}
					if(null != view.getParent() && (view.getParent() instanceof ViewGroup)){
						((ViewGroup)view.getParent()).removeView(view);
					}
				}
			});
		} else {
			logDebug(placement, "未找到需要移除的对象："+index);
		}
	}
	
	/**
	 * Checks run in order: init flag, then config, then whether the config has this placement; the
	 * first failure returns false.
	 */
	private boolean checkCanShow(final String placement, int type){
		NetworkUtil.init(activity.getApplicationContext());
		
		if(!this.initialized){
			logDebug(placement, "未初始化，不能展示");
			return false;
		}
		
		if(this.config == null){
			logDebug(placement, "beanHelper未初始化，不能展示");
			return false;
		}
		
		if(!this.config.hasPlacement(placement)){
			logDebug(placement, "没有找到当前广告位或者当前广告位未配置广告");
			return false;
		}
		return true;
	}

	private static final void logDebug(String placement, String text) {
		UserApp.LogD("DBT-IconAdsView", placement + "位置, " + text);
	}
	
}
