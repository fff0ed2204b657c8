package com.belretro.android.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BitmapLRUCache {
    /**
     * With sizeOf below, the cache limit is counted in bitmap bytes rather than entries, so the
     * default holds about 4 MB of pixel data.
     */
    private static final int DEFAULT_CACHESIZE = 1024 * 1024 * 4; // 4MB

    LruCache<String,Bitmap> lruCache;
    Set<String> alreadyQueued = Collections.synchronizedSet(new HashSet<String>(10));

    public BitmapLRUCache() {
    	init(DEFAULT_CACHESIZE);
    }

    public BitmapLRUCache(int cacheSz) {
    	init(cacheSz);   

    }
    private void init(int cacheSz) {
    	lruCache = new LruCache<String,Bitmap>(cacheSz) {
    		@Override
    		protected int sizeOf(String key, Bitmap value) {
    			// The size is the bytes per row times the row count. For example, a 100x100
    			// ARGB_8888 bitmap is 400 bytes by 100 rows, which is 40000 bytes.
    			return value.getRowBytes() * value.getHeight();
    		}
    		@Override
    		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
    			super.entryRemoved(evicted, key, oldValue, newValue);
    		}
    	};
    }
    
	/**
	 * If there is an outstanding fetch for this key continue to wait.
	 * If there is no outstanding fetch for this key queue a fetch.
	 * @param key Key to fetch bitmap for
	 * @param runnableFetch Operation to use to actually fetch the bitmap. Must call put with the
	 *                      same key when done
	 */
    public void fetch(String key, Runnable runnableFetch) {
    	// The fetch runs inline while holding the lock. A fetch that calls put synchronously on
    	// another thread would block on this lock.
    	synchronized(this) {
    		if (!alreadyQueued.contains(key)) {
    			alreadyQueued.add(key);
				// A key stays marked as queued until put succeeds or remove or clear is called, so
				// a failed fetch stops any later fetch for that key.
				runnableFetch.run();
    		}
    	}
    }
    
    public void put(String key, Bitmap value) {
    	synchronized(this) {
    		// A null key or bitmap is ignored and leaves the key marked as queued.
    		if (key != null && value != null) {
    			lruCache.put(key, value);
    			alreadyQueued.remove(key);
    		}
    	}
    }

    
    public Bitmap get(String key) {
    	synchronized(this) {
	    	Bitmap bitmap = lruCache.get(key);
	    	return bitmap;
    	}
    }
    
    @SuppressWarnings("unused")
	private void printCacheStats(String op) {
        Log.v("LRUCache_stat", "operation: " + op);
        Log.v("LRUCache_stat", " size: " + lruCache.size() + " hitcount: " +lruCache.hitCount() + ", missCount: " +lruCache.missCount());
    }

	public boolean isFetching(String key) {
    	synchronized(this) {
    		return alreadyQueued.contains(key);
    	}
	}

	public void remove(String key) {
    	synchronized(this) {
    		lruCache.remove(key);
    		alreadyQueued.remove(key);
    	}
	}

	public void clear() {
    	synchronized(this) {
    		lruCache.evictAll();
    		alreadyQueued.clear();
    	}
	}
}
