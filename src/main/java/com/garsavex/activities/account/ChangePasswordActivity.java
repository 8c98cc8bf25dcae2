package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.account.ChangePasswordFailedEvent;
import com.garsavex.account.ChangePasswordSuccessfulEvent;
import com.garsavex.account.UserAccountManager;

/**
 * Changes the account's password: the old one, then the new one.
 */
public class ChangePasswordActivity extends AccountFormActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, ChangePasswordActivity.class);
    }

    @Override
    protected int getTitleResId() {
        return R.string.change_password_title;
    }

    @Override
    protected int getFirstFieldHintResId() {
        return R.string.account_form_old_password;
    }

    @Override
    protected int getSecondFieldHintResId() {
        return R.string.account_form_new_password;
    }

    @Override
    protected void submit(String first, String second) {
        UserAccountManager.getInstance().changePasswordAsync(first, second, getLanguage());
    }

    public void onEventMainThread(ChangePasswordSuccessfulEvent event) {
        onSucceeded(R.string.password_changed);
    }

    public void onEventMainThread(ChangePasswordFailedEvent event) {
        onFailed(event.getErrorMessage());
    }
}
