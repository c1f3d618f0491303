/*
 * Holds one icon ad's settings and decides whether it may be shown, keeping its show counters in
 * the app's shared preferences. Setters fill the fields; canShow then checks the daily counter
 * against dailyLimit, the total counter against totalLimit, and last that the image the display
 * type needs exists in the placement's cache folder. Counter keys and asset paths both build on
 * placement, adName and the asset names, so placement must be set before any counter or asset
 * method is called. Counters change only through the increment and reset methods; canShow only
 * reads them.
 */
package com.weltaria.game.ads.icon;

import android.text.TextUtils;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.RequestSigner;
import com.weltaria.game.GameActHelper;

import java.io.File;
import java.util.List;

/**
 * 广告信息类，包含广告限制信息及资源包含与展示等逻辑
 */
public class IconAdInfo {
	/**
	 * Compared with >= in canShow, so unlike totalLimit a value of 0 blocks every show.
	 */
	private int dailyLimit;
	/**
	 * Lifetime cap on shows; 0 or below means no cap, as isTotalLimitReached tests totalLimit > 0
	 * first.
	 */
	private int totalLimit;
	private String adName;
	private String promoCode;
	private String iconName;
	private String bigImageName;
	private String url;
	/**
	 * Tried in list order when the landing page opens, before url is used.
	 */
	private List<String> deeplinks;
	
	/**
	 * Names the cache subfolder holding this ad's images and is part of every preference key.
	 */
	private String placement;
	
	public IconAdInfo(){
		
	}

	public void setDailyLimit(int dailyLimit) {
	  this.dailyLimit = dailyLimit;
	}

	public void setTotalLimit(int totalLimit) {
	  this.totalLimit = totalLimit;
	}

	public void setAdName(String adName) {
	  this.adName = adName;
	}
	
	public String getAdName() {
		return this.adName;
	}
	
	public void setPromoCode(String promoCode) {
	  this.promoCode = promoCode;
	}
	
	public String getPromoCode() {
		return this.promoCode;
	}

	public void setIconName(String iconName) {
	  this.iconName = iconName;
	}
	
	public String getIconName() {
		return this.iconName;
	}

	public void setBigImageName(String bigImageName) {
	  this.bigImageName = bigImageName;
	}
	
	public String getBigImageName() {
		return this.bigImageName;
	}
	
	public void setDeeplinks(List<String> deeplinks) {
		this.deeplinks = deeplinks;
	}
	
	public List<String> getDeeplinks(){
		return this.deeplinks;
	}

	public void setUrl(String url) {
	  this.url = url;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setPlacement(String placement) {
		this.placement = placement;
	}
	
	/**
	 * Prefix for both counter keys, e.g. placement "home" and adName "sale" give
	 * "dbt_icon_ads_home_sale", then "_day_count" or "_total" is appended, so the same ad name
	 * counts separately per placement.
	 */
	private String buildPrefKey() {
		return "dbt_icon_ads_" + placement + "_" + adName;
	}
	
	/**
	 * Resets only the daily counter; the total counter has no reset here.
	 */
	public void resetDayCount() {
		String prefKey = this.buildPrefKey() + "_day_count";
		UserApp.curApp().setSharePrefParamIntValue(prefKey, 0);
	}
	
	/**
	 * Stores the stored value plus one; a missing key reads as 0, so the first call stores 1.
	 */
	public void incrementDayCount() {
		int dayCount = this.getDayCount() + 1;
		String prefKey = this.buildPrefKey() + "_day_count";
		UserApp.curApp().setSharePrefParamIntValue(prefKey, dayCount);
	}
	
	public int getDayCount() {
		String prefKey = this.buildPrefKey() + "_day_count";
		return UserApp.curApp().getSharePrefParamIntValue(prefKey, 0);
	}
	
	/**
	 * type picks the image that must exist (0 the icon, 1 the big image); the file check runs only
	 * after both counters pass.
	 */
	public boolean canShow(int type) {
		int dayCount = this.getDayCount();
		log("每天次数限制，每天总次数:" + this.dailyLimit + "，当前次数:" + dayCount);
		if(dayCount >= this.dailyLimit) {
			//每天次数超过上限，不展示
			return false;
		}
		
		if(this.isTotalLimitReached()) {
			return false;
		}
		
		//广告素材是否存在
		boolean hasAdAssets = this.hasAdAssets(GameActHelper.getExternalCacheDirPathStatic() + this.placement + File.separator, type);
		if(!hasAdAssets) {
			return false;
		}
		
		return true;
	}

	private boolean isTotalLimitReached() {
		int totalCount = this.getTotalCount();
		log("总次数限制，总次数:" + this.totalLimit + "，当前次数:" + totalCount);
		//total_limit为0则无总次数限制
		if(totalLimit > 0 && totalCount >= this.totalLimit) {
			return true;
		}
		return false;
	}
	
	public int getTotalCount() {
		String totalKey = this.buildPrefKey() + "_total";
		return UserApp.curApp().getSharePrefParamIntValue(totalKey, 0);
	}
	
	public void incrementTotalCount() {
		int totalCount = this.getTotalCount() + 1;
		String totalKey = this.buildPrefKey() + "_total";
		UserApp.curApp().setSharePrefParamIntValue(totalKey, totalCount);
	}
	
	/**
	 * Only the image for the requested type matters; any type other than 0 or 1 passes whatever
	 * files exist.
	 */
	public boolean hasAdAssets(String cachePath, int type) {
		boolean iconExist = this.assetExists(cachePath, this.iconName);
		boolean bigImageExists = this.assetExists(cachePath, this.bigImageName);
		log("检查" + type + "类型广告素材，icon是否存在:" + iconExist + ",大图是否存在:" + bigImageExists);
		if((1 == type) && (!bigImageExists)) {
			//如果是大图模式但大图不存在返回false
			return false;
		} else if((0 == type) && (!iconExist)) {
			//如果是icon模式（type=0）但icon不存在返回false
			return false;
		}
		return true;
	}
	
	/**
	 * The file name is the signed asset name plus ".png", joined straight onto cachePath, so
	 * cachePath must end with a separator; returns null if signing throws.
	 */
	public String buildAssetPath(String cachePath, String assetName) {
		try {
			String signedName = RequestSigner.sign(assetName) + ".png";
			return cachePath + signedName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A null or empty name counts as missing; any exception, including new File on a null path
	 * from buildAssetPath, gives false.
	 */
	public boolean assetExists(String cachePath, String assetName) {
		if(TextUtils.isEmpty(assetName)) {
			return false;
		}
		try {
			String assetPath = this.buildAssetPath(cachePath, assetName);
			File assetFile = new File(assetPath);
			return assetFile.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public String toString() {
		return this.adName + "广告";
	}
	
	/**
	 * Uses the same log tag as IconAdsView, so both classes' messages appear together.
	 */
	private final void log(String text) {
		UserApp.LogD("DBT-IconAdsView", this.placement + "位置, " + this.adName + "广告, " + text);
	}
}
