/*
 * Integer string resource ids for the playback notification channel's name and description.
 */
package io.flutter.plugins.videoplayer;

public final class StringRes {

    public static final int channelDescriptionRes = 2131886381;

    public static final int channelNameRes = 2131886382;
}
