package com.garsavex;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;

import org.robolectric.Robolectric;

/**
 * Opens a guide as a user does: by its free preview, or, when an earlier test of this run opened
 * it already (the app's state lasts through the run), from its card on the start screen.
 */
public final class OpenedGuides {

    private OpenedGuides() {
    }

    public static GuideStartActivity open(AppTest test, int guideId) throws Exception {
        GuideDataModel held = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
        if (held == null || !held.isDownloaded()) {
            return test.openGuideByFreePreview(guideId);
        }
        MainActivity main = test.launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(AppTest.waitFor(() -> withText(hub, held.getName()) != null));
        View card = withText(hub, held.getName());
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        return Robolectric.buildActivity(GuideStartActivity.class,
                AppTest.nextStarted(main, GuideStartActivity.class)).setup().get();
    }

    private static View withText(View view, String text) {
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
}
