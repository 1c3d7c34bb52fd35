/*
 * Handles each intent on the IntentService worker thread by reading the track, its asset folder
 * and the sound type from extras. It copies the track's bytes, from the app's assets or from its
 * URL, into the public directory for that type. It then registers the copy in MediaStore and makes
 * it the system default for that type. The outcome is sent as a local broadcast with action PREFIX
 * + "RINGTONE_SET" or PREFIX + "ERROR", so a listener must register both.
 */
package com.valdador.lagurhomaterbaik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of a sound type, adds it to the media store and makes it
 * the default sound of that type (ringtone, notification or alarm).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the result broadcast actions, so senders and receivers must
     * build names with this exact prefix.
     */
    private static final String PREFIX = "com.valdador.lagurhomaterbaik.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone, and any type other than alarm or notification also lands
        // in the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media store insert returns a uri, so an exception and a null uri
        // are both reported as errors.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last segment, so ".../songs/hymn.mp3" becomes hymn.mp3,
            // and a URL without a slash is used whole. A file with the same name is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                    track.url.substring(track.url.lastIndexOf('/') + 1));
            // The result is ignored; if the directory is still missing, FileOutputStream throws
            // FileNotFoundException, which the IOException catch handles.
            file.getParentFile().mkdirs();
            // An asset is opened as folder/url when a non-empty folder is given, otherwise as url
            // alone; any other track is read over the network. Both streams are closed even when
            // copying fails.
            try (InputStream in = track.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + track.url : track.url)
                    : new URL(track.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, track.title);
            // Only the flag matching the type is true; for an unknown type, all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The content URI is chosen from the file's path, so the row goes to the storage
            // volume holding the copy.
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a missing track extra, which throws
            // NullPointerException at track.url, still ends in an ERROR broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Because the intent carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
