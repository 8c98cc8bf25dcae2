package com.garsavex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garsavex.activities.fragments.navigation.NavigationItem;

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
}
