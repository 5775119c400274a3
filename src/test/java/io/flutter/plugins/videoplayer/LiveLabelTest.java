/*
 * Builds a LiveLabel from an attribute set carrying text and isActive. It then checks that the
 * text lands on the inner button and that the button's leading drawable takes the active or
 * inactive tint as setIsActive flips. It also checks that a click on the inner button reaches a
 * listener set on the label itself.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveLabelTest {

    /**
     * The filter the label is expected to put on its dot: the resource colour in SRC_IN mode,
     * which keeps the drawable's shape and replaces its colour. LiveTest reuses it.
     */
    static PorterDuffColorFilter tint(Activity activity, int colourRes) {
        return new PorterDuffColorFilter(
                ContextCompat.getColor(activity, colourRes), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void showsItsTextTintsItsDrawableAndPassesClicksOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveLabel label = new LiveLabel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "LIVE")
                .addAttribute(R.attr.isActive, "true")
                .build());
        assertEquals("LIVE", label.button.getText().toString());

        // Index 0 of getCompoundDrawables is the start drawable, the dot whose filter is compared
        // after each setIsActive call.
        Drawable dot = label.button.getCompoundDrawables()[0];
        assertEquals(tint(activity, ColorRes.activeColor), dot.getColorFilter());
        label.setIsActive(false);
        assertEquals(tint(activity, ColorRes.inactiveColor), dot.getColorFilter());
        label.setIsActive(true);
        assertEquals(tint(activity, ColorRes.activeColor), dot.getColorFilter());

        // A one-element array lets the lambda record the click, since a captured local must be
        // effectively final.
        boolean[] clicked = {false};
        label.setOnClickListener(v -> clicked[0] = true);
        label.button.performClick();
        assertTrue(clicked[0]);
    }
}
