/*
 * Parses a JSON object whose keys are placements and whose values hold an ads array and a status,
 * keeps the ads per placement, and downloads their images. load builds a whole new map, swaps it
 * in and then starts fetchAssets on a new thread. getAdInfo resets day counts of ads whose stored
 * last-show date is not today, then returns the first ad in JSON order that canShow allows and
 * records the show. isPlacementDisabled reads the status from the JSON string it is given each
 * time, not from the loaded map. Empty or invalid JSON leaves no placements.
 */
package com.weltaria.game.ads.icon;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.NamedThreadFactory;
import com.weltaria.game.GameActHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Icon ads per placement, read from the online parameter DBTNewFeedIconInfo.
 */
public class IconAdsConfig {
	private Map<String, List<IconAdInfo>> placements;

	/**
	 * placements starts empty, so hasPlacement is false and getAdInfo returns null until load
	 * runs.
	 */
	public IconAdsConfig(Application app) {
		this.placements = new HashMap<String, List<IconAdInfo>>();
	}

	public void load(String json) {
		Map<String, List<IconAdInfo>> result = new HashMap<String, List<IconAdInfo>>();
		JsonObject root = parseObject(json);
		if (null != root) {
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				// An entry whose value is not an object, such as "p1": 3, is skipped and so gets
				// no placement.
				if (!entry.getValue().isJsonObject()) {
					continue;
				}
				result.put(entry.getKey(), parseAds(entry.getKey(), entry.getValue().getAsJsonObject()));
			}
		}
		// The map is built in full before it replaces the old one, so a placement dropped from the
		// JSON disappears rather than keeping stale ads.
		this.placements = result;
		// Downloads start after the swap, so ads can be handed out before their images are in the
		// cache.
		fetchAssets(result);
	}

	/**
	 * Downloads, off the main thread, each ad's icon and big image that is not in its placement's
	 * cache folder yet. The asset names are the images' URLs.
	 */
	private static void fetchAssets(final Map<String, List<IconAdInfo>> placements) {
		// Read on the caller's thread; each placement gets its own subfolder below it, named after
		// the placement key.
		final String cachePath = GameActHelper.getExternalCacheDirPathStatic();
		new NamedThreadFactory("IconAdsDownload").newThread(new Runnable() {
			public void run() {
				for (Map.Entry<String, List<IconAdInfo>> entry : placements.entrySet()) {
					String dir = cachePath + entry.getKey() + File.separator;
					for (IconAdInfo ad : entry.getValue()) {
						fetchAsset(ad, dir, ad.getIconName());
						fetchAsset(ad, dir, ad.getBigImageName());
					}
				}
			}
		}).start();
	}

	/**
	 * Writes to a temporary file in the same folder and renames it once complete, so that a
	 * cut-off download never counts as present. A failure only logs; the next load tries again.
	 */
	private static void fetchAsset(IconAdInfo ad, String dir, String assetName) {
		// A null or empty name means the ad has no such image; assets that assetExists already
		// finds are not fetched again.
		if (TextUtils.isEmpty(assetName) || ad.assetExists(dir, assetName)) {
			return;
		}
		File temp = null;
		HttpURLConnection conn = null;
		try {
			File file = new File(ad.buildAssetPath(dir, assetName));
			// The temp file is created beside the target because renameTo can fail across file
			// systems.
			file.getParentFile().mkdirs();
			temp = File.createTempFile("download", ".tmp", file.getParentFile());
			conn = (HttpURLConnection) new URL(assetName).openConnection();
			// Any status other than 200 counts as failure, so an error body is never saved as an
			// image.
			if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// try-with-resources closes both streams before the rename, so the file is complete
			// when it appears under its final name.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			if (!temp.renameTo(file)) {
				throw new IOException("rename failed");
			}
		} catch (Exception e) {
			// Any exception, including a malformed URL, deletes the partial temp file so none pile
			// up in the cache.
			if (null != temp) {
				temp.delete();
			}
			UserApp.LogD("DBT-IconAdsView", assetName + "下载失败:" + e.getMessage());
		} finally {
			// The connection is released in every outcome, including after a non-200 response.
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Missing or unparsable JSON, a null placement or a non-object entry all count as disabled;
	 * otherwise only an explicit status of 0 disables, since a missing or non-numeric status
	 * defaults to 1. {"p":{"status":0}} gives true, {"p":{}} gives false.
	 */
	public boolean isPlacementDisabled(String json, String placement) {
		JsonObject root = parseObject(json);
		if (null == root || null == placement) {
			return true;
		}
		JsonElement item = root.get(placement);
		if (null == item || !item.isJsonObject()) {
			return true;
		}
		return 0 == getInt(item.getAsJsonObject(), "status", 1);
	}

	public boolean hasPlacement(String placement) {
		List<IconAdInfo> ads = this.placements.get(placement);
		// A placement whose ads array was missing or empty maps to an empty list and so reports
		// false.
		return null != ads && !ads.isEmpty();
	}

	/**
	 * Returns null for an unknown placement or when no ad of it can show.
	 */
	public IconAdInfo getAdInfo(String placement, int type) {
		List<IconAdInfo> ads = this.placements.get(placement);
		if (null == ads) {
			return null;
		}
		UserApp userApp = UserApp.curApp();
		int today = today();
		for (IconAdInfo ad : ads) {
			// The default 0 never equals a real date, so an ad never shown before also has its day
			// count reset.
			if (userApp.getSharePrefParamIntValue(lastShowKey(placement, ad), 0) != today) {
				ad.resetDayCount();
			}
		}
		// List order from the JSON is the priority; only the first ad that passes canShow is
		// counted and dated today.
		for (IconAdInfo ad : ads) {
			if (ad.canShow(type)) {
				ad.incrementDayCount();
				ad.incrementTotalCount();
				userApp.setSharePrefParamIntValue(lastShowKey(placement, ad), today);
				return ad;
			}
		}
		return null;
	}

	private List<IconAdInfo> parseAds(String placement, JsonObject item) {
		// Each object in ads becomes one IconAdInfo; missing text fields become null, missing
		// limits 0 and missing deeplinks an empty list.
		List<IconAdInfo> ads = new ArrayList<IconAdInfo>();
		JsonElement array = item.get("ads");
		if (null == array || !array.isJsonArray()) {
			return ads;
		}
		for (JsonElement element : array.getAsJsonArray()) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject obj = element.getAsJsonObject();
			IconAdInfo ad = new IconAdInfo();
			ad.setPlacement(placement);
			ad.setAdName(getString(obj, "name"));
			ad.setDailyLimit(getInt(obj, "daily_limit", 0));
			ad.setTotalLimit(getInt(obj, "total_limit", 0));
			ad.setIconName(getString(obj, "icon"));
			ad.setBigImageName(getString(obj, "big_image"));
			ad.setUrl(getString(obj, "url"));
			ad.setDeeplinks(getStrings(obj, "deeplinks"));
			ad.setPromoCode(getString(obj, "promo_code"));
			ads.add(ad);
		}
		return ads;
	}

	/**
	 * Returns null for empty text, text that fails to parse, or valid JSON that is not an object,
	 * such as [1,2].
	 */
	private static JsonObject parseObject(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JsonElement element = new JsonParser().parse(json);
			if (element.isJsonObject()) {
				return element.getAsJsonObject();
			}
		} catch (Exception e) {
			UserApp.LogD("DBT-IconAdsView", "DBTNewFeedIconInfo解析失败:" + e.getMessage());
		}
		return null;
	}

	private static String getString(JsonObject obj, String key) {
		JsonElement value = obj.get(key);
		// Nested objects, arrays and JSON null all give null.
		if (null == value || !value.isJsonPrimitive()) {
			return null;
		}
		return value.getAsString();
	}

	private static int getInt(JsonObject obj, String key, int def) {
		JsonElement value = obj.get(key);
		if (null == value || !value.isJsonPrimitive()) {
			return def;
		}
		// A string value like "7" gives 7, while "abc" throws NumberFormatException and falls back
		// to def.
		try {
			return value.getAsInt();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static List<String> getStrings(JsonObject obj, String key) {
		List<String> list = new ArrayList<String>();
		JsonElement value = obj.get(key);
		if (null == value || !value.isJsonArray()) {
			return list;
		}
		JsonArray array = value.getAsJsonArray();
		for (JsonElement element : array) {
			// Nested objects or arrays inside the list are dropped; numbers are kept as their
			// text.
			if (element.isJsonPrimitive()) {
				list.add(element.getAsString());
			}
		}
		return list;
	}

	private static String lastShowKey(String placement, IconAdInfo ad) {
		// One key per placement and ad name, stored through UserApp's int preferences.
		return "dbt_icon_ads_" + placement + "_" + ad.getAdName() + "_last_show_date";
	}

	private static int today() {
		Calendar now = Calendar.getInstance();
		// Packs the local date into one int as yyyymmdd; MONTH is zero-based, hence the + 1, so
		// month index 2 and day 5 end the number in 0305.
		return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
	}
}
