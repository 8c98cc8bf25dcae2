package com.garsavex.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The map tests start on a guide the user opened by its free preview. */
abstract class MapTestBase extends AppTest {

    /**
     * Opens the guide by its free preview; a guide an earlier test of this run already holds is
     * opened from its hub card, as the user opens a downloaded guide.
     */
    protected GuideStartActivity openGuide(int guideId) throws Exception {
        GuideList guides = GuideManager.getInstance().getCurrentGuideList();
        GuideDataModel guide = guides == null ? null : guides.getGuideDataModel(guideId);
        if (guide == null || !guide.isDownloaded()) {
            return openGuideByFreePreview(guideId);
        }
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(waitFor(() -> AppTest.withVisibleText(hub, guide.getName()) != null));
        Screens.tap(AppTest.withVisibleText(hub, guide.getName()));
        return Robolectric.buildActivity(GuideStartActivity.class, nextStarted(main, GuideStartActivity.class)).setup().get();
    }

    /** The map of Vienna, from its guide's map button. */
    protected MapActivity openMap() throws Exception {
        GuideStartActivity start = openGuide(1001);
        shadowOf(start).clickMenuItem(R.id.action_map);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(start, MapActivity.class)).setup().get();
        assertTrue(waitFor(() -> MapScreens.mapView(map) != null && MapScreens.mapView(map).getMapCenter().getLatitude() > 48));
        return map;
    }

    /** The platform's location service reports the user at the point (location permitted). */
    protected void userAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(latitude);
        user.setLongitude(longitude);
        user.setAccuracy(5);
        user.setTime(System.currentTimeMillis());
        shadowOf(platform).simulateLocation(user);
    }
}
