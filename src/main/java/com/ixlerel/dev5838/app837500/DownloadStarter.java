/*
 * Streams a URL's body into a file. It sets Accept if asked, requires a 2xx status and an allowed
 * MIME type, reports the content length, then copies the body in 8192-byte reads while reporting
 * progress. The callback decides how often it is told and whether to stop. A stop, or any
 * exception during the copy, deletes the partial file, and the connection is always disconnected.
 */
package com.ixlerel.dev5838.app837500;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, telling the callback of the progress.
 */
public final class DownloadStarter {
    /**
     * Told the total size first, then the bytes fetched every getBufferSize() bytes and at the end.
     */
    public interface DownloadCallback {
        /**
         * Returns true to stop the transfer.
         */
        boolean reportProgress(long progressBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private DownloadStarter() {
    }

    /**
     * Fails with IOException on an HTTP error status or an unacceptable MIME type; a transfer
     * that fails or is stopped leaves no file behind.
     */
    public static void download(String fromUri, File outputFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                // Any status outside 200 to 299, such as 404, fails here before any file is
                // created.
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=UTF-8" becomes "text/html", so the unacceptable set
            // must hold lowercase types without parameters. A missing header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and the callback receives that
            // -1 unchanged.
            callback.setTotalBytes(connection.getContentLength());
            File parent = outputFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Example: with a buffer size of 100000, the first report comes at the first total
                // of 100000 or more. The next comes 100000 past that total, since a read can
                // overshoot.
                long nextReport = callback.getBufferSize();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + callback.getBufferSize();
                        if (callback.reportProgress(progressBytes)) {
                            // Leaving here keeps complete false, so the finally block deletes what
                            // was written.
                            return;
                        }
                    }
                }
                // A final report always comes at end of stream, even between thresholds. The file
                // is kept only if that report doesn't ask to stop.
                complete = !callback.reportProgress(progressBytes);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    outputFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
