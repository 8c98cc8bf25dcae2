package com.garsavex.activities.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garsavex.R;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.billing.BillingFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.stubs.apiserver.ApiServer;
import com.garsavex.stubs.apiserver.StoreAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Buying a guide from its purchase screen: the store BillingFactory picks answers unpaid and the
 * guide stays locked; only a test sets a store stand-in to paid, and then the app records the sale
 * on the server and the guide is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseBuyTest extends PurchaseTestBase {
    private static final int VIENNA = 1001;
    private static final int LISBON = 1002;
    private static final int ROME = 1003;

    @Test
    public void buyingFromTheGuideCardEndsUnpaidWithTheStoreMessage() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Lisbon");
        purchase.get().findViewById(R.id.single_guide_card).performClick();
        String message = context.getString(R.string.billing_cannot_connect_message);
        assertTrue(waitFor(() -> dialogTexts().contains(message)));
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isValue(LISBON));
        assertFalse(StoreAccess.sales(server).contains(LISBON + ":"));
    }

    /** Amazon's stand-in set to paid (by this test alone) with a receipt the server knows. */
    private static Object payWithAmazon(String receipt) throws Exception {
        Field market = BillingFactory.class.getDeclaredField("mBillingMethod");
        market.setAccessible(true);
        Object before = market.get(null);
        market.set(null, BillingFactory.BillingMethod.AMAZON_APPSTORE);
        setPaidToken(receipt);
        StoreAccess.addStoreReceipt(server, receipt);
        return before;
    }

    /** The stand-in answers paid with a receipt of this token; null: unpaid again. Only this test sets it. */
    private static void setPaidToken(String token) throws Exception {
        Field paid = PurchasingManager.class.getDeclaredField("sPaidPurchaseTokenForTests");
        paid.setAccessible(true);
        paid.set(null, token);
    }

    private static void unpaid(Object market) throws Exception {
        setPaidToken(null);
        Field field = BillingFactory.class.getDeclaredField("mBillingMethod");
        field.setAccessible(true);
        field.set(null, market);
    }

    @Test
    public void aStoreSetToPaidByTheTestRecordsTheSaleAndUnlocksTheGuide() throws Exception {
        Object market = payWithAmazon("receipt-vienna");
        try {
            ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Vienna");
            purchase.get().findViewById(R.id.single_guide_card).performClick();
            assertTrue(waitFor(() -> GuideManager.getInstance().getCurrentGuideList().isValue(VIENNA)));
            assertTrue(StoreAccess.sales(server).contains(VIENNA + ":0"));
        } finally {
            unpaid(market);
        }
    }

    @Test
    public void aSaleTheServerDidNotGetIsSentWhenItIsBack() throws Exception {
        Object market = payWithAmazon("receipt-rome");
        try {
            ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Rome");
            server.stop();
            purchase.get().findViewById(R.id.single_guide_card).performClick();
            assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
            server = ApiServer.start(SERVER_PORT);
            StoreAccess.addStoreReceipt(server, "receipt-rome");
            purchase.pause().stop();
            unpaid(market);

            // Later the user restores purchases from the drawer (again, if the first try fails):
            // the kept sale goes to the server first.
            ActivityController<RestorePurchasesActivity> restore = openRestoreFromDrawer();
            String error = context.getString(R.string.restore_purchase_fragment_error_message);
            for (int i = 0; i < 3 && !StoreAccess.sales(server).contains(ROME + ":0"); i++) {
                tap(screen(restore), context.getString(R.string.restore_purchase_fragment_restore_now));
                waitFor(() -> dialogTexts().contains(error) || StoreAccess.sales(server).contains(ROME + ":0"));
                if (dialogTexts().contains(error)) {
                    tap(dialog().getWindow().getDecorView(), context.getString(R.string.dialog_ok));
                }
            }
            assertTrue(StoreAccess.sales(server).contains(ROME + ":0"));
            assertTrue(waitFor(() -> GuideManager.getInstance().getCurrentGuideList().isValue(ROME)));
        } finally {
            unpaid(market);
        }
    }
}
