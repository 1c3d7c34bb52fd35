package com.valdador.lagurhomaterbaik;

/**
 * Control of the audio cache, which reports the state changes of its items.
 */
public interface AudioCacheControl {
    /**
     * Called on each CacheItem state change, with the item's key, on the thread that made the
     * change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
