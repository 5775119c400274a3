/*
 * Tests how the full-screen screen treats live media. For the HLS stream it waits until ExoPlayer
 * reports the current item as live, then opens the screen. It checks that the live label replaces
 * the non-live controls, turns inactive after a seek away from the live edge, and turns active
 * again when clicked. For the plain clip the label is hidden and the controls shown.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.LIVE;
import static io.flutter.plugins.videoplayer.Host.openScreen;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static io.flutter.plugins.videoplayer.LiveLabelTest.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Test
    public void theLabelReplacesTheControlsAndJumpsBackToTheLiveEdge() throws Exception {
        VideoPlayer player = new Host().newPlayer(LIVE, null);
        ExoPlayer exoPlayer = player.getExoPlayer();
        player.play();
        // Liveness is known only once the playlist has loaded, so the screen opens after this
        // wait, which allows 5000 ms of clock.
        assertTrue(runUntil(exoPlayer::isCurrentMediaItemLive, 5000));
        VideoPlayerActivity activity = openScreen(player).get();
        activity.playerView.setControllerShowTimeoutMs(0);
        activity.playerView.showController();
        assertEquals(View.VISIBLE, activity.liveLabel.getVisibility());
        assertEquals(View.GONE, activity.nonLiveView.getVisibility());

        LiveLabel label = (LiveLabel) activity.liveLabel;
        Drawable dot = label.button.getCompoundDrawables()[0];
        // Seeking to 0 moves playback behind the live edge, so the dot should take the inactive
        // tint within 2000 ms.
        exoPlayer.seekTo(0);
        assertTrue(runUntil(() -> tint(activity, ColorRes.inactiveColor).equals(dot.getColorFilter()), 2000));
        // Clicking the label should return playback to the live edge, which shows as the active
        // tint again.
        label.button.performClick();
        assertTrue(runUntil(() -> tint(activity, ColorRes.activeColor).equals(dot.getColorFilter()), 2000));
    }

    @Test
    public void aPlainClipKeepsTheControlsAndHidesTheLabel() {
        VideoPlayerActivity activity = openScreen(new Host().newPlayer(CLIP, null)).get();
        assertEquals(View.GONE, activity.liveLabel.getVisibility());
        assertEquals(View.VISIBLE, activity.nonLiveView.getVisibility());
    }
}
