/*
 * Downloads an HTTP url into a local file in one blocking call. It checks the status and content
 * type first, then streams the body through a buffer while a listener receives the total size and
 * the running byte count and may abort. The body is written to a ".part" file beside the target,
 * which is renamed into place only after a complete copy.
 */
package velsazo.insurance.faqoflam.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url into a file, reporting progress as it goes.
 */
public class FileFetcher {
    public interface ProgressListener {
        int getBufferSize();

        /** Returns true to abort the fetch. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_BUFFER = 64 * 1024;

    /**
     * The file is written beside the target and moved into place once complete, so an aborted or
     * failed fetch leaves no partial file under the target's name.
     */
    public static File fetch(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(target.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails before a file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Entries match as prefixes of the lowercased type, so "text/" rejects
                    // "Text/HTML; charset=utf-8"; entries must be lowercase to match.
                    if (type.toLowerCase().startsWith(unacceptable)) {
                        throw new IOException(fromUri + ": " + type);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            // The listener's size is capped: a request for 1 MiB gets a 65536-byte buffer.
            byte[] buffer = new byte[Math.min(listener.getBufferSize(), MAX_BUFFER)];
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // An abort stops the copy; the finally blocks then close the streams and
                    // delete the partial file.
                    if (listener.reportProgress(progress)) {
                        return target;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            return target;
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // removes what a failed or aborted fetch left behind.
            part.delete();
            connection.disconnect();
        }
    }
}
