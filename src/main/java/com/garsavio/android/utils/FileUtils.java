package com.garsavio.android.utils;

import android.app.Activity;

import java.io.File;

public class FileUtils {

	/** Empties the app's cache folders (internal and external). */
	public static void clearAppCache(Activity activity) {
		deleteContents(activity.getCacheDir());
		deleteContents(activity.getExternalCacheDir());
	}

	/** Deletes the folder and everything in it; false if something stayed. */
	public static boolean deleteDirectory(File dir) {
		deleteContents(dir);
		return dir.delete();
	}

	private static void deleteContents(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null)
			return;
		for (File file : files) {
			// a link is removed, not followed
			if (file.isDirectory() && !isLink(file))
				deleteContents(file);
			file.delete();
		}
	}

	private static boolean isLink(File file) {
		return java.nio.file.Files.isSymbolicLink(file.toPath());
	}
}
