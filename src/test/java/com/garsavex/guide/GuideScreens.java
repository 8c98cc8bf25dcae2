package com.garsavex.guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;

/** Finding and tapping what a user sees on the guide screens. */
final class GuideScreens {

    private GuideScreens() {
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
