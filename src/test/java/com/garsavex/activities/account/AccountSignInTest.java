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

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.network.ApiServerTestBase;
import com.garsavex.network.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * The account job as a new user does it from the start screen: the drawer's account header opens
 * the account intro, its button the sign-in screen, and after signing in against the replacement
 * API server the drawer header shows the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest extends ApiServerTestBase {
    private static final String EMAIL = "new.traveller@example.com";
    private static final String PASSWORD = "secret-pass1";

    /**
     * EventBus.getDefault() lives as long as the JVM, across tests; Robolectric empties the main
     * looper after each test, so a main-thread delivery an earlier test left queued is dropped and
     * its poster stays marked busy, holding back every later onEventMainThread. Free it.
     */
    @Before
    public void freeEventBusMainThreadPoster() throws Exception {
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Object poster = posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster, false);
    }

    /** Starts the manifest's launcher and follows it to the start screen. */
    private ActivityController<MainActivity> launch() {
        // AppState asked for the server config before the setting was made; ask again.
        ServerConfig.refresh();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    private static View accountHeader(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.NavigationDrawer);
        return drawer.findViewById(R.id.NavigationDrawerAccountHeader);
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
        waitUntil(10_000, () -> signIn.isFinishing());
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
