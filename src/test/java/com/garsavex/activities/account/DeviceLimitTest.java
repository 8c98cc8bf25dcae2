package com.garsavex.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.MainActivity;
import com.garsavex.models.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The server's limit of active devices (3): signing in on one more device leads to the device
 * prompt, and freeing a device there, or from the hub's device list, lets the sign-in through.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest extends AccountTestBase {
    private static final String PASSWORD = "secret-pass1";

    private static boolean sessionAlive(String cookie) throws Exception {
        return AccountFlow.callElsewhere(cookie, "/user_mgmt/check_session", "").contains("status=\"OK\"");
    }

    @Test
    public void signInBeyondTheLimitOpensTheDevicePromptAndFreeingADeviceLetsItIn() throws Exception {
        String email = "many.devices@example.com";
        String phone = AccountFlow.signInElsewhere(email, PASSWORD, "phone-1");
        AccountFlow.signInElsewhere(email, PASSWORD, "phone-2");
        AccountFlow.signInElsewhere(email, PASSWORD, "phone-3");

        ActivityController<MainActivity> main = launch();
        Intent introIntent = AccountFlow.tapDrawerAccount(main.get(), AccountActivity.class);
        main.pause().stop();
        AccountActivity intro = Robolectric.buildActivity(AccountActivity.class, introIntent).setup().get();
        intro.findViewById(R.id.account_sign_in_button).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(intro, SignInActivity.class)).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);

        SilentSignInFailedActivity prompt = Robolectric.buildActivity(SilentSignInFailedActivity.class,
                nextStarted(signIn, SilentSignInFailedActivity.class)).setup().get();
        assertEquals(prompt.getString(R.string.silent_sign_in_failed_device_limit, 3),
                ((TextView) prompt.findViewById(R.id.silent_sign_in_failed_message)).getText().toString());
        ListView devices = prompt.findViewById(R.id.silent_sign_in_failed_devices);
        assertEquals(3, devices.getAdapter().getCount());
        assertEquals("phone-1", devices.getAdapter().getItem(0));

        shadowOf(devices).performItemClick(0);
        waitUntil(prompt::isFinishing);
        waitUntil(() -> UserAccountManager.getInstance().getSignedInUser() != null);
        assertEquals(email, UserAccountManager.getInstance().getSignedInUser().getEmail());
        assertFalse(sessionAlive(phone));
    }

    @Test
    public void deactivatingADeviceFromTheHubFreesItsPlace() throws Exception {
        String email = "hub.devices@example.com";
        String phone = AccountFlow.signInElsewhere(email, PASSWORD, "phone-1");
        AccountFlow.signInElsewhere(email, PASSWORD, "phone-2");
        assertNotNull(UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider(PASSWORD), email, null, null,
                true, true, null, Language.en));

        MainActivity main = launch().get();
        RecyclerView list = AccountFlow.page(main).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> AccountFlow.deviceRow(list, "phone-1") != null);
        AccountFlow.deviceRow(list, "phone-1").performClick();
        AccountFlow.tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> AccountFlow.deviceRow(list, "phone-2") != null && AccountFlow.deviceRow(list, "phone-1") == null);
        assertFalse(sessionAlive(phone));

        // The place is free: a new device signs in.
        assertTrue(sessionAlive(AccountFlow.signInElsewhere(email, PASSWORD, "phone-4")));
    }
}
