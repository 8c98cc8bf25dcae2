package com.garsavex.tutorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.MapActivity;
import com.garsavex.deeplink.UriPathIntentRouter;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The map of a previewed guide shows its drop-pin tutorial once; opened again, it does not. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTest {

    private static MaterialShowcaseView overlay(MapActivity map) {
        ViewGroup decor = (ViewGroup) map.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private MapActivity openMap() throws Exception {
        Intent[] map = new Intent[1];
        Thread router = new Thread(() -> {
            List<Intent> routed = new UriPathIntentRouter().routeIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travelguide.example/map/1001")), context);
            map[0] = routed.get(routed.size() - 1);
        });
        router.start();
        assertTrue(waitFor(() -> !router.isAlive()));
        return Robolectric.buildActivity(MapActivity.class, map[0]).setup().get();
    }

    @Test
    public void dropPinTutorialShowsOnceOnTheMap() throws Exception {
        Screens.previewedGuide(this, 1001);

        MapActivity map = openMap();
        assertTrue(waitFor(() -> overlay(map) != null));
        String message = context.getString(R.string.tutorial_message_drop_pin);
        assertTrue(texts(overlay(map)).contains(message));
        // The user taps its dismiss label.
        ((ViewGroup) overlay(map).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(overlay(map) == null);

        MapActivity again = openMap();
        assertFalse(waitFor(() -> overlay(again) != null));
    }
}
