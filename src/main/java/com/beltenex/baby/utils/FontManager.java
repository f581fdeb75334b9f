/*
 * Loads font files from the app's assets as Typefaces and keeps each one in a process-wide cache
 * keyed by asset path, so each font is created once. The named getters pass fixed asset paths to
 * the shared lookup.
 */
package com.beltenex.baby.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public abstract class FontManager {

	private final static String TAG = "Typefaces";

	/**
	 * Shared across threads; the explicit lock in get also makes the check-then-put sequence
	 * atomic.
	 */
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	/**
	 * Returns null for a null context, a null or empty filename, or an asset that can't be loaded.
	 */
	public static Typeface get(Context context, String filename) {
		
		if(context == null || filename == null || filename.isEmpty())
            return null;
		
		// Holding the lock during creation keeps two threads from loading the same font at the
		// same moment.
		synchronized (cache) {
			if (!cache.containsKey(filename)) {
				try {
					Typeface t = Typeface.createFromAsset(context.getAssets(),
							filename);
					cache.put(filename, t);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '" + filename
							+ "' because " + e.getMessage());
					// Failures are not cached, so a later call tries to load the font again.
					return null;
				}
			}
			return cache.get(filename);
		}
	}

	/**
	 * Each getter below only fixes the asset path and goes through the cache in get.
	 */
	public static Typeface getRobotoRegular(Context context) {
		return FontManager.get(context, "font/robotoSlabRegular.ttf");
	}

	public static Typeface getRobotoBold(Context context) {
		return FontManager.get(context, "font/robotoSlabBold.ttf");
	}

	public static Typeface getLatoRegular(Context context) {
		return FontManager.get(context, "font/latoRegular.ttf");
	}

	public static Typeface getLatoBold(Context context) {
		return FontManager.get(context, "font/latoBold.ttf");
	}

	public static Typeface getBabyIcons(Context context) {
		return FontManager.get(context, "font/BabyFont2.ttf");
	}

    public static Typeface getRokkitt(Context context) {
        return FontManager.get(context, "font/rokkitt.ttf");
    }
	
}
