/*
 * parse takes the text between the body tags and splits it into six numbers and a title, returning
 * null on any mismatch. Callers that need a non-null placeholder use the shared EMPTY instance,
 * whose numbers are all zero and whose title is empty.
 */
package com.mivorio.dev653868.app656727;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status, as its SHOUTcast status page (7.html) gives it.
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>. A body tag
     * that carries attributes does not match.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /**
     * Non-zero while the stream is online.
     */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    /**
     * The page's UNIQUE figure.
     */
    int listenerCapacity;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared "no info" instance; callers compare against it with ==.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the stream has no song title.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a body of "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". The song
     * title is the rest of the line, so it may hold commas. Returns null for any other page.
     */
    static TrackInfo parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // The limit of 7 keeps later commas inside the title: "12,1,40,100,31,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] values = matcher.group(1).split(",", 7);
        // Fewer than seven parts, e.g. six numbers with no title field, means the page is not in
        // this format.
        if (values.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Spaces and newlines around each number are trimmed, but a single non-numeric field
        // rejects the whole page.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.listenerCapacity = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as it appears in the page text, trimmed and with nothing decoded.
        info.songTitle = values[6].trim();
        return info;
    }
}
