/*
 * Opens one HttpURLConnection and checks the status and MIME type before touching the file. It
 * then copies the body into the file one buffer at a time, reporting progress to the listener
 * after each buffer. Two flags, written and complete, decide in the outer finally whether the
 * partial file is deleted. Once the try is entered, the connection is always disconnected.
 */
package com.mivorio.dev130378.app146353;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP for FileDownloader.
 */
public final class FileTransfer {

    /** Told the size and the progress of a transfer; its answer to onProgress can stop it. */
    public interface TransferListener {
        /** How many bytes are copied between two progress reports. */
        int bufferSize();

        /** Told the bytes copied so far; returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        /** Told the length the server gives, or -1 when it gives none. */
        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri to toFile, sending acceptHeader as the Accept header. A status other than
     * 200, a response whose MIME type is in unacceptableMimeTypes and a body shorter than its
     * Content-Length throw an IOException whose message says which. When the listener stops the
     * transfer, or the transfer fails, the file written so far is deleted.
     */
    public static void downloadFile(String fromUri, File toFile, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, TransferListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean written = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            // Parameters after the first semicolon are dropped and the rest is lower-cased, so
            // "Text/HTML; charset=utf-8" becomes "text/html". Entries in unacceptableMimeTypes
            // must be in that form to match.
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("A response of type " + mimeType + " was refused: " + fromUri);
            }

            // getContentLength returns an int and gives -1 when the length is absent or too large
            // for an int.
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes);
            // bufferSize must be positive. With zero, the read loop never runs, count equals
            // buffer.length on every pass, and the outer loop only ends when the listener returns
            // true.
            byte[] buffer = new byte[listener.bufferSize()];

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // This is set only after the output stream is open, so a failure before this point
            // never deletes an existing toFile.
            written = true;
            try {
                long progressBytes = 0;
                int count;
                do {
                    // the buffer is filled before each report, so progress comes once per buffer
                    count = 0;
                    int read;
                    // read may return fewer bytes than asked, so this keeps reading into the rest
                    // of the buffer until it is full or the stream ends.
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1) {
                        count += read;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Returning here skips complete = true, so the finally blocks close both
                    // streams and delete the partial file.
                    if (listener.onProgress(progressBytes)) return;
                } while (count == buffer.length);

                // This check is skipped when the length is -1 or zero, and a body longer than the
                // length passes, so in those cases any body size is accepted.
                if (totalBytes > 0 && progressBytes < totalBytes) {
                    throw new IOException("The connection closed after " + progressBytes + " of "
                            + totalBytes + " bytes: " + fromUri);
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (written && !complete) toFile.delete();
        }
    }
}
