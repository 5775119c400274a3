package io.flutter.plugins.videoplayer;

/**
 * The LiveLabel styleable and the indices of its attributes.
 */
public final class Styleables {
    public static final int[] LiveLabel = R.styleable.LiveLabel;
    public static final int LiveLabel_isActive = R.styleable.LiveLabel_isActive;
    public static final int LiveLabel_text = R.styleable.LiveLabel_text;
}
