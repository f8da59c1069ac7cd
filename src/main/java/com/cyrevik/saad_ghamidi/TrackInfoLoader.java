package com.cyrevik.saad_ghamidi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of a stream's server off the UI thread. Its text is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". On the UI thread the callback gets onResult with the status, or onError and then
 * onResult(null): code -1 for an HTTP error (html the reply), -2 when the server did not answer
 * (html null), -3 when the reply is not that line (html the reply).
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
    interface ResultCallback {
        void onResult(TrackInfo trackInfo);

        void onError(String html, int code);
    }

    private final ResultCallback callback;
    private String errorHtml;
    private int errorCode;

    TrackInfoLoader(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // An explicit port is kept, else the scheme's default, e.g. 80 for http, so the
            // request reaches the stream's own server.
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html").openConnection();
            // Shoutcast serves its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                errorCode = -1;
                // The error body is null when the server sent none.
                errorHtml = read(connection.getErrorStream());
                return null;
            }
            String html = read(connection.getInputStream());
            // Tags are stripped and the split is capped at 7, so "12,1,30,100,25,128,A, B" keeps
            // "A, B" as the title.
            String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            try {
                // Fewer than seven fields, or a field that is not a number, falls through to -3.
                if (fields.length == 7) {
                    TrackInfo info = new TrackInfo();
                    info.currentListeners = Integer.parseInt(fields[0].trim());
                    info.streamStatus = Integer.parseInt(fields[1].trim());
                    info.peakListeners = Integer.parseInt(fields[2].trim());
                    info.maxListeners = Integer.parseInt(fields[3].trim());
                    info.uniqueListeners = Integer.parseInt(fields[4].trim());
                    info.bitrate = Integer.parseInt(fields[5].trim());
                    info.songTitle = fields[6].trim();
                    return info;
                }
            } catch (NumberFormatException e) {
                // Not a status line; reported below.
            }
            errorCode = -3;
            errorHtml = html;
        } catch (IOException e) {
            // Also covers a malformed URL and a failed read of the error body.
            errorCode = -2;
            errorHtml = null;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // onError always comes before onResult(null); a parsed result skips onError.
        if (trackInfo == null) callback.onError(errorHtml, errorCode);
        callback.onResult(trackInfo);
    }
}
