/*
 * Full-screen activity that plays the player held in PlayerRegistry, adds chapter markers and a
 * chapter menu, and shows a live indicator for live streams. onCreate needs the registry to
 * already hold a player. It adds a listener that finishes the activity when playback ends, finds
 * the views, then runs chapter setup before live setup. Progress and scrub callbacks from the
 * control view and time bar drive either TitleProgressListener, which keeps the title and chapter
 * selection current, or ScrubProgressListener, which updates the live indicator. Reflection on the
 * control view's private members shows the chapters in its settings popup and dismisses that
 * popup.
 */
package io.flutter.plugins.videoplayer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;

import com.google.android.exoplayer2.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Player;

public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Shared with other code through the registry; onDestroy detaches this activity's listeners
     * and view but does not release the player.
     */
    VideoPlayer player;

    StyledPlayerView playerView;
    TextView titleView;
    StyledPlayerControlView controlView;
    TimeBar timeBar;
    ImageButton menuButton;
    View menuContainer;
    View nonLiveView;
    View liveLabel;

    /**
     * Written in onPause and consumed in onResume, so playback restarts only if it was running
     * when the activity paused.
     */
    boolean wasPlaying = false;

    Player.Listener playerListener;
    ScrubProgressListener scrubListener;
    TitleProgressListener titleListener;

    /**
     * Null until setupChapterMarkers finds chapters; it is created in the same call as the title
     * listener that updates it.
     */
    ChapterAdapter chapterAdapter;

    /**
     * Reads StyledPlayerControlView's private settingsWindow field by reflection and dismisses the
     * popup if one is open; if the field is missing or inaccessible, nothing happens.
     */
    private void dismissPopupWindow() {
        try {
            Field fld = StyledPlayerControlView.class.getDeclaredField("settingsWindow");
            fld.setAccessible(true);
            PopupWindow window = (PopupWindow)fld.get(controlView);
            if (window != null) {
                window.dismiss();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Popup is not reachable; nothing to dismiss
        }
    }

    /**
     * Calls the control view's private displaySettingsWindow(adapter, anchor) by reflection, so
     * the chapter list opens in the player's own settings popup, anchored to the given view. Any
     * reflection failure, or an exception thrown inside that method, is swallowed and no menu
     * appears.
     */
    private void showChapterMenu(RecyclerView.Adapter<?> chapterAdapter, View anchor) {
        try {
            Field settingsView = StyledPlayerControlView.class.getDeclaredField("settingsView");
            settingsView.setAccessible(true);
            Method displaySettingsWindow = StyledPlayerControlView.class.getDeclaredMethod("displaySettingsWindow", RecyclerView.Adapter.class, View.class);
            displaySettingsWindow.setAccessible(true);
            displaySettingsWindow.invoke(controlView, chapterAdapter, anchor);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
            // Chapter menu cannot be shown
        }
    }

    /**
     * Needs player.getChapters() to be non-null; with no chapters nothing changes. Otherwise it
     * shows the menu button, draws the markers, builds the menu adapter and installs the title
     * listener.
     */
    protected void setupChapterMarkers() {
        ArrayList<Chapter> chapters = player.getChapters();
        if (chapters.isEmpty() || controlView == null || timeBar == null) {
            return;
        }
        if (menuContainer != null && menuButton != null) {
            menuContainer.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        // Chapters at position 0 or below get no marker but still appear in the menu. Example:
        // chapters at 0, 60000 and 120000 ms give the markers [60000, 120000].
        ArrayList<Chapter> visible = new ArrayList<Chapter>();
        for (Chapter chap : chapters) {
            if (chap.getPosition() > 0) {
                visible.add(chap);
            }
        }
        long[] markers = new long[visible.size()];
        for (int i = 0; i < visible.size(); ++i) {
            markers[i] = visible.get(i).getPosition();
        }

        boolean[] played = new boolean[markers.length];
        Arrays.fill(played, false);
        playerView.setExtraAdGroupMarkers(markers, played);

        // The adapter gets every chapter, including those left without a marker.
        chapterAdapter = new ChapterAdapter(chapters.toArray(new Chapter[0]));
        menuButton.setOnClickListener(VideoPlayerActivity.this::onMenuClicked);
        titleListener = new TitleProgressListener(chapters);
        // The title listener receives playback progress from the control view and scrub events
        // from the time bar.
        controlView.setProgressUpdateListener(titleListener);
        timeBar.addListener(titleListener);
    }

    /**
     * Runs only from onCreate, so it reflects the media item that is current at that moment.
     */
    protected void updateLiveState() {
        Player exoPlayer = player.getExoPlayer();
        if (!exoPlayer.isCurrentMediaItemLive()) {
            liveLabel.setVisibility(View.GONE);
            nonLiveView.setVisibility(View.VISIBLE);
        } else {
            nonLiveView.setVisibility(View.GONE);
            liveLabel.setVisibility(View.VISIBLE);
            // The label reacts to clicks and scrubbing is tracked only in the isCurrentMediaItemSeekable() branch;
            // otherwise the label is taken out of focus order.
            if (exoPlayer.isCurrentMediaItemSeekable()) {
                // Added on top of any title listener already on the time bar; both keep receiving
                // scrub events.
                scrubListener = new ScrubProgressListener();
                timeBar.addListener(scrubListener);
                controlView.setProgressUpdateListener(scrubListener);
                // Tapping the label jumps to the current item's default position; see
                // onLiveClicked.
                liveLabel.setOnClickListener(VideoPlayerActivity.this::onLiveClicked);
            } else {
                liveLabel.setFocusable(false);
            }
        }
    }

    /**
     * Marks the label active and hides the scrubber when the position is within 7500 ms of the
     * duration, and does the reverse otherwise; the casts need liveLabel to be a LiveLabel and
     * timeBar a DefaultTimeBar. Example: duration 600000 and position 595000 leave 5000 ms, so the
     * label is active and the scrubber hides over 100 ms. Position 590000 leaves 10000 ms, so the
     * label is inactive and the scrubber shows.
     */
    protected void updateLiveIndicator(long position) {
        Player exoPlayer = player.getExoPlayer();
        long duration = exoPlayer.getDuration();
        //If duration is unset, we're not live
        if (duration == C.TIME_UNSET) {
            return;
        }
        boolean isLive = (duration - position) < 7500;
        ((LiveLabel)liveLabel).setIsActive(isLive);
        if (isLive) {
            ((DefaultTimeBar)timeBar).hideScrubber(100);
        } else {
            ((DefaultTimeBar)timeBar).showScrubber(100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityLayout);
        // The registry must already hold a player; a null here fails at the very next call.
        player = PlayerRegistry.getInstance().getPlayer();
        //Make sure we notice when playback is complete
        player.getExoPlayer().addListener(playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    //close the activity now that we're finished
                    VideoPlayerActivity.this.setResult(-2);
                    VideoPlayerActivity.this.finish();
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // Refreshes the live indicator, which reads the window's current duration itself.
                VideoPlayerActivity.this.updateLiveIndicator(player.getExoPlayer().getCurrentPosition());
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }
        });
        playerView = findViewById(ViewIds.playerView);
        playerView.setPlayer(player.getExoPlayer());
        titleView = findViewById(ViewIds.title);
        controlView = findViewById(ViewIds.exo_controller);
        timeBar = findViewById(ViewIds.exo_progress);
        nonLiveView = findViewById(ViewIds.nonLiveGroup);
        menuButton = findViewById(ViewIds.menuButton);
        menuContainer = findViewById(ViewIds.menuGroup);
        liveLabel = findViewById(ViewIds.liveLabel);

        // Both calls need the views found above. Chapter setup runs first, so for a live stream in
        // the isCurrentMediaItemSeekable() branch, the scrub listener replaces the title listener as the progress listener.
        setupChapterMarkers();
        updateLiveState();

        // Registered with this activity as lifecycle owner; back finishes the activity with
        // RESULT_OK instead of the default back handling.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                VideoPlayerActivity.this.setResult(RESULT_OK);
                VideoPlayerActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching the listeners, the player's listener and the player view stops callbacks from
        // the player, which lives on, into a destroyed activity.
        player.getExoPlayer().removeListener(playerListener);
        playerView.setPlayer(null);
        if (controlView != null) {
            // Clears whichever progress listener was installed last, title or scrub.
            controlView.setProgressUpdateListener(null);
        }
        if (timeBar != null && scrubListener != null) {
            timeBar.removeListener(scrubListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Read before pausing, so it records the state the activity was left in.
        wasPlaying = player.getExoPlayer().isPlaying();
        player.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (wasPlaying) {
            player.play();
            wasPlaying = false;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // API 30 and up hide the status and navigation bars through WindowInsetsController, with
        // the bars shown briefly on swipe; older versions use system UI visibility flags for the
        // same immersive full-screen layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decorView = getWindow().getDecorView();
            final int visibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
            decorView.setSystemUiVisibility(visibility);
        }
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    private void onMenuClicked(View button) {
        showChapterMenu(chapterAdapter, button);
    }

    private void onLiveClicked(View button) {
        // For a live stream, the default position is normally the live edge.
        player.getExoPlayer().seekToDefaultPosition();
    }

    private void selectChapter(Chapter chapter) {
        // Positions are in milliseconds, the same values used for the markers.
        player.getExoPlayer().seekTo(chapter.getPosition());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view sees each key first; keys it does not consume fall through to the
        // activity.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
    /**
     * Backs the chapter list shown in the settings popup. Each row shows a chapter's start time
     * and title. selectedIndex marks the current chapter; it starts at row 0 and changes through
     * clicks or setSelectedChapter.
     */
    private final class ChapterAdapter
            extends RecyclerView.Adapter<ChapterViewHolder> {

        private final Chapter[] chapters;
        /**
         * One builder and one formatter are reused for every row, and Util.getStringForTime clears
         * the builder before formatting. Example: 65000 ms gives 1:05 and 3725000 ms gives
         * 1:02:05.
         */
        private final StringBuilder timeBuilder;
        private final Formatter timeFormatter;

        private int selectedIndex;
        ChapterViewHolder selectedHolder;

        public ChapterAdapter (Chapter[] chapters) {
            this.chapters = chapters;
            timeBuilder = new StringBuilder();
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        }

        /**
         * Seeks only when a different chapter is picked; clicking the chapter already selected
         * just closes the popup.
         */
        private void onChapterClicked(int index, View view) {
            if (index != selectedIndex) {
                selectedIndex = index;
                selectChapter(chapters[index]);
            }
            dismissPopupWindow();
        }

        @Override
        public void onViewAttachedToWindow(ChapterViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder == selectedHolder) {
                // Focus the selected chapter once its view is attached
                holder.itemView.requestFocus();
            }
        }

        /**
         * Matches by position and takes the first hit; with no match the index stays as it was. No
         * notify call is made, so the highlight moves only when rows are bound again.
         */
        public void setSelectedChapter(Chapter chapter) {
            for (int i = 0; i < chapters.length; ++i) {
                if (chapters[i].getPosition() == chapter.getPosition()) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, @SuppressLint("RecyclerView") int idx) {
            if (idx < chapters.length) {
                Chapter chap = chapters[idx];
                String time = Util.getStringForTime(timeBuilder, timeFormatter, chap.getPosition());
                holder.timeView.setText(time);
                holder.titleView.setText(chap.getTitle());
            }

            if (idx ==  selectedIndex) {
                // Remembered so that onViewAttachedToWindow() can request focus for this row once it is attached.
                selectedHolder = holder;
                holder.itemView.setSelected(true);
                holder.selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setSelected(false);
                holder.selectedIndicator.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener(v -> onChapterClicked(idx, v));
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows are inflated with the control view's context, so a missing control view fails
            // here with a NullPointerException.
            Objects.requireNonNull(controlView);
            View view =
                    LayoutInflater.from(controlView.getContext())
                            .inflate(LayoutRes.chapterItemLayout, viewGroup, false);
            return new ChapterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return chapters.length;
        }

    }

    /**
     * Tracks playback progress to keep the title and the adapter's selection on the current
     * chapter; during a scrub, only the title follows the scrub position. Between scrub start and
     * stop, progress updates are ignored, so they do not overwrite the scrub title.
     */
    private class TitleProgressListener
            implements StyledPlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

        boolean scrubbing = false;
        ArrayList<Chapter> chapters;

        public TitleProgressListener(ArrayList<Chapter> chapters) {
            this.chapters = chapters;
        }

        /**
         * Assumes the chapters are sorted by position and returns the last one starting at or
         * before the given position, or null when the position precedes the first. Example:
         * chapters at 0, 60000 and 120000 ms give the 60000 chapter for 75000 and the 120000
         * chapter for 130000.
         */
        private Chapter findChapterAt(long position) {
            if (chapters.isEmpty()) {
                return null;
            }
            Chapter selected = null;
            for (Chapter chap : chapters) {
                if (chap.getPosition() > position) {
                    return selected;
                } else {
                    selected = chap;
                }
            }
            return selected;
        }
        @Override
        public void onProgressUpdate(long position, long bufferedPosition) {
            if (scrubbing) {
                return;
            }
            Chapter selected = findChapterAt(position);
            if (selected != null && titleView != null) {
                titleView.setText(selected.getTitle());
                // chapterAdapter is set whenever this listener exists, since both are created in
                // setupChapterMarkers.
                chapterAdapter.setSelectedChapter(selected);
            }
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
            Chapter selected = findChapterAt(position);
            if (selected != null && titleView != null) {
                titleView.setText(selected.getTitle());
            }
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            scrubbing = false;
        }

        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            scrubbing = true;
        }
    }

    /**
     * Drives the live indicator from playback progress, except while scrubbing, and from each
     * scrub move, so the label and scrubber follow the dragged position.
     */
    private class ScrubProgressListener
            implements StyledPlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

        boolean scrubbing = false;

        @Override
        public void onProgressUpdate(long position, long bufferedPosition) {
            if (scrubbing) {
                return;
            }
            updateLiveIndicator(position);
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
            updateLiveIndicator(position);
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            scrubbing = false;
        }

        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            scrubbing = true;
        }
    }

    static final class ChapterViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final View selectedIndicator;
        public final TextView timeView;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            if (Util.SDK_INT < Build.VERSION_CODES.O) {
                // Items are made focusable explicitly below API level 26
                itemView.setFocusable(true);
            }
            titleView = itemView.findViewById(ViewIds.chapterTitle);
            selectedIndicator = itemView.findViewById(ViewIds.selectedIndicator);
            timeView = itemView.findViewById(ViewIds.time);
        }
    }

}
