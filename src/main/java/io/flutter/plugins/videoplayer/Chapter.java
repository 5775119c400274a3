package io.flutter.plugins.videoplayer;

/**
 * A named point in the video: its title and its start position in milliseconds.
 */
public class Chapter {
    private final String title;
    private final long position;

    public Chapter(String title, long position) {
        this.title = title;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public long getPosition() {
        return position;
    }
}
