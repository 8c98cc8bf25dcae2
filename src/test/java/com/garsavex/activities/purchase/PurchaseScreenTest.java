package com.garsavex.activities.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.models.PackageDeal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The purchase screen as a new user opens it: from a guide card on the hub, and from the hub's
 * "Get all guides with Unlimited" and "Get all phrasebooks"; it shows the server's offers.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest extends PurchaseTestBase {

    @Test
    public void guideCardOpensTheGuideAndPackageOffers() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Vienna");
        List<String> shown = texts(screen(purchase));
        System.out.println("== guide purchase: " + shown);
        assertEquals("Vienna", shown.get(0));
        // The unlimited package as the server lists it (its store price is unknown: the server's shows).
        assertTrue(shown.contains(context.getString(R.string.guide_purchase_unlimited_package_title)));
        assertTrue(shown.contains("€19.99 total"));
        assertTrue(shown.contains(context.getString(R.string.coupon_code_title)));
    }

    private PackageDeal openBanner(ActivityController<MainActivity> main, int banner) throws Exception {
        tap(pageItem(main.get(), context.getString(banner)), context.getString(banner));
        Intent intent = nextStarted(main.get(), PurchaseActivity.class);
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        PackageDeal deal = (PackageDeal) intent.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM);
        assertEquals(deal.getTitle(), texts(screen(purchase)).get(0));
        purchase.pause().stop().destroy();
        return deal;
    }

    @Test
    public void hubBannersOpenTheUnlimitedAndPhrasebookOffers() throws Exception {
        ActivityController<MainActivity> main = launch();
        assertEquals(context.getResources().getInteger(R.integer.unlimited_package_coupon_id),
                openBanner(main, R.string.welcome_unlimited_banner_text).getCouponId());
        assertEquals(context.getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id),
                openBanner(main, R.string.welcome_phrasebook_unlimited_banner_text).getCouponId());
    }

    @Test
    public void phrasebookOfferShowsItsOwnTextsNotUnlimiteds() throws Exception {
        ActivityController<MainActivity> main = launch();
        String banner = context.getString(R.string.welcome_phrasebook_unlimited_banner_text);
        tap(pageItem(main.get(), banner), banner);
        List<String> shown = texts(screen(Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(main.get(), PurchaseActivity.class)).setup()));
        assertEquals("All phrasebooks", shown.get(0));
        assertTrue(shown.contains("Every phrase") && !shown.contains("Every city"));
    }
}
