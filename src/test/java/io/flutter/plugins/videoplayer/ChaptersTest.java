/*
 * Robolectric tests of the chapter menu and chapter title on the full-screen screen. readyScreen
 * builds a player for the clip with chapters starting at the given milliseconds, opens the screen
 * with the controller pinned and waits for STATE_READY. playPast plays until the position passes a
 * mark, then pauses. The first test checks the menu rows, the selected row, picking a row, and the
 * title while scrubbing and playing. The second checks that having no chapters hides the menu and
 * leaves the title empty.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.openScreen;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.util.Util;

import java.lang.reflect.Field;
import java.util.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {

    /**
     * A timeout of 0 stops the controller from hiding itself, so the menu button and time bar stay
     * visible for the assertions; the READY wait allows 2000 ms of clock.
     */
    static VideoPlayerActivity readyScreen(long... chapterStarts) throws Exception {
        VideoPlayer player = new Host().newPlayer(CLIP, null, chapterStarts);
        VideoPlayerActivity activity = openScreen(player).get();
        activity.playerView.setControllerShowTimeoutMs(0);
        activity.playerView.showController();
        assertTrue(runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY, 2000));
        return activity;
    }

    /**
     * Waits up to 3000 ms of clock for the position to pass the mark, then pauses so later
     * assertions see a position that no longer moves.
     */
    static void playPast(VideoPlayerActivity activity, long positionMs) throws Exception {
        activity.player.play();
        assertTrue(runUntil(() -> activity.player.getExoPlayer().getCurrentPosition() > positionMs, 3000));
        activity.player.pause();
        // runUntil with a condition that is never true always runs the full 300 ms, letting
        // pending progress updates reach the screen.
        runUntil(() -> false, 300);
    }

    @Test
    public void theMenuListsAndPicksChaptersAndTheTitleFollowsScrubbingAndPlayback() throws Exception {
        VideoPlayerActivity activity = readyScreen(0, 1000, 2000);
        assertEquals(View.VISIBLE, activity.menuContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.menuButton.getVisibility());

        // Drags the scrubber to 5/8 of the 4 s clip, about 2500 ms.
        View timeBar = (View) activity.timeBar;
        // The touch sits at the bar's vertical middle. About 2500 ms lies after the 2000 ms
        // chapter start, so the title already names that chapter before ACTION_UP ends the drag.
        float y = timeBar.getHeight() / 2f;
        timeBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        timeBar.dispatchTouchEvent(
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, timeBar.getWidth() * 5 / 8f, y, 0));
        assertEquals("Chapter at 2000", activity.titleView.getText().toString());
        timeBar.dispatchTouchEvent(
                MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, timeBar.getWidth() * 5 / 8f, y, 0));

        // The chapter list is expected in the control view's private settingsWindow popup, so it
        // is read by reflection.
        Field field = StyledPlayerControlView.class.getDeclaredField("settingsWindow");
        field.setAccessible(true);
        PopupWindow popup = (PopupWindow) field.get(activity.controlView);
        runUntil(() -> false, 300); // a progress update at the new position marks its chapter
        activity.menuButton.performClick();
        runUntil(() -> false, 100);
        assertTrue(popup.isShowing());
        RecyclerView list = (RecyclerView) popup.getContentView();
        assertEquals(3, list.getChildCount());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            VideoPlayerActivity.ChapterViewHolder row =
                    (VideoPlayerActivity.ChapterViewHolder) list.findViewHolderForAdapterPosition(i);
            // Row i was built from the chapter starting at i * 1000 ms, so row 2 is 2000 ms, and
            // its time text must match ExoPlayer's own formatting of that value.
            long start = i * 1000L;
            assertEquals("Chapter at " + start, row.titleView.getText().toString());
            assertEquals(Util.getStringForTime(builder, new Formatter(builder), start),
                    row.timeView.getText().toString());
            // Only the 2000 ms row, the chapter holding the ~2500 ms position, is selected and
            // shows its indicator; the others use INVISIBLE.
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row.selectedIndicator.getVisibility());
            assertEquals(i == 2, row.itemView.isSelected());
        }

        // Picking the first row seeks to its 0 ms start and closes the popup.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, activity.player.getExoPlayer().getCurrentPosition());
        assertFalse(popup.isShowing());

        // Playing on from 0 past 1000 ms moves the title to the second chapter.
        playPast(activity, 1000);
        assertEquals("Chapter at 1000", activity.titleView.getText().toString());
    }

    @Test
    public void withNoChaptersThereIsNoMenuAndNoTitle() throws Exception {
        // No arguments means an empty chapter list.
        VideoPlayerActivity activity = readyScreen();
        playPast(activity, 1000);
        assertEquals(View.GONE, activity.menuContainer.getVisibility());
        assertEquals(View.GONE, activity.menuButton.getVisibility());
        assertEquals("", activity.titleView.getText().toString());
    }
}
