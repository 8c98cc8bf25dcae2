package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.garsavex.R;
import com.garsavex.account.SendEmailChangeEmailFailedEvent;
import com.garsavex.account.SendEmailChangeEmailSuccessfulEvent;
import com.garsavex.account.UserAccountManager;

/**
 * Changes the account's e-mail: the server sends a confirmation to the new address.
 */
public class ChangeEmailActivity extends AccountFormActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, ChangeEmailActivity.class);
    }

    @Override
    protected int getTitleResId() {
        return R.string.change_email_title;
    }

    @Override
    protected int getFirstFieldHintResId() {
        return R.string.account_form_new_email;
    }

    @Override
    protected int getSecondFieldHintResId() {
        return 0;
    }

    @Override
    protected int getFirstFieldInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    @Override
    protected void submit(String first, String second) {
        UserAccountManager.getInstance().sendEmailChangeEmailAsync(first, getLanguage());
    }

    public void onEventMainThread(SendEmailChangeEmailSuccessfulEvent event) {
        onSucceeded(R.string.change_email_sent);
    }

    public void onEventMainThread(SendEmailChangeEmailFailedEvent event) {
        onFailed(event.getErrorMessage());
    }
}
