package com.valdador.lagurhomaterbaik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds the information of a track in the background and hands it to a callback.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final TrackInfoCallback callback;

    protected TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the title tag and bitrate of the file that the retriever was given.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        try {
            return ShoutcastInfo.fromTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, so a cancelled
        // task never reaches the callback.
        callback.onTrackInfoReturned(info);
    }
}
