package com.garsavex.activities.account;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;

import de.greenrobot.event.EventBus;

/**
 * A small account form (one or two fields and a button) that sends a request of the account
 * manager and closes when the matching success event arrives, or shows the error of the failure
 * event. The subclasses are the change-e-mail, change-password and set-password screens.
 */
abstract class AccountFormActivity extends AbstractFragmentActivity {
    protected EditText mFirstField;
    protected EditText mSecondField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_form);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitleResId());

        mFirstField = (EditText) findViewById(R.id.account_form_first_field);
        mSecondField = (EditText) findViewById(R.id.account_form_second_field);
        mFirstField.setHint(getFirstFieldHintResId());
        mFirstField.setInputType(getFirstFieldInputType());

        if (getSecondFieldHintResId() == 0) {
            mSecondField.setVisibility(View.GONE);
        } else {
            mSecondField.setHint(getSecondFieldHintResId());
        }

        Button button = (Button) findViewById(R.id.account_form_button);
        button.setText(getTitleResId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = mFirstField.getText().toString().trim();
                String second = mSecondField.getText().toString();

                if (TextUtils.isEmpty(first) || (mSecondField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(second))) {
                    getDialogManager().showError(getString(R.string.sign_in_missing_input));
                    return;
                }

                if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    return;
                }

                hideSoftTouchKeyboard(null);
                showWaitingDialog();
                submit(first, second);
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

    protected abstract int getTitleResId();

    protected abstract int getFirstFieldHintResId();

    /** 0 when the form has one field. */
    protected abstract int getSecondFieldHintResId();

    protected int getFirstFieldInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    /** Sends the request with the entered values. */
    protected abstract void submit(String first, String second);

    protected void onSucceeded(int messageResId) {
        dismissWaitingDialog();
        getDialogManager().showInfo(getString(messageResId)).setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                finish();
            }
        });
    }

    protected void onFailed(String errorMessage) {
        dismissWaitingDialog();
        getDialogManager().showError(TextUtils.isEmpty(errorMessage) ? getString(R.string.common_general_error) : errorMessage);
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
