/*
 * Tests the notification that VideoPlayerService posts once a bound player is playing. Its title
 * and text come from the MediaItem, and artwork appears only when a URL is given. Dismissing it
 * stops the service, and pausing leaves the foreground while keeping the notification. Artwork
 * still downloading for a replaced item must not be shown for the next one.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.ARTWORK_URL;
import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.notifications;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerServiceTest {

    /**
     * Starts playback and waits up to 2000 ms until the player is playing and exactly one
     * notification is posted, then returns that one.
     */
    static Notification posted(VideoPlayer player) throws Exception {
        player.play();
        assertTrue(runUntil(() -> player.getExoPlayer().isPlaying()
                && notifications().size() == 1, 2000));
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void postsTheItemWithoutArtworkAndStopsWhenDismissed() throws Exception {
        Host host = new Host();
        Notification notification = posted(host.newPlayer(CLIP, null));
        assertEquals("A clip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Its subtitle", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.getLargeIcon());

        // Sending the delete intent acts as the user dismissing the notification, which must lead
        // the service to stop itself.
        notification.deleteIntent.send();
        assertTrue(runUntil(() -> shadowOf(host.service).isStoppedBySelf(), 1000));
    }

    @Test
    public void theArtworkReachesTheNotification() throws Exception {
        posted(new Host().newPlayer(CLIP, ARTWORK_URL));
        assertTrue(runUntil(() -> notifications().getAllNotifications().get(0).getLargeIcon() != null, 2000));
    }

    @Test
    public void leavesTheForegroundWhilePausedAndReentersOnPlay() throws Exception {
        Host host = new Host();
        VideoPlayer player = host.newPlayer(CLIP, null);
        posted(player);
        // While playing, the service must be in the foreground.
        assertFalse(shadowOf(host.service).isForegroundStopped());
        player.pause();
        assertTrue(runUntil(() -> shadowOf(host.service).isForegroundStopped(), 2000));
        // Leaving the foreground keeps the notification posted, so there is still exactly one.
        assertEquals(1, notifications().size());
        player.play();
        assertTrue(runUntil(() -> !shadowOf(host.service).isForegroundStopped(), 2000));
    }

    @Test
    public void artworkStillLoadingForTheLastItemIsNotShownForTheNext() throws Exception {
        // The real artwork bytes, served over HTTP so the test can hold back the answer.
        byte[] png = Files.readAllBytes(Paths.get("src/test/resources/artwork.png"));
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // A server on a free loopback port that accepts one connection and answers only after the
        // answer latch opens, so the test decides when the first item's download completes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    asked.countDown();
                    answer.await();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
                    out.write(png);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            serving.start();
            Host host = new Host();
            VideoPlayer player = host.newPlayer(CLIP, "http://localhost:" + server.getLocalPort() + "/artwork.png");
            posted(player);
            // The first item's artwork request has arrived; the item is swapped while that
            // download is still pending.
            asked.await();
            // The next item's artwork file does not exist, so any large icon seen later could only
            // come from the first item's download.
            host.service.setCurrentItem(new MediaItem("Next", "", ARTWORK_URL + ".missing"));
            answer.countDown();
            serving.join();
            // Gives the first item's download time to finish after the response is written.
            Thread.sleep(500); // the first item's download ends meanwhile
            player.pause();
            // After pausing, the notification must stay without a large icon for the whole 1000
            // ms, so runUntil is expected to return false.
            assertFalse(runUntil(() -> notifications().getAllNotifications().get(0).getLargeIcon() != null, 1000));
        }
    }
}
