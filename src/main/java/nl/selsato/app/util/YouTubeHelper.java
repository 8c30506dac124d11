package nl.selsato.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the video id out of a YouTube URL.
 */
public class YouTubeHelper {

    // youtube.com/watch?v=ID (v may follow other parameters), youtu.be/ID and youtube.com/embed/ID
    private static final Pattern VIDEO_ID_PATTERN = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]+)");

    /**
     * Returns the video id, or null when url is none of the usual YouTube URL forms.
     */
    public static String extractVideoIdFromUrl(String url) {
        Matcher matcher = VIDEO_ID_PATTERN.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
