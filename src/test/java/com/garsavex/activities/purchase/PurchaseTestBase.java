package com.garsavex.activities.purchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.network.ApiServerTestBase;
import com.garsavex.services.download.DownloadService;

import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** The purchase jobs' steps as a user takes them: the hub's cards, taps, the dialogs shown. */
abstract class PurchaseTestBase extends ApiServerTestBase {

    /**
     * Each test starts as a new user: the database helpers an earlier test opened (static) are
     * dropped. The guide download after an acquisition is not part of these jobs: its service
     * stays unbound.
     */
    @Before
    public void setUpNewUser() {
        DBHelperFactory.removeHelpers();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, DownloadService.class));
    }

    static Fragment currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (Fragment) page;
    }

    /** Taps the clickable view that holds the text. */
    static void tap(View root, String text) {
        View view = withVisibleText(root, text);
        assertTrue("no " + text + " in " + texts(root), view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Scrolls the start screen page's list until the text shows. */
    static View pageItem(MainActivity main, String text) throws Exception {
        View hub = currentPage(main).getView();
        RecyclerView list = findRecycler(hub);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3));
        for (int i = 0; i < list.getAdapter().getItemCount() && withVisibleText(hub, text) == null; i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        return hub;
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the start screen, a tap on the hub's guide card opens the purchase screen. */
    ActivityController<PurchaseActivity> openPurchaseFromGuideCard(String guide) throws Exception {
        ActivityController<MainActivity> main = launch();
        View hub = currentPage(main.get()).getView();
        assertTrue(waitFor(() -> withVisibleText(hub, guide) != null));
        tap(hub, guide);
        Intent purchase = nextStarted(main.get(), PurchaseActivity.class);
        main.pause().stop();
        return Robolectric.buildActivity(PurchaseActivity.class, purchase).setup();
    }

    /** From the start screen, the drawer's "Restore purchases" opens the restore screen. */
    ActivityController<RestorePurchasesActivity> openRestoreFromDrawer() throws Exception {
        ActivityController<MainActivity> main = launch();
        ListView drawer = main.get().findViewById(R.id.NavigationDrawer);
        String label = context.getString(R.string.nav_drawer_item_restore_purchases);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (withVisibleText(item, label) != null) {
                drawer.performItemClick(item, i, drawer.getAdapter().getItemId(i));
            }
        }
        Intent restore = nextStarted(main.get(), RestorePurchasesActivity.class);
        main.pause().stop();
        return Robolectric.buildActivity(RestorePurchasesActivity.class, restore).setup();
    }

    static View screen(ActivityController<?> controller) {
        return controller.get().getWindow().getDecorView();
    }

    /** The texts of the dialog on top, or none. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : Collections.<String>emptyList();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
