/*
 * Runs on LoadTask's background path and returns a Runnable that calls the handler with the
 * outcome, so the handler is never called from doInBackground itself. The page's body text goes to
 * parse, which either builds a ListenerStats from its first line or returns null. Each failure is
 * mapped to a different handler method.
 */
package com.ixlerel.dev6716.app121229;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetches the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream
 * address and reads its status line, "current,status,peak,max,unique,bitrate,song title", into
 * ListenerStats. The song title may hold commas.
 */
public class StreamInfoTask extends LoadTask<String> {

    private final StreamInfoHandler handler;

    public StreamInfoTask(StreamInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Runnable doInBackground(String... streamUrls) {
        // Only the first address is used.
        final String streamUrl = streamUrls[0];
        final String url;
        try {
            URL stream = new URL(streamUrl);
            url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
        } catch (MalformedURLException e) {
            return () -> handler.onIllegalArgument(streamUrl);
        }
        try {
            // SHOUTcast answers a client that does not look like a browser with the stream itself.
            final Document page = Jsoup.connect(url).userAgent("Mozilla").get();
            // text() flattens the page's markup, leaving the comma-separated status line.
            final String line = page.body().text();
            final ListenerStats stats = parse(line);
            if (stats == null) {
                return () -> handler.onPostExecuteFailed(url, page.html());
            }
            // The line, page and stats are captured as final values so that the Runnable can hand
            // them over later.
            return () -> handler.onPostExecuteSuccede(line, page.html(), stats);
        } catch (HttpStatusException e) {
            return () -> handler.onJsoupError(url, e.getStatusCode());
        } catch (MalformedURLException | IllegalArgumentException e) {
            // jsoup takes only http and https addresses
            return () -> handler.onIllegalArgument(url);
        } catch (IOException e) {
            // -1 marks a failure with no HTTP status, such as a refused connection or a timeout.
            return () -> handler.onJsoupError(url, -1);
        } catch (RuntimeException e) {
            return () -> handler.onParserError();
        }
    }

    /** Null unless the line has seven fields, the first six of them numbers. */
    private static ListenerStats parse(String line) {
        // The limit of 7 keeps commas in the song title: "12,1,40,100,9,128,A, B" gives "A, B" as
        // the seventh field.
        String[] fields = line.split(",", 7);
        // Fewer fields means the page is not a status line; that is reported through
        // onPostExecuteFailed.
        if (fields.length < 7) {
            return null;
        }
        try {
            // trim() tolerates spaces around the numbers; any field that is not an integer makes
            // the whole line rejected.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
