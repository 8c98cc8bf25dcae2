package com.garsavex.activities.extras;

import static com.garsavex.activities.extras.Views.await;
import static com.garsavex.activities.extras.Views.laidOut;
import static com.garsavex.activities.extras.Views.rowWith;
import static com.garsavex.activities.extras.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.services.download.DownloadService;
import com.garsavex.stubs.apiserver.StoreAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Phrasebooks from the start: the phrasebook intro the hub opens for the phrasebook package the device
 * holds, its search over the server's guides, the download of the phrasebook from the replacement
 * server, its sections and phrases, playing one; the phrasebook that came with a guide opened by its
 * free preview, whose locked sections lead to the unpaid purchase and stay locked, and its deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookTest extends ExtrasTest {

    /**
     * From the hub: the row of the phrasebook package the device holds (bought there before; the test
     * adds the sale to the server) opens the intro; a search for the guide and a tap on it download
     * and open its phrasebook.
     */
    private PhrasebookActivity openPhrasebookFromTheHub(String query, String guideName) throws Exception {
        StoreAccess.addPackageSale(server, "package_phrasebooks", DeviceInfo.getInstance().getUaHash());
        // A new process fetches the sales at its start; the guide manager (a singleton) of an earlier
        // test in this JVM would skip that fetch within the server's holdoff time.
        Field lastSync = GuideManager.class.getDeclaredField("mLastSyncDownTime");
        lastSync.setAccessible(true);
        lastSync.set(GuideManager.getInstance(), 0L);
        MainActivity hub = launch().get();
        View page = hub.findViewById(R.id.MainActivity_ViewPager);
        String notification = "All phrasebooks are yours: find your destination's";
        await(() -> withVisibleText(page, notification) != null);
        ((View) withVisibleText(page, notification).getParent()).findViewById(R.id.primaryTapDetector).performClick();
        PhrasebookIntroActivity intro = Robolectric.buildActivity(PhrasebookIntroActivity.class,
                nextStarted(hub, PhrasebookIntroActivity.class)).setup().get();
        RecyclerView results = intro.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rowWith(laidOut(results), guideName) != null));

        // The search icon of the app bar opens the search field.
        MenuItem item = ((Toolbar) intro.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search);
        assertTrue(item.expandActionView());
        ((SearchView) item.getActionView()).setQuery(query, false);
        assertTrue(waitFor(() -> rowWith(laidOut(results), "Vienna") == null));
        rowWith(results, guideName).performClick();
        assertTrue(waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(PhrasebookActivity.class, nextStarted(intro, PhrasebookActivity.class)).setup().get();
    }

    /** The guide's phrasebook chapter, the guide opened by its free preview: its phrasebook came with it. */
    private ActivityController<PhrasebookActivity> openPhrasebookFromTheGuide(int guideId) throws Exception {
        GuideStartActivity start = openGuideByFreePreview(guideId);
        tap(start.getWindow().getDecorView(), "Phrasebook");
        return Robolectric.buildActivity(PhrasebookActivity.class, nextStarted(start, PhrasebookActivity.class)).setup();
    }

    private static RecyclerView page(PhrasebookActivity phrasebook, int index) throws Exception {
        ViewPager pager = phrasebook.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        laidOut(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
                return laidOut((RecyclerView) pager.getChildAt(i));
            }
        }
        throw new AssertionError("No page " + index);
    }

    private static List<String> sections(PhrasebookActivity phrasebook) {
        return texts(phrasebook.findViewById(R.id.garsavex_TabStrip));
    }

    @Test
    public void theHeldPhrasebookPackageOpensTheIntroWhichFindsAGuidesPhrasebookWhosePhrasesPlay() throws Exception {
        PhrasebookActivity phrasebook = openPhrasebookFromTheHub("rom", "Rome");
        await(() -> sections(phrasebook).size() == 3);
        assertEquals("[Basics, Directions, Eating out]", sections(phrasebook).toString());
        assertEquals("Rome", phrasebook.getTitle().toString());
        // The package is held: no section is locked.
        assertEquals(View.GONE, rowWith(page(phrasebook, 2), "The bill, please").findViewById(R.id.lock).getVisibility());

        RecyclerView basics = page(phrasebook, 0);
        View hello = rowWith(basics, "Hello");
        assertNotNull(texts(basics).toString(), hello);
        assertTrue(texts(hello).containsAll(java.util.Arrays.asList("Ciao", "chow")));
        hello.performClick();
        Field field = PhrasebookActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(phrasebook));
        String audio = new File(StorageManager.getInstance().getPhrasebookFilesDir(), "it_hello.wav").getPath();
        assertTrue(new File(audio).length() > 44);
        sounds.notifyPathLoaded(audio, true);
        assertTrue(sounds.wasPathPlayed(audio));
        assertTrue(PhrasebookActivity.hasPhrases(1003, Language.en));
    }

    @Test
    public void theGuidesPhrasebookChapterOpensItsPhrasebookWhosePaidSectionLeadsToTheUnpaidPurchase() throws Exception {
        ActivityController<PhrasebookActivity> controller = openPhrasebookFromTheGuide(1003);
        PhrasebookActivity phrasebook = controller.get();
        await(() -> sections(phrasebook).size() == 3);
        assertNotNull(rowWith(page(phrasebook, 0), "Thank you"));
        // The first two sections are free; the phrases of the third are locked.
        assertEquals(View.GONE, rowWith(page(phrasebook, 1), "Where is the station?").findViewById(R.id.lock).getVisibility());
        View bill = rowWith(page(phrasebook, 2), "The bill, please");
        assertEquals(View.VISIBLE, bill.findViewById(R.id.lock).getVisibility());

        // A locked phrase opens the purchase of the phrasebook package; back without buying (the
        // stores answer unpaid), the section is still locked.
        bill.performClick();
        Intent purchase = nextStarted(phrasebook, PurchaseActivity.class);
        PackageDeal deal = (PackageDeal) purchase.getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM);
        assertEquals("package_phrasebooks", deal.getInAppProductId());
        assertEquals(phrasebook.getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id), deal.getCouponId());
        controller.pause().stop().start().resume();
        assertTrue(waitFor(() -> rowWith(laidOut(page(phrasebook, 2)), "The bill, please") != null));
        assertEquals(View.VISIBLE, rowWith(page(phrasebook, 2), "The bill, please").findViewById(R.id.lock).getVisibility());
    }

    /** The container's guides of the phrasebook's country: a tap records the upsell and opens the container app. */
    @Test
    public void theGuidesOfItsCountryOpenInTheContainerApp() throws Exception {
        PhrasebookActivity phrasebook = openPhrasebookFromTheGuide(1003).get();
        await(() -> sections(phrasebook).size() == 3);
        await(() -> rowWith(page(phrasebook, 0), "More guides for this country") != null);
        View guides = rowWith(page(phrasebook, 0), "More guides for this country").findViewById(R.id.guides);
        rowWith((android.view.ViewGroup) guides, "Rome").performClick();

        assertTrue(waitFor(() -> shadowOf(phrasebook).peekNextStartedActivity() != null));
        Intent container = shadowOf(phrasebook).getNextStartedActivity();
        assertEquals(new ComponentName(phrasebook.getString(R.string.application_id_container_app), Main.class.getName()),
                container.getComponent());
        assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("/set_upsell_intent")));
    }

    @Test
    public void deletingTheGuideDeletesItsPhrasebookAndItsAudio() throws Exception {
        PhrasebookActivity phrasebook = openPhrasebookFromTheGuide(1003).get();
        await(() -> sections(phrasebook).size() == 3);
        File audio = new File(StorageManager.getInstance().getPhrasebookFilesDir(), "it_bill.wav");
        GuideDataModel rome = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1003);
        assertTrue(audio.exists() && rome.getLastDownloadedPhrasebook() != null);

        // The guide opened again from the hub shows its preview limits, which lead to the purchase
        // screen; its delete button deletes the guide (through the app's DownloadService).
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        await(() -> withVisibleText(hub, "Rome") != null);
        tap(hub, "Rome");
        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(main, GuideStartActivity.class)).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.PreviewRestrictionInfo_Purchase).performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(start, PurchaseActivity.class)).setup().get();
        confirmOnPurchaseScreen(purchase, R.id.delete_guide);

        await(() -> !audio.exists());
        assertTrue(waitFor(() -> !PhrasebookActivity.hasPhrases(1003, Language.en)));
        assertNull(GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1003).getLastDownloadedPhrasebook());
    }
}
