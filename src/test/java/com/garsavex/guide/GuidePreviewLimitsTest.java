package com.garsavex.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.background.DownloadManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview of a premium guide is restricted. Its first download shows the places; the server's
 * guide database, which an update brings, locks them: a restricted text shows its lock, and a
 * restricted text or place leads to the purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePreviewLimitsTest extends AppTest {

    @Test
    public void aLockedPreviewShowsItsRestrictedTextLockedAndItsPlacesLeadToThePurchaseScreen() throws Exception {
        openGuideByFreePreview(1002);
        server.publishGuideVersion(1002);
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(waitFor(() -> AppTest.withVisibleText(hub, "Lisbon") != null));
        GuideScreens.tap(AppTest.withVisibleText(hub, "Lisbon"));
        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(main, GuideStartActivity.class)).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
        for (Intent task; (task = shadowOf(start).getNextStartedService()) != null; ) {
            if (task.getComponent().getClassName().equals(DownloadManagerService.class.getName())) {
                service.onStartCommand(task, 0, 1);
            }
        }
        assertTrue(waitFor(() -> shadowOf(start).peekNextStartedActivity() != null));
        GuideStartActivity updated = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(start, GuideStartActivity.class)).setup().get();
        View screen = updated.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withVisibleText(screen, "Attractions") != null));
        GuideScreens.tap(AppTest.withVisibleText(screen, "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class,
                nextStarted(updated, ChapterActivity.class)).setup().get();
        View places = chapter.getWindow().getDecorView();
        View list = chapter.findViewById(R.id.ssc_recycler_view);
        assertTrue(waitFor(() -> {
            // A tall screen, so that every card of the chapter is laid out.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return AppTest.withVisibleText(places, "Tickets for the sights") != null
                    && AppTest.withVisibleText(places, "Belém Tower") != null;
        }));

        View text = AppTest.withVisibleText(places, "Tickets for the sights");
        while (text.findViewById(R.id.PreviewRestriction_SscOverlay) == null) {
            text = (View) text.getParent();
        }
        assertEquals(View.VISIBLE, text.findViewById(R.id.PreviewRestriction_SscOverlay).getVisibility());

        Dialog before = ShadowDialog.getLatestDialog();
        GuideScreens.tap(AppTest.withVisibleText(places, "Belém Tower"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        Dialog limits = ShadowDialog.getLatestDialog();
        limits.findViewById(R.id.PreviewRestrictionInfo_Purchase).performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(chapter, PurchaseActivity.class)).setup().get();
        assertTrue(texts(purchase.getWindow().getDecorView()).contains("Lisbon"));
    }
}
