package com.garsavex.guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.database.DatabaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A preview guide opened again (the hub lists it among the recent guides) shows its limits and
 * leads to the purchase screen, whose delete button removes the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDeleteTest extends AppTest {

    /** Opens the preview guide a second time from the hub and follows its restriction info to the purchase screen. */
    private PurchaseActivity purchaseFromPreviewLimits(int guideId, String name) throws Exception {
        openGuideByFreePreview(guideId);
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(waitFor(() -> AppTest.withVisibleText(hub, name) != null));
        assertTrue(texts(hub).contains(main.getString(R.string.welcome_section_recent_guides)));
        Screens.tap(AppTest.withVisibleText(hub, name));
        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(main, GuideStartActivity.class)).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog limits = ShadowDialog.getLatestDialog();
        assertTrue(texts(limits.getWindow().getDecorView()).contains(start.getString(R.string.preview_restriction_purchase)));
        limits.findViewById(R.id.PreviewRestrictionInfo_Purchase).performClick();
        return Robolectric.buildActivity(PurchaseActivity.class, nextStarted(start, PurchaseActivity.class)).setup().get();
    }

    @Test
    public void previewGuideOpenedAgainShowsItsLimitsWhichLeadToThePurchaseScreen() throws Exception {
        PurchaseActivity purchase = purchaseFromPreviewLimits(1001, "Vienna");
        assertTrue(texts(purchase.getWindow().getDecorView()).contains("Vienna"));
    }

    @Test
    public void deletingAGuideRemovesItsDatabaseAndReturnsToTheHub() throws Exception {
        PurchaseActivity purchase = purchaseFromPreviewLimits(1001, "Vienna");
        confirmOnPurchaseScreen(purchase, R.id.delete_guide);
        assertTrue(waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(purchase, MainActivity.class)).setup().get();
        assertTrue(purchase.isFinishing());
        // The delete task ends in the background.
        assertTrue(waitFor(() -> !context.getDatabasePath(DatabaseType.GUIDES.getDatabaseName(1001)).exists()));
        assertTrue(waitFor(() -> !GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1001).isDownloaded()));
    }
}
