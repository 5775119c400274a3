/*
 * Integer layout resource ids inflated by the player activity, chapter rows and live label.
 */
package io.flutter.plugins.videoplayer;

public final class LayoutRes {

    public static final int activityLayout = 2131558428;

    public static final int chapterItemLayout = 2131558457;

    public static final int liveLabelLayout = 2131558468;
}
