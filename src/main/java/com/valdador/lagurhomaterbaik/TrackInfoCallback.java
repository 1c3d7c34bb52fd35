package com.valdador.lagurhomaterbaik;

/**
 * Receives the information that a {@link TrackInfoLoader} found.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread from onPostExecute.
     */
    void onTrackInfoReturned(ShoutcastInfo trackInfo);
}
