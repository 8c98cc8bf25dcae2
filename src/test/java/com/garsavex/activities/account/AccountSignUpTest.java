package com.garsavex.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.adjust.sdk.Adjust;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A new user from the start screen's drawer: signing up with e-mail, the code the server mails and
 * a username and password; the refusals of a taken e-mail, a weak password and a wrong password;
 * the reset mail of a forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest extends AccountTestBase {
    private static final String EMAIL = "rosa@example.com";

    private ActivityController<MainActivity> main;
    private ActivityController<AccountActivity> intro;
    private ActivityController<SignUpActivity> signUpScreen;

    /** Start screen -> drawer account entry -> account intro. */
    private AccountActivity openIntro() {
        main = launch();
        Intent introIntent = AccountFlow.tapDrawerAccount(main.get(), AccountActivity.class);
        main.pause().stop();
        intro = Robolectric.buildActivity(AccountActivity.class, introIntent).setup();
        return intro.get();
    }

    private SignUpActivity openSignUp() {
        openIntro().findViewById(R.id.account_sign_up_button).performClick();
        Intent signUp = nextStarted(intro.get(), SignUpActivity.class);
        intro.pause().stop();
        signUpScreen = Robolectric.buildActivity(SignUpActivity.class, signUp).setup();
        return signUpScreen.get();
    }

    private SignInActivity openSignIn() {
        openIntro().findViewById(R.id.account_sign_in_button).performClick();
        Intent signIn = nextStarted(intro.get(), SignInActivity.class);
        intro.pause().stop();
        return Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
    }

    @Test
    public void newUserSignsUpWithTheMailedCodeAndTheHubShowsThem() throws Exception {
        PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.ADJUST, true, true);
        SignUpActivity signUp = openSignUp();
        EditText first = signUp.findViewById(R.id.account_form_first_field);
        View second = signUp.findViewById(R.id.account_form_second_field);
        assertEquals("E-mail", first.getHint().toString());
        assertEquals(View.GONE, second.getVisibility());

        AccountFlow.submitForm(signUp, EMAIL, null);
        waitUntil(() -> "Code from the e-mail".equals(String.valueOf(first.getHint())));
        String code = server.lastCodeFor(EMAIL);

        AccountFlow.submitForm(signUp, code, null);
        waitUntil(() -> second.getVisibility() == View.VISIBLE);
        assertEquals("Username", first.getHint().toString());

        AccountFlow.submitForm(signUp, "rosa_travels", "secret-pass1");
        waitUntil(signUp::isFinishing);
        User user = UserAccountManager.getInstance().getSignedInUser();
        assertEquals(EMAIL, user.getEmail());
        assertEquals("rosa_travels", user.getUsername());
        // Adjust, allowed to, hears of the sign-up.
        assertTrue(Adjust.getTrackedEvents().stream().anyMatch(event -> "signup".equals(event.getEventToken())));

        // The intro closes; the hub and the drawer show the new user.
        intro.start().resume();
        assertTrue(intro.get().isFinishing());
        main.start().resume();
        waitUntil(() -> texts(AccountFlow.page(main.get()).getView()).containsAll(java.util.Arrays.asList("rosa_travels", EMAIL)));
    }

    @Test
    public void theCodeStepOutlivesARotation() throws Exception {
        EditText before = openSignUp().findViewById(R.id.account_form_first_field);
        AccountFlow.submitForm(signUpScreen.get(), EMAIL, null);
        waitUntil(() -> "Code from the e-mail".equals(String.valueOf(before.getHint())));

        SignUpActivity signUp = signUpScreen.recreate().get();
        EditText first = signUp.findViewById(R.id.account_form_first_field);
        assertEquals("Code from the e-mail", first.getHint().toString());
        AccountFlow.submitForm(signUp, server.lastCodeFor(EMAIL), null);
        waitUntil(() -> "Username".equals(String.valueOf(first.getHint())));
    }

    @Test
    public void signUpRefusesATakenEmailAndAWeakPassword() throws Exception {
        assertTrue(signIn("taken@example.com", "secret-pass1").isApiStatusOK());
        SignUpActivity signUp = openSignUp();
        EditText first = signUp.findViewById(R.id.account_form_first_field);

        AccountFlow.submitForm(signUp, "taken@example.com", null);
        waitUntil(() -> texts(AccountFlow.dialog()).contains("An account with this e-mail address already exists."));
        assertEquals("E-mail", first.getHint().toString());

        AccountFlow.submitForm(signUp, "rosa2@example.com", null);
        waitUntil(() -> "Code from the e-mail".equals(String.valueOf(first.getHint())));
        AccountFlow.submitForm(signUp, server.lastCodeFor("rosa2@example.com"), null);
        waitUntil(() -> "Username".equals(String.valueOf(first.getHint())));
        AccountFlow.submitForm(signUp, "rosa_two", "short");
        waitUntil(() -> texts(AccountFlow.dialog()).contains("A password needs at least 6 characters."));
        assertFalse(signUp.isFinishing());
        assertNull(UserAccountManager.getInstance().getSignedInUser());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheMessage() throws Exception {
        assertTrue(signIn("wrong.pass@example.com", "secret-pass1").isApiStatusOK());
        SignInActivity signIn = openSignIn();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("wrong.pass@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("not-my-pass");
        signIn.findViewById(R.id.sign_in_button).performClick();

        waitUntil(() -> texts(AccountFlow.dialog()).contains("Wrong e-mail address or password."));
        assertFalse(signIn.isFinishing());
        assertNull(UserAccountManager.getInstance().getSignedInUser());
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() throws Exception {
        assertTrue(signIn("forgetful@example.com", "secret-pass1").isApiStatusOK());
        SignInActivity signIn = openSignIn();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("forgetful@example.com");
        signIn.findViewById(R.id.sign_in_forgot_password).performClick();

        waitUntil(() -> texts(AccountFlow.dialog()).contains("We sent you an e-mail to set a new password."));
        assertNotNull(server.lastCodeFor("forgetful@example.com"));
    }
}
