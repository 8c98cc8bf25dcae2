package com.garsavex.guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;

/** Finding and tapping what a user sees on the guide screens. */
final class GuideScreens {

    private GuideScreens() {
    }

    /** The visible text view showing exactly the text, or null. */
    static View withText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a view: the nearest that listens, itself, an ancestor or the tap area of its card. */
    static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View area = v.findViewById(R.id.primary_tap_detector);
            if (v.hasOnClickListeners() || area != null && area.hasOnClickListeners()) {
                (v.hasOnClickListeners() ? v : area).performClick();
                return;
            }
        }
        throw new AssertionError("Nothing to tap at " + view);
    }
}
