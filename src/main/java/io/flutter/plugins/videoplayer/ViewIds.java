/*
 * Re-exports the packaged view ids as constants so other code can reach them through one class;
 * each field holds the same value as the R.id field of the same name.
 */
package io.flutter.plugins.videoplayer;

/**
 * Ids of the packaged views that the code looks up, ExoPlayer UI's own among them.
 */
public final class ViewIds {
    public static final int playerView = R.id.playerView;
    public static final int title = R.id.title;
    public static final int menuGroup = R.id.menuGroup;
    public static final int menuButton = R.id.menuButton;
    public static final int nonLiveGroup = R.id.nonLiveGroup;
    public static final int liveLabel = R.id.liveLabel;
    public static final int button = R.id.button;
    public static final int chapterTitle = R.id.chapterTitle;
    public static final int selectedIndicator = R.id.selectedIndicator;
    public static final int time = R.id.time;
    /**
     * These two keep ExoPlayer UI's exo_ names, so they match the ids in the player's own control
     * layout rather than ids defined only by this package.
     */
    public static final int exo_controller = R.id.exo_controller;
    public static final int exo_progress = R.id.exo_progress;
}
