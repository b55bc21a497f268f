/*
 * Runs as an AsyncTask. doInBackground derives the status page URL from the stream URL, reads at
 * most MAX_PAGE_CHARS characters of it, and parse turns the body into a ShoutcastInfo.
 * onPostExecute then hands that result, or null, to the listener on the main thread.
 */
package com.mivorio.dev130378.app146353;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page of a live stream's server: /7.html at the scheme, host and port
 * of the stream URL, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" (the song
 * title may itself hold commas). A page that does not parse, or no reply, gives the listener null:
 * the screens keep that URL in lastBadHtml and do not ask it again. Fetcher, ShoutcastInfoFetcher,
 * ShoutcastInfoDownloader, ShoutcastInfoLoader and GetShoutcastInfo are this task under other
 * names.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Gets the stream's status on the main thread: null when the server gave no status page. */
    public interface Listener {
        void onStreamInfo(ShoutcastInfo info);
    }

    /**
     * Applied to both the connect and the read phase, so each can wait up to 15000 ms.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /** The status page is a line; a server that sends more than this is not giving one. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Keeps only the scheme, host and port, so host:8000/live becomes host:8000/7.html;
            // with no port given, getPort is -1 and the new URL uses the scheme's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends its stream, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, a redirect included, gives null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The body is decoded as UTF-8 whatever charset the reply declares.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] text = new char[MAX_PAGE_CHARS];
                int length = 0;
                // Loops because a read may return fewer chars than asked; it stops at end of
                // stream or when the buffer is full, so a longer page is cut at 8192 chars.
                for (int count; length < text.length
                        && (count = reader.read(text, length, text.length - length)) > 0; ) {
                    length += count;
                }
                return parse(new String(text, 0, length));
            } finally {
                // Runs after a full read and after the early return alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and timeouts are IOExceptions too, so every network failure
            // ends as null.
            return null;
        }
    }

    /** The stream info in the page's body, or null when the page holds none. */
    private static ShoutcastInfo parse(String page) {
        // The tags are searched in a lowercased copy so "<BODY>" matches too; Locale.US keeps that
        // independent of the device language.
        String lowerCase = page.toLowerCase(Locale.US);
        int body = lowerCase.indexOf("<body");
        // The body text starts after the '>' that closes the tag, so attributes such as <body
        // bgcolor=...> are skipped.
        int start = body < 0 ? -1 : lowerCase.indexOf('>', body);
        int end = start < 0 ? -1 : lowerCase.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit of 7 puts everything after the sixth comma into the last field, so
        // "5,1,20,100,4,128,Artist - A, B" keeps "Artist - A, B" whole.
        String[] fields = page.substring(start + 1, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around each number; a single field that is not a number
                // rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onStreamInfo(info);
    }
}
