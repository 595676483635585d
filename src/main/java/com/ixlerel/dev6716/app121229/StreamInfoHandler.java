/*
 * Receives the result of a StreamInfoTask: exactly one of these methods is called per run.
 */
package com.ixlerel.dev6716.app121229;

/**
 * The outcomes of a StreamInfoTask, called on the main thread. url is the status page's address,
 * or the stream address when no status address could be made of it.
 */
public interface StreamInfoHandler {

    /** result is the page's status line, html the whole page. */
    void onPostExecuteSuccede(String result, String html, ListenerStats stats);

    /** The page came but is not a status line; badHtml is the page. */
    void onPostExecuteFailed(String url, String badHtml);

    /** errorCode is the HTTP status, or -1 when the page could not be fetched at all. */
    void onJsoupError(String url, int errorCode);

    /**
     * Called with the stream address when it is not a valid URL, or with the status address when
     * jsoup rejects it.
     */
    void onIllegalArgument(String url);

    /**
     * Any other runtime failure while fetching or reading the page.
     */
    void onParserError();
}
