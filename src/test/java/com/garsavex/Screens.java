package com.garsavex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Ways a user moves between screens: the drawer, taps, screens started later, guides opened. */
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

    /**
     * A guide opened by its free preview whose new version the server then publishes: opened again
     * from the hub, it offers the update, which runs in the app's DownloadManagerService (hosted here
     * with the intents the screen started); the start screen of the updated guide.
     */
    public static GuideStartActivity updatedGuide(AppTest test, int guideId, String name) throws Exception {
        test.openGuideByFreePreview(guideId);
        AppTest.server.publishGuideVersion(guideId);
        MainActivity main = test.launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(AppTest.waitFor(() -> AppTest.withVisibleText(hub, name) != null));
        tap(AppTest.withVisibleText(hub, name));
        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                AppTest.nextStarted(main, GuideStartActivity.class)).setup().get();
        assertTrue(AppTest.waitFor(() -> dialogOf(start) instanceof AlertDialog));
        Dialog prompt = dialogOf(start);
        assertTrue(AppTest.texts(prompt.getWindow().getDecorView()).contains(start.getString(R.string.outdated_guide_search_filter_warning)));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
        for (Intent task; (task = shadowOf(start).getNextStartedService()) != null; ) {
            if (task.getComponent().getClassName().equals(DownloadManagerService.class.getName())) {
                service.onStartCommand(task, 0, 1);
            }
        }
        assertTrue(AppTest.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(GuideStartActivity.class,
                AppTest.nextStarted(start, GuideStartActivity.class)).setup().get();
    }

    /**
     * The dialog the screen shows last, or null; the screens opened before it stay and may show
     * their own (the guide's first start offers the update too).
     */
    public static Dialog dialogOf(Activity screen) {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == screen) {
                shown = dialog;
            }
        }
        return shown;
    }

    /** Taps a view: the nearest that listens, itself, an ancestor or the tap area of its card. */
    public static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View area = v.findViewById(R.id.primary_tap_detector);
            if (v.hasOnClickListeners() || area != null && area.hasOnClickListeners()) {
                (v.hasOnClickListeners() ? v : area).performClick();
                return;
            }
        }
        throw new AssertionError("Nothing to tap at " + view);
    }

    /** The page of a place of Vienna, previewed: from the guide's start, its chapter of sights, there the place's row. */
    public static PlaceDetailActivityB openPlace(AppTest test, String name) throws Exception {
        GuideStartActivity start = previewedGuide(test, 1001);
        tap(AppTest.withVisibleText(start.getWindow().getDecorView(), "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class,
                AppTest.nextStarted(start, ChapterActivity.class)).setup().get();
        View places = chapter.getWindow().getDecorView();
        assertTrue(AppTest.waitFor(() -> AppTest.withVisibleText(places, name) != null));
        tap(AppTest.withVisibleText(places, name));
        PlaceDetailActivityB detail = Robolectric.buildActivity(PlaceDetailActivityB.class, nextStartedLater(chapter)).setup().get();
        assertTrue(AppTest.waitFor(() -> name.equals(String.valueOf(detail.getTitle()))));
        return detail;
    }
}
