/*
 * Robolectric tests of the full-screen screen's lifecycle with one player. They check that the
 * screen shows the player's own ExoPlayer, finishes with -2 when the clip ends and with RESULT_OK
 * on back, and detaches from the player once destroyed. They also check that after a pause and
 * resume it restarts playback only if playback was on before.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.openScreen;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void showsThePlayerAndFinishesWithMinusTwoWhenPlaybackEnds() throws Exception {
        VideoPlayer player = new Host().newPlayer(CLIP, null);
        VideoPlayerActivity activity = openScreen(player).get();
        assertSame(player.getExoPlayer(), activity.playerView.getPlayer());
        player.play();
        // Plays the clip to its end, allowing 10 s of clock; the screen finishing itself is the
        // sign, and its result must then be -2.
        assertTrue(runUntil(activity::isFinishing, 10000));
        assertEquals(-2, shadowOf(activity).getResultCode());
    }

    @Test
    public void backFinishesWithOk() {
        VideoPlayerActivity activity = openScreen(new Host().newPlayer(CLIP, null)).get();
        // Back goes through the dispatcher, so whichever callback the screen registered there sets
        // the result.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aClosedScreenNoLongerFollowsThePlayer() throws Exception {
        VideoPlayer player = new Host().newPlayer(CLIP, null);
        ActivityController<VideoPlayerActivity> screen = openScreen(player);
        VideoPlayerActivity activity = screen.get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Runs the rest of the lifecycle after back. Once destroyed, the view holds no player. The
        // clip then playing to its end must leave the result at RESULT_OK rather than -2.
        screen.pause().stop().destroy();
        assertNull(activity.playerView.getPlayer());
        player.play();
        assertTrue(runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void resumesPlaybackOnlyIfItWasPlaying() throws Exception {
        VideoPlayer player = new Host().newPlayer(CLIP, null);
        ExoPlayer exoPlayer = player.getExoPlayer();
        ActivityController<VideoPlayerActivity> screen = openScreen(player);
        player.play();
        assertTrue(runUntil(exoPlayer::isPlaying, 2000));
        // Pausing the screen clears playWhenReady, and resuming sets it again because playback was
        // on.
        screen.pause();
        assertFalse(exoPlayer.getPlayWhenReady());
        screen.resume();
        assertTrue(exoPlayer.getPlayWhenReady());

        // With playback paused by the host first, a pause and resume of the screen must leave it
        // off.
        player.pause();
        screen.pause().resume();
        assertFalse(exoPlayer.getPlayWhenReady());
    }
}
