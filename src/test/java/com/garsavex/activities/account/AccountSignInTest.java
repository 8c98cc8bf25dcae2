package com.garsavex.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.network.ApiServerTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;



/**
 * The account job as a new user does it from the start screen: the drawer's account header opens
 * the account intro, its button the sign-in screen, and after signing in against the replacement
 * API server the drawer header shows the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest extends ApiServerTestBase {
    private static final String EMAIL = "new.traveller@example.com";
    private static final String PASSWORD = "secret-pass1";

    private static View accountHeader(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.NavigationDrawer);
        return drawer.findViewById(R.id.NavigationDrawerAccountHeader);
    }

    @After
    public void endProcess() throws Exception {
        AccountFlow.endProcess();
    }

    @Test
    public void drawerAccountEntrySignsTheNewUserIn() throws Exception {
        // The account exists on the server (created by the app's sign-in request), nobody is signed in here.
        assertTrue(signIn(EMAIL, PASSWORD).isApiStatusOK());
        assertNull(UserAccountManager.getInstance().getSignedInUser());

        ActivityController<MainActivity> main = launch();
        View header = accountHeader(main.get());
        TextView signedOut = header.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage);
        assertEquals(View.VISIBLE, signedOut.getVisibility());
        assertEquals("Sign in to see your account", signedOut.getText().toString());

        // Drawer header -> account intro.
        header.performClick();
        Intent intro = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intro.getComponent().getClassName());
        main.pause().stop();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, intro).setup();

        // Intro's sign-in button -> sign-in screen.
        account.get().findViewById(R.id.account_sign_in_button).performClick();
        Intent signInIntent = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        account.pause().stop();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();

        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> signIn.isFinishing());
        assertEquals(EMAIL, UserAccountManager.getInstance().getSignedInUser().getEmail());

        // Back on the intro: it has done its job and closes.
        account.start().resume();
        assertTrue(account.get().isFinishing());

        // Back on the start screen: the drawer header shows the user.
        main.start().resume();
        header = accountHeader(main.get());
        assertEquals(View.GONE, header.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage).getVisibility());
        assertEquals(EMAIL, ((TextView) header.findViewById(R.id.NavigationDrawerAccountHeader_Email)).getText().toString());
    }
}
