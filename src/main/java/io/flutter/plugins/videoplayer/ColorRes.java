/*
 * Integer colour resource ids for the live label's active and inactive states.
 */
package io.flutter.plugins.videoplayer;

public final class ColorRes {
    public static final int inactiveColor = 2131099784;

    public static final int activeColor = 2131099785;
}
