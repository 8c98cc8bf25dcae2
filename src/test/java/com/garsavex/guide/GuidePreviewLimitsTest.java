package com.garsavex.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.purchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The preview of a premium guide is restricted. Its first download shows the places; the server's
 * guide database, which an update brings, locks them: a restricted text shows its lock, and a
 * restricted text or place leads to the purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePreviewLimitsTest extends AppTest {

    @Test
    public void aLockedPreviewShowsItsRestrictedTextLockedAndItsPlacesLeadToThePurchaseScreen() throws Exception {
        GuideStartActivity updated = Screens.updatedGuide(this, 1002, "Lisbon");
        View screen = updated.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withVisibleText(screen, "Attractions") != null));
        Screens.tap(AppTest.withVisibleText(screen, "Attractions"));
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

        Dialog before = Screens.dialogOf(chapter);
        Screens.tap(AppTest.withVisibleText(places, "Belém Tower"));
        assertTrue(waitFor(() -> Screens.dialogOf(chapter) != before));
        Dialog limits = Screens.dialogOf(chapter);
        limits.findViewById(R.id.PreviewRestrictionInfo_Purchase).performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(chapter, PurchaseActivity.class)).setup().get();
        assertTrue(texts(purchase.getWindow().getDecorView()).contains("Lisbon"));
    }
}
