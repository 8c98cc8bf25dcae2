package com.garsavex.activities.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A developer types the keyword into a search field, opens the developer options from the drawer,
 * points the app at another API server with a partner id and extra parameters, and sees the
 * network overlay and the server's info; the debug screens open from there.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest extends AppTest {

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView overlay(DeveloperOptionsActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TextView ? (TextView) last : null;
    }

    @Test
    public void developerSwitchesTheApiServerFromTheDrawer() throws Exception {
        ActivityController<MainActivity> main = launch();
        assertFalse(UserSharedPreferences.get().areDeveloperOptionsEnabled());

        // The keyword typed into the phrasebook search switches the options on.
        PhrasebookIntroActivity.show(main.get());
        PhrasebookIntroActivity search = Robolectric.buildActivity(PhrasebookIntroActivity.class,
                nextStarted(main.get(), PhrasebookIntroActivity.class)).setup().get();
        Toolbar toolbar = search.findViewById(R.id.app_bar);
        assertTrue(waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null));
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery(context.getString(R.string.developer_options_keyword), false);
        assertTrue(waitFor(() -> UserSharedPreferences.get().areDeveloperOptionsEnabled()));

        // The drawer now offers them.
        Intent optionsIntent = Screens.openDrawerItem(main.get(), NavigationItem.DEVELOPER_OPTIONS);
        assertEquals(DeveloperOptionsActivity.class.getName(), optionsIntent.getComponent().getClassName());
        DeveloperOptionsActivity options = Robolectric.buildActivity(DeveloperOptionsActivity.class, optionsIntent).setup().get();

        // Another API server, a partner id and a parameter of the developer's; the overlay shows them.
        ApiServer other = ApiServer.start(0);
        try {
            ((EditText) options.findViewById(R.id.developer_options_api_server_url)).setText(other.getBaseUrl());
            ((EditText) options.findViewById(R.id.developer_options_partner_id)).setText("77");
            ((EditText) options.findViewById(R.id.developer_options_custom_request_params)).setText("campaign=dev15");
            options.findViewById(R.id.developer_options_apply).performClick();
            ((CompoundButton) options.findViewById(R.id.developer_options_network_overlay)).setChecked(true);
            TextView overlay = overlay(options);
            assertTrue(overlay.getText().toString().startsWith(other.getBaseUrl() + " :: partner ID = 77"));
            assertEquals(ContextCompat.getColor(context, R.color.garsavex_fire_engine_red), overlay.getCurrentTextColor());

            // The next request, the server info, goes to the new server with them.
            int before = server.getRequests().size();
            options.findViewById(R.id.developer_options_refresh_server_info).performClick();
            TextView info = options.findViewById(R.id.developer_options_server_info);
            waitUntil(() -> info.getText().toString().contains("api-server stand-in"));
            List<String> requests = other.getRequests();
            String request = requests.get(requests.size() - 1);
            assertTrue(request, request.contains("developer_options/get_server_info"));
            assertTrue(request, request.contains("partner_id=77") && request.contains("campaign=dev15"));
            for (String sent : server.getRequests().subList(before, server.getRequests().size())) {
                assertFalse(sent, sent.contains("developer_options/get_server_info"));
            }
        } finally {
            other.stop();
        }

        // Test ads, and a toast on every ad request.
        ((CompoundButton) options.findViewById(R.id.developer_options_test_ads)).setChecked(true);
        ((CompoundButton) options.findViewById(R.id.developer_options_ad_request_toast)).setChecked(true);
        assertTrue(UserSharedPreferences.get().shouldShowTestAds() && UserSharedPreferences.get().shouldShowAdRequestToast());

        // The debug screens.
        options.findViewById(R.id.developer_options_howl).performClick();
        Robolectric.buildActivity(HowlActivity.class, nextStarted(options, HowlActivity.class)).setup();
        options.findViewById(R.id.developer_options_tracked_locations).performClick();
        TrackedLocationsActivity tracked = Robolectric.buildActivity(TrackedLocationsActivity.class,
                nextStarted(options, TrackedLocationsActivity.class)).setup().get();
        assertTrue(texts(tracked.getWindow().getDecorView()).size() > 0);
    }
}
