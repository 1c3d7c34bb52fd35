package com.valdador.lagurhomaterbaik;

/**
 * What the audio cache knows of one track: its file, whether that file is downloaded and kept,
 * its state and how far it was played.
 */
public class CacheItem {
    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public State state = State.NONE;
    public boolean downloaded;
    public int progress;

    /**
     * Returns the shared item of a track that the cache does not know; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Returns a separate item with the same four fields, so changing the copy leaves this item,
     * even the shared empty one, as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.state = state;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
