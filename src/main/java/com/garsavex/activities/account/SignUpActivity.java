package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.garsavex.R;
import com.garsavex.account.CheckUserInputFailedEvent;
import com.garsavex.account.CheckUserInputSuccessfulEvent;
import com.garsavex.account.SendSignUpEmailFailedEvent;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.SignUpFailedEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.analytics.AnalyticsManager;

/**
 * Signs up with e-mail in three steps: the e-mail, to which the server sends a code; that code;
 * then a username and a password, which the server checks before the account is made. The new
 * user ends signed in.
 */
public class SignUpActivity extends AccountFormActivity {
    private static final int STEP_EMAIL = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_ACCOUNT = 2;

    private static final String STATE_STEP = "step";
    private static final String STATE_USER_ID = "user_id";
    private static final String STATE_CODE = "code";

    private int mStep = STEP_EMAIL;
    private long mUserId;
    private String mCode;

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SignUpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt(STATE_STEP, STEP_EMAIL);
            mUserId = savedInstanceState.getLong(STATE_USER_ID);
            mCode = savedInstanceState.getString(STATE_CODE);
        }
        // The form takes the restored step's fields from the getters.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STEP, mStep);
        outState.putLong(STATE_USER_ID, mUserId);
        outState.putString(STATE_CODE, mCode);
    }

    @Override
    protected int getTitleResId() {
        return R.string.sign_up_title;
    }

    @Override
    protected int getFirstFieldHintResId() {
        return mStep == STEP_EMAIL ? R.string.account_form_email : mStep == STEP_CODE ? R.string.sign_up_code : R.string.edit_account_username;
    }

    @Override
    protected int getSecondFieldHintResId() {
        return mStep == STEP_ACCOUNT ? R.string.account_form_password : 0;
    }

    @Override
    protected int getFirstFieldInputType() {
        return mStep == STEP_EMAIL ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : mStep == STEP_CODE ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
    }

    @Override
    protected void submit(String first, String second) {
        UserAccountManager accountManager = UserAccountManager.getInstance();

        if (mStep == STEP_EMAIL) {
            accountManager.sendSignupEmailAsync(first, null, null, getLanguage(), false);
        } else if (mStep == STEP_CODE) {
            accountManager.verifyCodeAsync(first, null, getLanguage());
        } else {
            accountManager.checkUserInputAsync(mUserId, first, second, getLanguage());
        }
    }

    private void nextStep() {
        dismissWaitingDialog();
        mStep++;
        mFirstField.setText("");
        mFirstField.setHint(getFirstFieldHintResId());
        mFirstField.setInputType(getFirstFieldInputType());

        if (getSecondFieldHintResId() != 0) {
            mSecondField.setText("");
            mSecondField.setHint(getSecondFieldHintResId());
            mSecondField.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        nextStep();
    }

    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        onFailed(event.getErrorMessage());
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        mUserId = event.getResponse().getUserId();
        mCode = event.getResponse().getCode();
        nextStep();
    }

    public void onEventMainThread(VerifyCodeFailedEvent event) {
        onFailed(event.getErrorMessage());
    }

    public void onEventMainThread(CheckUserInputSuccessfulEvent event) {
        UserAccountManager.getInstance().signUpAsync(event.getUserId(), mCode, new GarsavexIdentityProvider(event.getPassword()),
                event.getUsername(), null, null, getLanguage());
    }

    public void onEventMainThread(CheckUserInputFailedEvent event) {
        onFailed(event.getErrorMessage());
    }

    public void onEventMainThread(SignInSuccessfulEvent event) {
        // A completed sign-up; this screen asks for no newsletter.
        AnalyticsManager.getInstance().logSignUpAttempted(event.getUser().getIdentityProvider(), true, 0);
        dismissWaitingDialog();
        finish();
    }

    public void onEventMainThread(SignUpFailedEvent event) {
        onFailed(event.getErrorMessage());
    }
}
