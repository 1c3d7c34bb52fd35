/*
 * Runs on the loader's background thread. It points a MediaMetadataRetriever at the byte range of
 * a bundled asset and hands the retriever to the inherited readTags to build the ShoutcastInfo.
 */
package com.valdador.lagurhomaterbaik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag and bitrate of a bundled asset file.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset descriptor can point into a larger packaged file, so the offset and length
            // limit reading to the asset's own bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs on success and on failure, so the descriptor is closed every time.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
