/*
 * Requests arrive as intents that carry a source url, a target path and a request time.
 * onStartCommand records cancel times on the main thread, while onHandleIntent runs each download
 * on the service's worker thread. A download streams into a sibling .part file and checks the
 * shared cancel map before every write. The file is renamed into place only when the body is
 * complete and not cancelled. Every outcome goes out as a local broadcast built by newBroadcast,
 * which copies the request's url, path and cache filename so receivers can match it.
 */
package com.valdador.lagurhomaterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url to a file over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR. A CANCEL request stops the downloads of its url that
 * were requested before it, and removes their partial files.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.example.lagurhomaterbaik.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.example.lagurhomaterbaik.extra.";
    private static final String BROADCAST = "com.example.lagurhomaterbaik.FileDownloader.broadcast.";

    /**
     * Time of the latest CANCEL request of each url. Written on the main thread, read by the
     * worker thread while it downloads.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken on the main thread: the worker only gets to the next intent after the
        // download that the cancel is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without its own time stamp is dated now, so it stops every request of
                // that url made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when a cancel of its url is at least as recent. A request stamped
     * 1000 is cancelled by a cancel stamped 1000 or 1500, but one stamped 2000 is not.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && requestTime <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already recorded in onStartCommand, so here they are only skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without a time stamp gets 0, so any cancel ever recorded for its url stops it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(fromUri, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Writing to a .part file keeps an incomplete body from appearing at the target path.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lower-case entries.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                fail(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in each
            // PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            partFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the transfer within one
                    // 16384-byte buffer.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast goes out for each buffer read, with the running byte
                    // count and the total.
                    Intent progress = newBroadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Checked again after the streams close, which catches both a break out of the loop
            // and a cancel that arrived during the last read.
            if (isCancelled(fromUri, requestTime)) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
            } else if (partFile.renameTo(new File(toPath))) {
                Intent downloaded = newBroadcast(intent, "DOWNLOADED");
                // Only DOWNLOADED carries the request's autoplay flag and autoplay intent; the
                // other results leave them out.
                downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
            } else {
                fail(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            fail(intent, e.toString());
        } finally {
            // Runs on every path, so a failed or cancelled download leaves no .part file behind;
            // after a successful rename there is nothing left to delete.
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the broadcast prefix followed by the result name, such as PROGRESS or ERROR,
     * and receivers filter on these actions.
     */
    private Intent newBroadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, result));
    }

    /**
     * The message is the HTTP status line, the rejected content type, the failed target path or
     * the IOException text.
     */
    private void fail(Intent request, String message) {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
