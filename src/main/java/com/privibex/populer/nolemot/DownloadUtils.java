package com.privibex.populer.nolemot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DownloadUtils {

    /**
     * Follows a download. isCancelled is asked after each buffer's worth of bytes.
     */
    interface ProgressListener {
        int getBufferSize();

        boolean isCancelled(long progress);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches fromUri into destFile with an HTTP GET. An answer other than 2xx, or of a MIME type
     * in unacceptableMimeTypes, throws an IOException. A download that fails or is cancelled
     * leaves no file behind.
     */
    static void downloadFile(String fromUri, File destFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int count;
                while ((count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener.isCancelled(progress)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    destFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) >= 0) {
            count += read;
        }
        return count;
    }
}
