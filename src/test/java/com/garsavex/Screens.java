package com.garsavex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;

import org.robolectric.Robolectric;

/** Ways a user moves between screens in the tests of issue 15: the drawer, and screens started later. */
public final class Screens {

    private Screens() {
    }

    /** Taps the drawer row of the item; returns the intent the tap started. */
    public static Intent openDrawerItem(Activity activity, NavigationItem item) {
        ListView drawer = activity.findViewById(R.id.NavigationDrawer);
        int row = drawer.getHeaderViewsCount();
        while (drawer.getItemAtPosition(row) != item) {
            row++;
        }
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getItemIdAtPosition(row));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next intent the activity starts, waiting for it on the main looper. */
    public static Intent nextStartedLater(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        AppTest.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    /**
     * The start of a previewed guide: opened by its free preview, or from its hub card when an
     * earlier test in this JVM already previewed it (the app's databases outlive a test).
     */
    public static GuideStartActivity previewedGuide(AppTest test, int guideId) throws Exception {
        GuideDataModel guide = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
        if (guide == null || !guide.isDownloaded()) {
            return test.openGuideByFreePreview(guideId);
        }
        MainActivity main = test.launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        AppTest.waitFor(() -> AppTest.withText(hub, guide.getName()) != null);
        View card = AppTest.withText(hub, guide.getName());
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        return Robolectric.buildActivity(GuideStartActivity.class,
                AppTest.nextStarted(main, GuideStartActivity.class)).setup().get();
    }
}
