package com.daldelix.easylib.misc;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from the assets folder, once per path.
 */
public class TypefaceCache {
	
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
	
	/**
	 * Returns the typeface at fontPath inside the context's assets, or null if there is no such asset.
	 */
	public static Typeface getTypeface(final Context context, final String fontPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(fontPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
				} catch (RuntimeException e) {
					return null;
				}
				cache.put(fontPath, typeface);
			}
			return typeface;
		}
	}
	
}
