package com.garsavex.activities.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens the purchase code opens instead of a purchase: in this build (is_garsavex_miniapp)
 * the unlimited package leads to the full app's upsell, and the gift of the unlimited package
 * leads by its gift screen to the purchase of the unlimited package, which here ends at that upsell.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellTest extends PurchaseTestBase {

    @Test
    public void unlimitedCardOpensTheContainerUpsellWhichLeadsToTheFullApp() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Vienna");
        purchase.get().findViewById(R.id.unlimited_package_card).performClick();
        Intent upsellIntent = nextStarted(purchase.get(), MiniappContainerUnlimitedUpsellActivity.class);
        MiniappContainerUnlimitedUpsellActivity upsell = Robolectric.buildActivity(MiniappContainerUnlimitedUpsellActivity.class, upsellIntent).setup().get();
        assertTrue(texts(upsell.getWindow().getDecorView()).contains(context.getString(R.string.miniapp_container_unlimited_upsell_message)));
        upsell.findViewById(R.id.upsell_action).performClick();
        // The full app (application_id_container_app) is this one, so it is installed: its start opens.
        Intent fullApp = shadowOf(upsell).getNextStartedActivity();
        assertEquals(Main.class.getName(), fullApp.getComponent().getClassName());
        assertTrue(upsell.isFinishing());
    }

    @Test
    public void giftOfferOpensTheGiftScreenAndItsPurchase() throws Exception {
        ActivityController<MainActivity> main = launch();
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.SPECIAL_OFFERS));
        shadowOf(Looper.getMainLooper()).idle();
        View offers = pageItem(main.get(), "Gift a guide");
        tap(offers, "Gift a guide");
        Intent giftIntent = nextStarted(main.get(), GiftUnlimitedPackageActivity.class);
        GiftUnlimitedPackageActivity gift = Robolectric.buildActivity(GiftUnlimitedPackageActivity.class, giftIntent).setup().get();
        gift.findViewById(R.id.upsell_action).performClick();
        // The purchase screen of the unlimited package the gift gives; in this build the full app sells it.
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(gift, PurchaseActivity.class)).setup();
        assertEquals("All guides", texts(screen(purchase)).get(0));
        purchase.get().findViewById(R.id.unlimited_package_card).performClick();
        MiniappContainerUnlimitedUpsellActivity upsell = Robolectric.buildActivity(MiniappContainerUnlimitedUpsellActivity.class,
                nextStarted(purchase.get(), MiniappContainerUnlimitedUpsellActivity.class)).setup().get();
        assertTrue(texts(upsell.getWindow().getDecorView()).contains(context.getString(R.string.miniapp_container_unlimited_upsell_message)));
    }
}
