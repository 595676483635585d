/*
 * Opens the connection, rejects bad statuses and unwanted content types, and passes the announced
 * length to the listener. It then streams the body into the file in 8 KB chunks, reporting
 * progress to the listener, which can stop it. The file is deleted whenever the loop did not reach
 * end of stream, and the connection is disconnected on every path.
 */
package com.ixlerel.dev6716.app121229;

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
 * Downloads an address to a file with an HTTP GET.
 */
public final class HttpDownloader
{
    public interface Listener
    {
        // Number of bytes between progress reports.
        int getProgressStep();

        // Returns true if the download should stop.
        boolean onProgress(long progressBytes);

        // The length the server announced, or -1 when it gave none.
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * Throws IOException for a status other than 2xx, for a Content-Type among
     * unacceptableMimeTypes (compared without parameters and case) and for a failed transfer; no
     * file is left behind then, nor when the listener stops the download.
     */
    public static void download(String url, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
            {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" compares as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
                    {
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                    }
                }
            }

            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try
            {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The first report comes once the byte count reaches one step; a step of 0 or less
                // reports after every read.
                long nextReport = listener.getProgressStep();
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport)
                    {
                        if (listener.onProgress(bytes))
                        {
                            break;
                        }
                        // The next threshold counts from the bytes written so far. With a step of
                        // 65536 and full 8192-byte reads, reports land at 65536, 131072 and so on.
                        nextReport = bytes + listener.getProgressStep();
                    }
                }
                // Only a loop ended by read returning -1 is complete; a stop from onProgress
                // leaves count positive.
                complete = (count == -1);
            }
            finally
            {
                out.close();
                in.close();
                // Runs after the streams close, also when a read or write throws, so a partial
                // file is never left.
                if (!complete)
                {
                    destination.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
