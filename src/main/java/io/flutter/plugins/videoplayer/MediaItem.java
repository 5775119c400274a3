package io.flutter.plugins.videoplayer;

/**
 * What the playback notification shows for the current video. The artwork URL may be null.
 */
public class MediaItem {
    public final String title;
    public final String subtitle;
    public final String artworkUrl;

    public MediaItem(String title, String subtitle, String artworkUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
    }
}
