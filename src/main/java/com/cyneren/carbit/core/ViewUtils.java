/*
 * Resizes a view tree in place by one factor: scaleViews scales the fixed layout sizes and
 * scaleText the text sizes, both walking the children by index.
 */
package com.cyneren.carbit.core;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Scales the fixed widths and heights of the views under the group by factor, and of the views
     * under its child groups too when recursive.
     */
    public static void scaleViews(ViewGroup group, boolean recursive, float factor) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null) {
                // Only positive sizes are scaled: MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay
                // as they are. 33 px at factor 1.5 is 49.5, which rounds to 50.
                if (params.width > 0) {
                    params.width = Math.round(params.width * factor);
                }
                if (params.height > 0) {
                    params.height = Math.round(params.height * factor);
                }
                // Setting the params back makes the child lay out again at its new size.
                child.setLayoutParams(params);
            }
            if (recursive && child instanceof ViewGroup) {
                scaleViews((ViewGroup) child, true, factor);
            }
        }
    }

    /** Scales the text size of every TextView under the group by factor. */
    public static void scaleText(ViewGroup group, float factor) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                // getTextSize is in pixels, so the size is set back in pixels: 42 px at factor 0.5
                // becomes 21 px whatever the screen density.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
            } else if (child instanceof ViewGroup) {
                scaleText((ViewGroup) child, factor);
            }
        }
    }
}
