package com.cyrevik.saad_ghamidi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file for FileDownloader, reporting progress in chunks through a
 * ProgressListener that can also stop the transfer.
 */
final class HttpDownloader {
    interface ProgressListener {
        int getChunkSize();

        // Returns true to stop the transfer.
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // The body goes to a temporary file first, so a failed or stopped transfer leaves no
        // partial file under the real name.
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // For example, a 404 throws "HTTP 404 Not Found for <url>".
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg"; because the type is lowercased,
                // the list's entries must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            long progressBytes = 0;
            // The first report comes once at least one chunk size of bytes has arrived.
            long nextReport = listener.getChunkSize();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        // The next threshold counts from the bytes actually received, since reads
                        // vary in size: with a chunk of 65536, a report at 65540 sets the next one
                        // at 131076.
                        nextReport = progressBytes + listener.getChunkSize();
                        stopped = listener.onProgress(progressBytes);
                    }
                }
            }
            // The final report with the total is always made unless an earlier report stopped the
            // transfer; returning true here discards the download as well.
            if (!stopped && !listener.onProgress(progressBytes)) {
                // An existing target is deleted first so the rename has nothing in its way; if
                // either step fails, an IOException is thrown and the part file is removed in
                // finally.
                if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                // An exception, a stop or a rejected final report all leave complete false, so the
                // part file is deleted.
                partFile.delete();
            }
        }
    }
}
