package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.ARTWORK_URL;
import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.notifications;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerServiceTest {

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

        notification.deleteIntent.send();
        assertTrue(runUntil(() -> shadowOf(host.service).isStoppedBySelf(), 1000));
    }

    @Test
    public void theArtworkReachesTheNotification() throws Exception {
        posted(new Host().newPlayer(CLIP, ARTWORK_URL));
        assertTrue(runUntil(() -> notifications().getAllNotifications().get(0).getLargeIcon() != null, 2000));
    }
}
