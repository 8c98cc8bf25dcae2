package com.garsavex.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.garsavex.AppTest;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Links followed from outside: the system hands them to the launcher Main, which opens the start
 * screen and hands the link to the deep-link manager (Firebase, then the plain URI-path router).
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest extends AppTest {
    private static final String SITE = "https://www.travelguide.example/";

    /** The link as a browser sends it, resolved by the system to its activity; Main is started with it. */
    private Main follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(Main.class.getName(), target.activityInfo.name);
        view.setClassName(context, target.activityInfo.name);
        return Robolectric.buildActivity(Main.class, view).setup().get();
    }

    /** What the router makes of a link; it blocks on the network, so off the main thread. */
    private List<Intent> route(String link) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<List<Intent>> routed = executor.submit(
                    () -> new UriPathIntentRouter().routeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), context));
            waitFor(routed::isDone);
            return routed.get(1, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    private static String screen(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void guideLinkOpensItsPurchaseScreenAboveTheStartScreen() throws Exception {
        Intent[] purchase = new Intent[1];
        Main main = follow(SITE + "guides/1002");
        assertTrue(main.isFinishing());
        List<String> opened = new ArrayList<>();
        waitFor(() -> {
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                opened.add(screen(next));
                if (next.getComponent().getClassName().equals(PurchaseActivity.class.getName())) {
                    purchase[0] = next;
                }
            }
            return opened.size() == 2;
        });
        assertTrue(opened.toString(), opened.contains(MainActivity.class.getName()));
        assertEquals(PurchaseActivity.class.getName(), screen(purchase[0]));
        Intent guideIntent = purchase[0];
        assertEquals("Lisbon", ((Guide) guideIntent.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM)).getName());
    }

    @Test
    public void unknownLinkEndsOnTheStartScreen() throws Exception {
        Main main = follow(SITE + "no_such_page/1");
        MainActivity start = Robolectric.buildActivity(MainActivity.class, nextStarted(main, MainActivity.class)).setup().get();

        assertFalse(waitFor(WATCH_MILLIS, () -> shadowOf(main).getNextStartedActivity() != null));
        assertEquals(0, ((ViewPager) start.findViewById(R.id.MainActivity_ViewPager)).getCurrentItem());
    }

    @Test
    public void eachPathRoutesToItsScreen() throws Exception {
        // The gift package on sale opens its gift screen; an unknown one selects the special offers.
        List<Intent> offer = route(SITE + "special_offers/package_gift");
        assertEquals(1, offer.size());
        assertEquals(GiftUnlimitedPackageActivity.class.getName(), screen(offer.get(0)));
        assertEquals(IntentRouter.NO_ACTION, route(SITE + "special_offers/no_such_product").get(0));

        // A guide not downloaded goes to its purchase, also from its map link; no guide: the guides page.
        List<Intent> map = route(SITE + "map/1002");
        assertEquals(1, map.size());
        assertEquals(PurchaseActivity.class.getName(), screen(map.get(0)));
        assertEquals(IntentRouter.NO_ACTION, route(SITE + "guides").get(0));
        assertEquals(IntentRouter.NO_ACTION, route(SITE + "guides/424242").get(0));

        // A trip this device does not hold, a place in no downloaded guide: nothing to open.
        assertEquals(IntentRouter.NO_ACTION, route(SITE + "trips/" + UUID.randomUUID()).get(0));
        assertTrue(route(SITE + "locations/5").isEmpty());

        // Moving purchases from another device: the server's answer is shown on the restore screen.
        List<Intent> transfer = route(SITE + "transfer_purchases?ua_hash=other-device&partner_id=1");
        assertEquals(RestorePurchasesActivity.class.getName(), screen(transfer.get(0)));
        assertTrue(transfer.get(0).getBooleanExtra(IntentRouter.EXTRA_DIALOG_ONLY, false));
        assertEquals("0 purchase(s) transferred.", transfer.get(0).getStringExtra(IntentRouter.EXTRA_DIALOG_MESSAGE));
        assertTrue(route(SITE + "transfer_purchases?partner_id=1").isEmpty());
    }

    @Test
    public void linksIntoAPreviewedGuideOpenItsStartItsMapTheLastOpenedMapAndItsPlace() throws Exception {
        Screens.previewedGuide(this, 1001);

        Main main = follow(SITE + "guides/1001");
        Intent[] start = new Intent[1];
        assertTrue(waitFor(() -> {
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                start[0] = screen(next).equals(GuideStartActivity.class.getName()) ? next : start[0];
            }
            return start[0] != null;
        }));
        Robolectric.buildActivity(GuideStartActivity.class, start[0]).setup();

        List<Intent> map = route(SITE + "map/1001");
        assertEquals(GuideStartActivity.class.getName(), screen(map.get(0)));
        assertEquals(MapActivity.class.getName(), screen(map.get(1)));
        // The map of the last opened guide is that guide's.
        Intent lastMap = route(SITE + "map/mru").get(1);
        assertEquals(1001, ((Guide) lastMap.getSerializableExtra("current_guide")).getGuideId());

        List<Intent> place = route(SITE + "locations/2001");
        assertEquals(PlaceDetailActivityB.class.getName(), screen(place.get(0)));
        PlaceDetailActivityB detail = Robolectric.buildActivity(PlaceDetailActivityB.class, place.get(0)).setup().get();
        assertTrue(waitFor(() -> texts(detail.getWindow().getDecorView()).contains("St. Stephen's Cathedral")));
    }
}
