package com.garsavex.activities.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.stubs.apiserver.StoreAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A coupon typed on the purchase screen is checked by the server: an unknown one is refused; one
 * that a test added to the server makes the guide free, and buying it redeems the coupon.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends PurchaseTestBase {

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void typeCoupon(ActivityController<PurchaseActivity> purchase, String code) throws Exception {
        purchase.get().findViewById(R.id.PurchaseFragment_CouponButton).performClick();
        assertTrue(waitFor(() -> dialogTexts().contains(context.getString(R.string.coupon_code_title))));
        Dialog prompt = dialog();
        editText(prompt.getWindow().getDecorView()).setText(code);
        tap(prompt.getWindow().getDecorView(), context.getString(R.string.dialog_ok));
    }

    @Test
    public void anUnknownCouponIsRefused() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Rome");
        typeCoupon(purchase, "NO-SUCH-CODE");
        assertTrue(waitFor(() -> dialogTexts().contains("No valid coupon.")));
    }

    @Test
    public void aCouponTheTestAddedMakesTheGuideFreeAndIsRedeemed() throws Exception {
        StoreAccess.addCoupon(server, 501, "VIENNA-FREE", 1001, "guide_1001", 1);
        ActivityController<PurchaseActivity> purchase = openPurchaseFromGuideCard("Vienna");
        typeCoupon(purchase, "VIENNA-FREE");
        assertTrue(waitFor(() -> dialogTexts().contains(context.getString(R.string.coupon_valid_message))));
        tap(dialog().getWindow().getDecorView(), "OK");

        purchase.get().findViewById(R.id.single_guide_card).performClick();
        String download = context.getString(R.string.service_download_dialog_yes);
        assertTrue(waitFor(() -> dialogTexts().contains(download)));
        tap(dialog().getWindow().getDecorView(), download);
        assertTrue(waitFor(() -> GuideManager.getInstance().getCurrentGuideList().isValue(1001)));
        assertTrue(waitFor(() -> StoreAccess.redemptions(server, "VIENNA-FREE") == 1));
        assertEquals("1001:0", StoreAccess.sales(server));
    }
}
