package com.garsavex.activities.purchase;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.stubs.apiserver.StoreAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * Restore purchases from the drawer and from the hub: with the unpaid stores nothing is found and
 * the screen says so; a sale the server holds for the signed-in user brings the guide back.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest extends PurchaseTestBase {

    @Test
    public void drawerRestoreFindsNothingAndSaysSo() throws Exception {
        ActivityController<RestorePurchasesActivity> screen = openRestoreFromDrawer();
        tap(screen(screen), context.getString(R.string.restore_purchase_fragment_restore_now));
        String none = context.getString(R.string.restore_purchase_fragment_no_purchases_found);
        assertTrue(waitFor(() -> dialogTexts().contains(none)));
    }

    @Test
    public void hubRestoreBringsBackTheGuideTheServerHoldsForTheUser() throws Exception {
        String email = "restorer@example.com";
        ActivityController<MainActivity> main = launch();
        UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider("secret-pass1"), email, null, null,
                true, false, null, Language.en);
        StoreAccess.addSale(server, 1003, email);
        try {
            restoreFromHub(main);
        } finally {
            UserAccountManager.getInstance().signOut();
        }
    }

    private void restoreFromHub(ActivityController<MainActivity> main) throws Exception {
        View hub = pageItem(main.get(), context.getString(R.string.welcome_section_restore_purchases));
        tap(hub, context.getString(R.string.welcome_section_restore_purchases));
        Intent restore = nextStarted(main.get(), RestorePurchasesActivity.class);
        main.pause().stop();
        ActivityController<RestorePurchasesActivity> screen = Robolectric.buildActivity(RestorePurchasesActivity.class, restore).setup();
        assertTrue(waitFor(() -> texts(screen(screen)).contains("Rome")));
        assertTrue(texts(screen(screen)).contains(context.getString(R.string.restore_purchase_fragment_success)));
        assertTrue(GuideManager.getInstance().getCurrentGuideList().isValue(1003));
    }
}
