/*
 * Checks BitmapLruCache as a URL-keyed store with least-recently-used eviction, plus remove() and
 * clear().
 */
package com.daldelix.easylib.image;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapLruCacheTest {

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // 40000 bytes
	}

	@Test
	public void keepsBitmapsByUrlAndEvictsLeastRecentlyUsed() {
		// room for two bitmaps, not three
		double share = 110000.0 / (Runtime.getRuntime().maxMemory() - 1024 * 1024);
		// The share works out to 110000 bytes of maxMemory less 1 MiB: two 40000-byte bitmaps
		// (80000) fit, a third (120000) would not.
		BitmapLruCache cache = new BitmapLruCache(true, share);
		Bitmap a = bitmap(), b = bitmap(), c = bitmap();
		cache.put("a", a);
		cache.put("b", b);
		assertSame(a, cache.get("a"));
		// Reading a just before makes b the least recently used, so adding c evicts b.
		cache.put("c", c);
		assertNull(cache.get("b"));
		assertSame(a, cache.get("a"));
		assertSame(c, cache.get("c"));

		assertSame(a, cache.remove("a"));
		assertNull(cache.get("a"));
		cache.clear();
		assertNull(cache.get("c"));
	}
}
