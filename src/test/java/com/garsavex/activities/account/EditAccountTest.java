package com.garsavex.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.MainActivity;
import com.garsavex.models.Language;
import com.garsavex.network.api.VerifyCodeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * "My account", opened from the start screen's drawer: the name is saved on the server, the e-mail
 * moves after its confirmation mail, the password is changed or set first, and then signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAccountTest extends AccountTestBase {
    private static final String PASSWORD = "secret-pass1";

    private EditAccountActivity account;

    /** Start screen -> drawer account entry -> "my account" of the signed-in user. */
    private EditAccountActivity openAccount() {
        ActivityController<MainActivity> main = launch();
        Intent intent = AccountFlow.tapDrawerAccount(main.get(), EditAccountActivity.class);
        main.pause().stop();
        account = Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
        return account;
    }

    private <T extends Activity> T openRow(int rowId, Class<T> screen) {
        account.findViewById(rowId).performClick();
        return Robolectric.buildActivity(screen, nextStarted(account, screen)).setup().get();
    }

    private static User signInAsTheScreenDoes(String email, String password) {
        return UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider(password), email, null, null,
                true, true, null, Language.en);
    }

    @Test
    public void nameTypedIsSavedOnTheServer() throws Exception {
        String email = "editor@example.com";
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        assertNotNull(signInAsTheScreenDoes(email, PASSWORD));
        openAccount();

        ((EditText) account.findViewById(R.id.edit_account_fragment_input_first_name)).setText("Greta");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> "Greta".equals(UserAccountManager.getInstance().getSignedInUser().getFirstName()));

        // Another device of the user reads it from the server.
        String phone = AccountFlow.signInElsewhere(email, PASSWORD, "phone-1");
        assertTrue(AccountFlow.callElsewhere(phone, "/user_mgmt/get_user_data", "").contains("firstname=\"Greta\""));
    }

    @Test
    public void emailMovesAfterTheConfirmationMail() throws Exception {
        String email = "moving@example.com";
        String newEmail = "moved@example.com";
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        assertNotNull(signInAsTheScreenDoes(email, PASSWORD));
        openAccount();

        ChangeEmailActivity change = openRow(R.id.edit_account_fragment_container_email, ChangeEmailActivity.class);
        AccountFlow.submitForm(change, newEmail, null);
        waitUntil(() -> texts(AccountFlow.dialog()).contains(change.getString(R.string.change_email_sent)));

        // The link of the mail confirms the address; the account's data then carries it.
        AccountFlow.callElsewhere(null, "/user_mgmt/confirm_email_change", "code=" + server.lastCodeFor(newEmail));
        assertEquals(newEmail, UserAccountManager.getInstance().refreshUserData(Language.en).getEmail());
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        String email = "changer@example.com";
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        assertNotNull(signInAsTheScreenDoes(email, PASSWORD));
        openAccount();
        assertEquals("Tap to change", ((TextView) account.findViewById(R.id.edit_account_fragment_password_value)).getText().toString());

        ChangePasswordActivity change = openRow(R.id.edit_account_fragment_container_password, ChangePasswordActivity.class);
        AccountFlow.submitForm(change, PASSWORD, "new-secret2");
        waitUntil(() -> texts(AccountFlow.dialog()).contains(change.getString(R.string.password_changed)));

        UserAccountManager.getInstance().signOut();
        assertNull(signInAsTheScreenDoes(email, PASSWORD));
        assertNotNull(signInAsTheScreenDoes(email, "new-secret2"));
    }

    @Test
    public void accountWithoutPasswordSetsItsFirstOne() throws Exception {
        // Signed up with no password, as the account manager allows.
        String email = "no.password@example.com";
        UserAccountManager accountManager = UserAccountManager.getInstance();
        assertTrue(accountManager.sendSignupEmail(email, null, null, Language.en, false).isApiStatusOK());
        VerifyCodeResponse code = accountManager.verifyCode(server.lastCodeFor(email), null, Language.en);
        User user = accountManager.signUp(code.getUserId(), code.getCode(), new GarsavexIdentityProvider(""), "no_password", null, null, Language.en);
        assertFalse(user.hasPassword());
        openAccount();
        assertEquals("Tap to set", ((TextView) account.findViewById(R.id.edit_account_fragment_password_value)).getText().toString());

        SetPasswordActivity set = openRow(R.id.edit_account_fragment_container_password, SetPasswordActivity.class);
        AccountFlow.submitForm(set, "first-pass1", null);
        waitUntil(() -> texts(AccountFlow.dialog()).contains(set.getString(R.string.password_changed)));
        assertTrue(accountManager.getSignedInUser().hasPassword());

        accountManager.signOut();
        assertNull(signInAsTheScreenDoes(email, "any-pass1"));
        assertNotNull(signInAsTheScreenDoes(email, "first-pass1"));
    }
}
