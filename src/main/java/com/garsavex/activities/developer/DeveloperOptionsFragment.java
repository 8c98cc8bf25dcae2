package com.garsavex.activities.developer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;

import de.greenrobot.event.EventBus;

/**
 * The developer options: switches for the developer options themselves, the network settings
 * overlay, the map debug overlay, place ids on tap, guide-navigation sync, test ads and a toast
 * on every ad request; overrides for the
 * API server URL, the partner ids and extra request parameters; the API server's info; and the debug screens.
 */
public class DeveloperOptionsFragment extends AbstractFragment {

    /**
     * Shares the place a developer opened: its deep link ("locations/&lt;id&gt;") goes to the
     * clipboard, so the same place can be opened on another device.
     */
    public static void syncGuideNavigation(Activity activity, Integer locationId) {
        if (activity == null || locationId == null) {
            return;
        }

        String link = activity.getString(R.string.developer_options_location_link, locationId);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(link, link));
            Toast.makeText(activity, link, Toast.LENGTH_SHORT).show();
        }
    }

    private TextView mServerInfo;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_developer_options;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final UserSharedPreferences preferences = UserSharedPreferences.get();

        bindSwitch(R.id.developer_options_switch, preferences.areDeveloperOptionsEnabled(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setDeveloperOptionsEnabled(isChecked);
                new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        bindSwitch(R.id.developer_options_network_overlay, preferences.showNetworkSettingsOverlay(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setNetworkSettingsOverlay(isChecked);
                updateNetworkSettingsOverlay();
            }
        });
        bindSwitch(R.id.developer_options_map_debug_overlay, preferences.showMapDebugOverlay(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setMapDebugOverlay(isChecked);
            }
        });
        bindSwitch(R.id.developer_options_show_chapter_id, preferences.shouldShowChapterIdOnTap(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setShowChapterIdOnTap(isChecked);
            }
        });
        bindSwitch(R.id.developer_options_sync_guide_navigation, preferences.shouldSyncGuideNavigation(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setSyncGuideNavigation(isChecked);
            }
        });

        bindSwitch(R.id.developer_options_test_ads, preferences.shouldShowTestAds(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setShowTestAds(isChecked);
            }
        });
        bindSwitch(R.id.developer_options_ad_request_toast, preferences.shouldShowAdRequestToast(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setShowAdRequestToast(isChecked);
            }
        });

        final EditText serverUrl = (EditText) findViewById(R.id.developer_options_api_server_url);
        final EditText partnerId = (EditText) findViewById(R.id.developer_options_partner_id);
        final EditText upSellPartnerId = (EditText) findViewById(R.id.developer_options_up_sell_partner_id);
        final EditText requestParams = (EditText) findViewById(R.id.developer_options_custom_request_params);
        serverUrl.setText(preferences.getApiRequestServerSpecOverride());
        partnerId.setText(preferences.getApiPartnerIdOverride());
        upSellPartnerId.setText(preferences.getApiUpSellPartnerIdOverride());
        requestParams.setText(preferences.getCustomRequestParams());

        findViewById(R.id.developer_options_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setApiRequestServerUrlOverride(serverUrl.getText().toString().trim());
                preferences.setApiPartnerIdOverride(partnerId.getText().toString().trim());
                preferences.setApiUpSellPartnerIdOverride(upSellPartnerId.getText().toString().trim());
                preferences.setCustomRequestParams(requestParams.getText().toString().trim());
                hideSoftTouchKeyboard(null);
                updateNetworkSettingsOverlay();
            }
        });

        mServerInfo = (TextView) findViewById(R.id.developer_options_server_info);
        findViewById(R.id.developer_options_refresh_server_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiServerInfo.refresh();
            }
        });
        findViewById(R.id.developer_options_tracked_locations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TrackedLocationsActivity.class));
            }
        });
        findViewById(R.id.developer_options_howl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HowlActivity.howl(getActivity());
            }
        });

        showServerInfo(ApiServerInfo.getInstance());
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        mServerInfo = null;
        super.onDestroyView();
    }

    public void onEventMainThread(ApiServerInfo.ApiServerInfoRefreshedEvent event) {
        showServerInfo(event.apiServerInfo);
    }

    private void bindSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    private void updateNetworkSettingsOverlay() {
        if (getActivity() instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
        }
    }

    private void showServerInfo(ApiServerInfo info) {
        if (mServerInfo == null) {
            return;
        }

        if (info == null) {
            mServerInfo.setText(R.string.developer_options_server_info_none);
            return;
        }

        mServerInfo.setText(getString(R.string.developer_options_server_info,
                info.getStartupTime(),
                info.getBranchName(),
                info.getLastCommits() != null ? TextUtils.join("\n", info.getLastCommits()) : "",
                info.getPushNotificationTemplates() != null ? TextUtils.join("\n", info.getPushNotificationTemplates()) : ""));
    }
}
