/*
 * Keeps bitmaps in memory keyed by URL, in an LRU cache measured in bytes (row bytes times height
 * plus key length). The constructor sets a ceiling as a fraction of the heap maximum minus a
 * reserved offset. Each put then works out a tighter limit from the heap currently free and trims
 * least recently used entries to it.
 */
package com.daldelix.easylib.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class BitmapLruCache {
	
	private static final String TAG = "BitmapLruCache";
	
	private final LruCache<String, Bitmap> hardCache;
	private final double amountOfFreeMemoryToUse;
	private final boolean debug;
	/**
	 * Bytes of the heap maximum left out of every limit; the two-argument constructor uses 1 MB.
	 */
	private final long bytesAlwaysLeaveFreeOffset;
	
	public BitmapLruCache(final boolean debug, final double amountOfFreeMemoryToUse) {
		this(debug, amountOfFreeMemoryToUse, 1024 * 1024);
	}
	
	public BitmapLruCache(final boolean debug, final double amountOfFreeMemoryToUse, final long bytesAlwaysLeaveFreeOffset) {
		this.debug = debug;
		this.amountOfFreeMemoryToUse = amountOfFreeMemoryToUse;
		this.bytesAlwaysLeaveFreeOffset = bytesAlwaysLeaveFreeOffset;
		
		long maxMemoryLeaveSomeSpare = Runtime.getRuntime().maxMemory() - bytesAlwaysLeaveFreeOffset;
		// For example, a 64 MB heap, a 1 MB offset and a fraction of 0.25 give a ceiling of about
		// 15.75 MB.
		int maxUseBytes = (int) (maxMemoryLeaveSomeSpare * amountOfFreeMemoryToUse);
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeWithinTotalMemory = Runtime.getRuntime().freeMemory();
		long memoryUsedByRestOfApplication = totalMemory - freeWithinTotalMemory - 0;
		long freeBytes = maxMemoryLeaveSomeSpare - memoryUsedByRestOfApplication;
		int currentLimitBytes = (int)(freeBytes * amountOfFreeMemoryToUse);
		Log.e(TAG, "Mem cache will use at most " + maxUseBytes/1024 + "KB, initial limit " + currentLimitBytes/1024 + "KB");
		this.hardCache = new LruCache<String, Bitmap>(maxUseBytes) {
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return key.length() + bitmap.getHeight() * bitmap.getRowBytes();
			}

			@Override
			protected void entryRemoved(final boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// evicted is true for entries dropped to meet a size limit, not for remove or
				// replacement by put.
				if (BitmapLruCache.this.debug && evicted) {
					Log.e(TAG, "Bitmap (" + sizeOf(key, oldValue)/1024 + "KB) removed: above memory limit.");
				}
			}
			
		};
	}
	
	public void put(final String url, final Bitmap bitmap) {
		hardCache.put(url, bitmap);
		
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeWithinTotalMemory = runtime.freeMemory();
		long maxMemoryLeaveSomeSpare = maxMemory - bytesAlwaysLeaveFreeOffset;
		// The cache's own bytes are subtracted so they count as reclaimable and do not shrink the
		// next limit.
		long memoryUsedByRestOfApplication = totalMemory - freeWithinTotalMemory - hardCache.size();
		long freeBytes = maxMemoryLeaveSomeSpare - memoryUsedByRestOfApplication;
		int maxUseBytes = (int) (freeBytes * amountOfFreeMemoryToUse);
		
		if (this.debug) {
			Log.e(TAG, "Limit to " + maxUseBytes/1024 + "KB");
		}

		// The newest entry is evicted last, but a limit below its size, or at or below zero,
		// empties the cache.
		hardCache.trimToSize(maxUseBytes);
	}
	
	public Bitmap get(final String url) {
		return hardCache.get(url);
	}
	
	public Bitmap remove(final String url) {
		return hardCache.remove(url);
	}
	
	public void clear() {
		hardCache.evictAll();
	}
	
}
