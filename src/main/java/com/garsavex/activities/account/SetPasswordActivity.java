package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.account.SetPasswordFailedEvent;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.UserAccountManager;

/**
 * Sets a first password for an account that has none.
 */
public class SetPasswordActivity extends AccountFormActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SetPasswordActivity.class);
    }

    @Override
    protected int getTitleResId() {
        return R.string.set_password_title;
    }

    @Override
    protected int getFirstFieldHintResId() {
        return R.string.account_form_new_password;
    }

    @Override
    protected int getSecondFieldHintResId() {
        return 0;
    }

    @Override
    protected void submit(String first, String second) {
        UserAccountManager.getInstance().setPasswordAsync(first, getLanguage());
    }

    public void onEventMainThread(SetPasswordSuccessfulEvent event) {
        onSucceeded(R.string.password_changed);
    }

    public void onEventMainThread(SetPasswordFailedEvent event) {
        onFailed(event.getErrorMessage());
    }
}
