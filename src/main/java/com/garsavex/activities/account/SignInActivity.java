package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garsavex.R;
import com.garsavex.account.SendResetPasswordEmailFailedEvent;
import com.garsavex.account.SendResetPasswordEmailSuccessfulEvent;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.AbstractFragmentActivity;

import de.greenrobot.event.EventBus;

/**
 * Signs in with e-mail and password; the e-mail may be given. A forgotten password is reset by
 * e-mail; with too many active devices the device prompt opens.
 */
public class SignInActivity extends AbstractFragmentActivity {
    private static final String EXTRA_EMAIL = "SignInActivity_Email";

    private EditText mEmail;
    private EditText mPassword;

    public static Intent newIntent(String email, Activity activity) {
        return new Intent(activity, SignInActivity.class).putExtra(EXTRA_EMAIL, email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.signed_out_account_fragment_action_sign_in);

        mEmail = (EditText) findViewById(R.id.sign_in_email);
        mPassword = (EditText) findViewById(R.id.sign_in_password);

        if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_EMAIL) != null) {
            mEmail.setText(getIntent().getStringExtra(EXTRA_EMAIL));
        }

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        findViewById(R.id.sign_in_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetPasswordEmail();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            getDialogManager().showError(getString(R.string.sign_in_missing_input));
            return;
        }

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }

        hideSoftTouchKeyboard(null);
        showWaitingDialog();
        UserAccountManager.getInstance().signInAsync(new GarsavexIdentityProvider(password), email, null, null,
                true, true, null, getLanguage());
    }

    private void sendResetPasswordEmail() {
        String email = mEmail.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            getDialogManager().showError(getString(R.string.sign_in_missing_input));
            return;
        }

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }

        showWaitingDialog();
        UserAccountManager.getInstance().sendResetPasswordEmailAsync(email, getLanguage());
    }

    public void onEventMainThread(SendResetPasswordEmailSuccessfulEvent event) {
        dismissWaitingDialog();
        getDialogManager().showInfo(getString(R.string.forgot_password_sent));
    }

    public void onEventMainThread(SendResetPasswordEmailFailedEvent event) {
        dismissWaitingDialog();
        getDialogManager().showError(TextUtils.isEmpty(event.getErrorMessage())
                ? getString(R.string.common_general_error) : event.getErrorMessage());
    }

    public void onEventMainThread(SignInSuccessfulEvent event) {
        dismissWaitingDialog();
        finish();
    }

    public void onEventMainThread(SignInFailedEvent event) {
        dismissWaitingDialog();

        if (event.getErrorCode() == SilentSignInFailedActivity.API_CODE_DEVICE_LIMIT_REACHED) {
            // The device prompt frees a device and then signs in again.
            startActivity(SilentSignInFailedActivity.newIntent(event.getErrorCode(), event.getUserId(), event.getCode(),
                    new GarsavexIdentityProvider(mPassword.getText().toString()), mEmail.getText().toString().trim(),
                    event.getDevices(), event.getActiveDeviceLimit(), this));
            finish();
            return;
        }

        getDialogManager().showError(TextUtils.isEmpty(event.getErrorMessage())
                ? getString(R.string.common_general_error) : event.getErrorMessage());
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
