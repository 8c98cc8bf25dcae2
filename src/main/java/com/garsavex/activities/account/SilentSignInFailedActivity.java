package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Shown when signing in in the background failed. With code 1009 (too many active devices) the user
 * picks a device to deactivate, after which this device signs in again; otherwise the user is
 * asked to sign in again.
 */
public class SilentSignInFailedActivity extends AbstractFragmentActivity {
    static final int API_CODE_DEVICE_LIMIT_REACHED = 1009;

    private static final String EXTRA_API_CODE = "SilentSignInFailedActivity_ApiCode";
    private static final String EXTRA_USER_ID = "SilentSignInFailedActivity_UserId";
    private static final String EXTRA_CODE = "SilentSignInFailedActivity_Code";
    private static final String EXTRA_IDENTITY_PROVIDER = "SilentSignInFailedActivity_IdentityProvider";
    private static final String EXTRA_EMAIL = "SilentSignInFailedActivity_Email";
    private static final String EXTRA_DEVICES = "SilentSignInFailedActivity_Devices";
    private static final String EXTRA_ACTIVE_DEVICE_LIMIT = "SilentSignInFailedActivity_ActiveDeviceLimit";

    private List<UserDevice> mDevices;

    public static Intent newIntent(int apiCode, long userId, String code, IdentityProvider identityProvider, String email,
            List<UserDevice> devices, int activeDeviceLimit, Context context) {
        Intent intent = newIntent(apiCode, context);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_IDENTITY_PROVIDER, identityProvider);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_DEVICES, devices != null ? new ArrayList<>(devices) : new ArrayList<UserDevice>());
        intent.putExtra(EXTRA_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);
        return intent;
    }

    public static Intent newIntent(int apiCode, Context context) {
        return new Intent(context, SilentSignInFailedActivity.class).putExtra(EXTRA_API_CODE, apiCode);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_sign_in_failed);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        setTitle(R.string.signed_out_account_fragment_action_sign_in);

        TextView message = (TextView) findViewById(R.id.silent_sign_in_failed_message);
        ListView deviceList = (ListView) findViewById(R.id.silent_sign_in_failed_devices);
        View signInButton = findViewById(R.id.silent_sign_in_failed_sign_in);

        Serializable devices = getIntent().getSerializableExtra(EXTRA_DEVICES);
        mDevices = devices instanceof List ? (List<UserDevice>) devices : new ArrayList<UserDevice>();

        if (getIntent().getIntExtra(EXTRA_API_CODE, 0) == API_CODE_DEVICE_LIMIT_REACHED) {
            message.setText(getString(R.string.silent_sign_in_failed_device_limit, getIntent().getIntExtra(EXTRA_ACTIVE_DEVICE_LIMIT, 0)));
            signInButton.setVisibility(View.GONE);

            List<String> models = new ArrayList<>(mDevices.size());
            for (UserDevice device : mDevices) {
                models.add(device.getModel());
            }
            deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, models));
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    deactivate(mDevices.get(position));
                }
            });
        } else {
            message.setText(R.string.silent_sign_in_failed_message);
            deviceList.setVisibility(View.GONE);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SignInActivity.newIntent(getIntent().getStringExtra(EXTRA_EMAIL), SilentSignInFailedActivity.this));
                    finish();
                }
            });
        }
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

    private void deactivate(UserDevice device) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }

        showWaitingDialog();
        UserAccountManager.getInstance().deactivateDeviceAsync(getIntent().getLongExtra(EXTRA_USER_ID, 0),
                getIntent().getStringExtra(EXTRA_CODE), device, getLanguage());
    }

    public void onEventMainThread(DeactivateDeviceSuccessfulEvent event) {
        dismissWaitingDialog();

        IdentityProvider identityProvider = (IdentityProvider) getIntent().getSerializableExtra(EXTRA_IDENTITY_PROVIDER);
        String email = getIntent().getStringExtra(EXTRA_EMAIL);

        // With a device freed, this device signs in again as before.
        if (identityProvider != null && !TextUtils.isEmpty(email)) {
            UserAccountManager.getInstance().signInAsync(identityProvider, email, null, null, false, true, null, getLanguage());
        }

        finish();
    }

    public void onEventMainThread(DeactivateDeviceFailedEvent event) {
        dismissWaitingDialog();
        getDialogManager().showError(TextUtils.isEmpty(event.getErrorMessage())
                ? getString(R.string.common_general_error) : event.getErrorMessage());
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
