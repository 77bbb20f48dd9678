/*
 * Declares no methods of its own; its nested Callback passes a cache key and that entry's new
 * CacheState.
 */
package com.lanvotix.alfiyahmp3full;

/**
 * Implemented by AudioCacheService, which activities keep in a PendingTask field while bound.
 * Callback receives the state changes of cache entries.
 */
public interface PendingTask {

    interface Callback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
