/*
 * Process-wide singleton holding one VideoPlayer, which the activity reads; getPlayer returns null
 * until setPlayer is called.
 */
package io.flutter.plugins.videoplayer;

public class PlayerRegistry {
    public static final PlayerRegistry INSTANCE = new PlayerRegistry();

    VideoPlayer player;

    public static PlayerRegistry getInstance() {
        return INSTANCE;
    }

    private PlayerRegistry() {
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

}
