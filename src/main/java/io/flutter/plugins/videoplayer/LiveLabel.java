/*
 * Compound view that inflates the live-label layout and reads its text and starting active state
 * from XML attributes. It shows that state by tinting the inner button's drawables, and click
 * listeners go to the button.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class LiveLabel extends LinearLayout {

    Button button;
    String text;
    boolean active;

    public LiveLabel(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        inflate(ctx, LayoutRes.liveLabelLayout, this);
        button = findViewById(ViewIds.button);
        TypedArray a = ctx.getTheme().obtainStyledAttributes(
                attrs,
                Styleables.LiveLabel,
                0, 0);
        try {
            active = a.getBoolean(Styleables.LiveLabel_isActive, false);
            text = a.getString(Styleables.LiveLabel_text);
        } finally {
            // The finally block returns the TypedArray even when reading an attribute throws.
            a.recycle();
        }
        button.setText(text);
        setIsActive(active);
    }

    /**
     * Tints each non-null compound drawable with SRC_IN in the active or inactive colour; the text
     * colour is left as it is.
     */
    public void setIsActive(boolean isActive) {
        for (Drawable dr : button.getCompoundDrawables()) {
            if (dr != null) {
                int resid =
                        isActive ? ColorRes.activeColor : ColorRes.inactiveColor;
                int colour = ContextCompat.getColor(getContext(), resid);
                dr.setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Forwarded so the listener sits on the inner button, which is the view that receives the
     * clicks.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        button.setOnClickListener(l);
    }
}
