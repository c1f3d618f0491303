/*
 * Gives the app's cache folder path, always ending in a separator so callers can append names.
 */
package com.weltaria.game;

import com.weltaria.common.UserApp;

import java.io.File;

/**
 * Game-side helpers.
 */
public class GameActHelper {

	public static String getExternalCacheDirPathStatic() {
		UserApp app = UserApp.curApp();
		File dir = app.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used then.
		if (null == dir) {
			dir = app.getCacheDir();
		}
		String path = dir.getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		return path;
	}
}
