package com.valdador.lagurhomaterbaik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag and bitrate of a track file given by its path or url.
 */
public class LocalInfoTask extends TrackInfoLoader<String> {
    public LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Urls use the overload that takes request headers, here none; anything else is opened
            // as a local file path.
            if (urls[0].contains("://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }
}
