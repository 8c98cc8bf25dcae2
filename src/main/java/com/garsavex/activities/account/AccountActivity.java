package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;

/**
 * The account screen. Signed in and opened as "my account", it shows the account
 * ({@link EditAccountFragment}); otherwise it is the account intro, which invites to sign in or
 * sign up and closes once the user is signed in.
 */
public class AccountActivity extends AbstractFragmentActivity {
    private static final String EXTRA_SHOW_ACCOUNT = "AccountActivity_ShowAccount";
    private static final String EXTRA_SLIDE_ORDER = "AccountActivity_SlideOrder";

    public static Intent newAccountIntent(Activity activity) {
        return new Intent(activity, AccountActivity.class).putExtra(EXTRA_SHOW_ACCOUNT, true);
    }

    public static Intent newIntroIntent(Activity activity) {
        return new Intent(activity, AccountActivity.class);
    }

    /** An intro whose slides come in the given order (resource ids of the slides). */
    public static Intent newIntroIntent(Activity activity, int[] slideOrder) {
        return newIntroIntent(activity).putExtra(EXTRA_SLIDE_ORDER, slideOrder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.nav_drawer_item_login);

        findViewById(R.id.account_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SignInActivity.newIntent(null, AccountActivity.this));
            }
        });

        findViewById(R.id.account_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SignUpActivity.newIntent(AccountActivity.this));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean signedIn = UserAccountManager.getInstance().getSignedInUser() != null;
        boolean showAccount = signedIn && getIntent().getBooleanExtra(EXTRA_SHOW_ACCOUNT, false);

        if (signedIn && !showAccount) {
            // The intro has done its job.
            finish();
            return;
        }

        findViewById(R.id.account_intro).setVisibility(showAccount ? View.GONE : View.VISIBLE);

        if (showAccount && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            EditAccountFragment fragment = new EditAccountFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
