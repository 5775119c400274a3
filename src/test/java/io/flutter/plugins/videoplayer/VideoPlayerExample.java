/*
 * Runs one player end to end under Robolectric and prints what it sees: events as they arrive, and
 * whether the item is live. It then prints how the full-screen screen ends, or where playback
 * stands after 20 s of clock. Last come the posted notifications with their title, text and
 * whether they carry artwork, before the player is disposed.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host engine's part for one clip or stream (-Dvideo=..., a short clip by
 * default) and prints what happens. Run with: mvn -q test -Dtest=VideoPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {

    @Test
    public void run() throws Exception {
        // The video property may be a file path or a URI; newPlayer treats anything containing ://
        // as a URI.
        String video = System.getProperty("video", Host.CLIP);
        Host host = new Host();
        host.print = true;
        System.out.println("playing " + video + " with chapters at 0, 1000 and 2000 ms");
        VideoPlayer player = host.newPlayer(video, Host.ARTWORK_URL, 0, 1000, 2000);
        player.setEventSink(host.sink);
        player.play();
        // Waits for the first event, initialized or an error, before opening the screen; the
        // result is not checked.
        runUntil(() -> !host.received.isEmpty(), 10000);

        VideoPlayerActivity screen = Host.openScreen(player).get();
        System.out.println("full-screen screen open, live: "
                + player.getExoPlayer().isCurrentMediaItemLive());
        // A stream that does not end leaves the screen open when the 20 s run out, so that case
        // prints the position and chapter title instead.
        if (runUntil(screen::isFinishing, 20000)) {
            System.out.println("screen finished with result code "
                    + shadowOf(screen).getResultCode());
        } else {
            System.out.println("still playing after 20 s of clock, at "
                    + player.getExoPlayer().getCurrentPosition() + " ms; chapter title: "
                    + screen.titleView.getText());
        }
        // The artwork marker depends on the large icon, which stays null when no artwork URL was
        // given or it did not load.
        List<Notification> posted = Host.notifications().getAllNotifications();
        for (Notification notification : posted) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + (notification.getLargeIcon() != null ? " (with artwork)" : ""));
        }
        player.dispose();
    }
}
