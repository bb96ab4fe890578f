/*
 * Holds drawables in one process-wide LRU cache keyed by string, sized to an eighth of the VM heap
 * in kilobytes. The static methods all act on the single instance. A drawable is marked in use
 * when it enters the cache and released when the cache drops it.
 */
package uk.org.galrivio.player;

import android.util.LruCache;

import uk.org.galrivio.workaround.RecyclingBitmapDrawable;

public class BitmapCache {

    public static BitmapCache instance = new BitmapCache();

    private LruCache<String, RecyclingBitmapDrawable> cache;

    private BitmapCache() {

        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both the budget and sizeOf are in KB; with a 256 MB heap, maxMemory is 262144 and the
        // cache may hold 32768 KB of bitmaps.
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, RecyclingBitmapDrawable>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // The entry is no longer held by the cache.
                oldValue.setViewInUse(false);
            }

            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static void put(String key, RecyclingBitmapDrawable drawable) {

        // An existing entry is kept and the new drawable is left unmarked, so put never replaces a
        // key; this lookup also counts toward the hit and miss totals used by getHitRate.
        if (getBitmap(key) == null) {
            drawable.setViewInUse(true);
            instance.cache.put(key, drawable);
        }
    }

    public static double getHitRate() {
        return (instance.cache.hitCount() * 1.0) / (instance.cache.hitCount() + instance.cache.missCount());
    }

    public static RecyclingBitmapDrawable getBitmap(String key) {
        return instance.cache.get(key);
    }
}
