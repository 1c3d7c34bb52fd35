/*
 * Fetches a SHOUTcast server's status page in the background and turns it into a ShoutcastInfo,
 * which TrackInfoLoader hands to the callback. Only the scheme, host and port of the first URL
 * parameter are used. A non-200 answer or an I/O failure yields the shared empty info, and the
 * connection is disconnected on every path.
 */
package com.valdador.lagurhomaterbaik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live SHOUTcast stream, /7.html on the stream's host and port.
 */
public class RemoteInfoTask extends TrackInfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers only answer this page to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Cancelling stops the read early, and the partial body is still parsed.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, count);
                }
            }
            // Removing every tag leaves the bare status line: "<body>3,1,10,100,5,128,Song</body>"
            // becomes "3,1,10,100,5,128,Song".
            return ShoutcastInfo.parse(body.toString("UTF-8").replaceAll("<[^>]*>", ""));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
