package com.garsavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppTest;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.ads.admob.AdMobAdProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Ads for a guide not bought: its purchase screen asks the ad networks the server configures for
 * free guides (AdMob) for an interstitial, its place pages and its map for banners; AdMob's
 * "no fill" leaves each screen whole.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    @Test
    public void purchaseScreenOfAGuideNotBoughtRequestsAnInterstitial() throws Exception {
        // The developer's toast on every ad request makes the request visible.
        UserSharedPreferences.get().setDeveloperOptionsEnabled(true);
        UserSharedPreferences.get().setShowAdRequestToast(true);
        launch();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travelguide.example/guides/1003"))
                .setClass(context, Main.class);
        Main main = Robolectric.buildActivity(Main.class, link).setup().get();
        Intent[] purchase = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (!next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    purchase[0] = next;
                }
            }
            return purchase[0] != null;
        });
        assertEquals(PurchaseActivity.class.getName(), purchase[0].getComponent().getClassName());
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase[0]).setup().get();

        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .contains("requesting ad:\n" + context.getString(R.string.admob_interstitial_unit_id)));
        assertTrue(waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Rome")));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void anInterstitialThatOpensAGuideReportsToItsCallerToo() throws Exception {
        MainActivity main = launch().get();
        String[] failure = new String[1];
        new AdMobAdProvider().loadInterstitialAd(main, new Intent(), new Guide(), Placement.GUIDE_NAVIGATION, new AdListener() {
            @Override public void onAdClosed() {}
            @Override public void onAdFailedToLoad(String reason) { failure[0] = reason; }
            @Override public void onAdOpened() {}
            @Override public void onAdLoaded(Ad ad) {}
        });
        assertTrue(waitFor(() -> failure[0] != null));
        assertEquals("ADMOB error code: 3", failure[0]);
    }

    @Test
    public void placePageAndMapOfAPreviewedGuideRequestBanners() throws Exception {
        UserSharedPreferences.get().setDeveloperOptionsEnabled(true);
        UserSharedPreferences.get().setShowAdRequestToast(true);
        String bannerRequest = "requesting ad:\n" + context.getString(R.string.admob_banner_unit_id);

        // The place page: the banner of its list.
        PlaceDetailActivityB place = Screens.openPlace(this, "Schönbrunn Palace");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(bannerRequest)));
        List<String> shown = texts(place.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Schönbrunn Palace") && !place.isFinishing());

        // Its map: the banner below the map, whose container stays empty.
        ShadowToast.reset();
        View fab = place.findViewById(R.id.place_detail_fab);
        assertTrue(waitFor(() -> fab.getVisibility() == View.VISIBLE));
        fab.performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Screens.nextStartedLater(place)).setup().get();
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(bannerRequest)));
        assertEquals(0, ((ViewGroup) map.findViewById(R.id.TwBannerAdContainer)).getChildCount());
        assertTrue(map.findViewById(R.id.MapActivity_SkobblerMapView).isShown() && !map.isFinishing());
    }
}
