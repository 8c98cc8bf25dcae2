package com.garsavex.map;

import com.garsavex.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.StorageManager;
import com.garsavex.settings.SettingsActivity;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.stubs.apiserver.ApiServer;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.packages.SKPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Offline maps of a guide opened by its free preview: its download card opens the guide's maps
 * from the replacement server; a map is downloaded and deleted, and a failed download is told.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest extends MapTestBase {

    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the map task the screen started in the app's own download service (past the services
     * the guide's opening started), with the intent passed through a parcel as the system does.
     */
    private static void runStartedService(GuideDownloadActivity activity) {
        Intent started = shadowOf(activity).getNextStartedService();
        while (!DownloadManagerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedService();
        }
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Robolectric.buildService(DownloadManagerService.class, Intent.CREATOR.createFromParcel(parcel))
                .create().startCommand(0, 1);
        parcel.recycle();
    }

    private GuideDownloadActivity openGuideMaps() throws Exception {
        GuideStartActivity start = openGuide(1001);
        View screen = start.getWindow().getDecorView();
        String[] statuses = {start.getString(R.string.ssc_download_status_complete),
                start.getString(R.string.ssc_download_status_photos_missing),
                start.getString(R.string.ssc_download_status_not_downloaded)};
        View[] card = new View[1];
        assertTrue(waitFor(() -> {
            for (String status : statuses) {
                card[0] = card[0] != null ? card[0] : AppTest.withVisibleText(screen, status);
            }
            return card[0] != null;
        }));
        Screens.tap(card[0]);
        GuideDownloadActivity maps = Robolectric.buildActivity(GuideDownloadActivity.class,
                nextStarted(start, GuideDownloadActivity.class)).setup().get();
        ListView list = maps.findViewById(R.id.MultipleMapFragment_ListView);
        assertTrue(waitFor(() -> texts(list).contains("2 KB")));
        return maps;
    }

    /** Taps the guide's map (the list's second row), which the app's download service downloads. */
    private static void downloadTheMap(GuideDownloadActivity activity, ListView list) throws Exception {
        list.performItemClick(list.getChildAt(1), 1, 0);
        runStartedService(activity);
        assertTrue(waitFor(() -> texts(list).get(1).startsWith("Last update: ")));
    }

    @Test
    public void downloadsAndDeletesAGuideMap() throws Exception {
        GuideDownloadActivity activity = openGuideMaps();
        ListView list = activity.findViewById(R.id.MultipleMapFragment_ListView);
        assertTrue(texts(list).contains("Vienna"));

        downloadTheMap(activity, list);
        assertTrue(dialogTexts().contains("Map Vienna downloaded."));
        assertEquals("4001", SKPackageManager.getInstance().getInstalledPackages()[0].getName());
        press(DialogInterface.BUTTON_POSITIVE);

        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().containsAll(Arrays.asList("Vienna", "Delete maps", "Update")));
        press(DialogInterface.BUTTON_NEGATIVE);
        runStartedService(activity);
        assertTrue(waitFor(() -> texts(list).contains("2 KB")));
        assertEquals(0, SKPackageManager.getInstance().getInstalledPackages().length);
    }

    /** The downloaded map's "Update" downloads it again once the server generated it anew. */
    @Test
    public void aMapTheServerGeneratedAnewIsUpdated() throws Exception {
        // The app keeps install times shifted by the time zone; the server's times are UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        GuideDownloadActivity activity = openGuideMaps();
        ListView list = activity.findViewById(R.id.MultipleMapFragment_ListView);
        downloadTheMap(activity, list);
        press(DialogInterface.BUTTON_POSITIVE);

        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains(activity.getString(R.string.multiple_map_entry_update_not_necessary_message)));
        press(DialogInterface.BUTTON_POSITIVE);

        Thread.sleep(1000);
        server.regenerateMap(4001);
        GuideDownloadActivity again = Robolectric.buildActivity(GuideDownloadActivity.class, activity.getIntent()).setup().get();
        ListView maps = again.findViewById(R.id.MultipleMapFragment_ListView);
        assertTrue(waitFor(() -> texts(maps).stream().anyMatch(t -> t.startsWith("Last update: "))));
        maps.performItemClick(maps.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedService(again);
        assertTrue(waitFor(() -> dialogTexts().contains("Map Vienna downloaded.")));
        File installed = new File(SKMaps.getInstance().getMapsDirectory(), "v1/20190101/package/4001.skm");
        String generated = new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8);
        assertTrue(generated.startsWith("GARSAVEX-MAP id=4001 ") && !generated.contains(" generated=1700000000\n"));
    }

    private static void chooseStorage(SettingsActivity settings, int place) {
        settings.findViewById(R.id.settings_storage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(place, null, choices), place, place);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Internal storage chosen in the settings, which show it already: the downloaded map, in
     * external storage by default, moves there.
     */
    @Test
    public void downloadedMapMovesWithTheStorageChosenInSettings() throws Exception {
        GuideDownloadActivity activity = openGuideMaps();
        ListView list = activity.findViewById(R.id.MultipleMapFragment_ListView);
        downloadTheMap(activity, list);
        File downloaded = new File(SKMaps.getInstance().getMapsDirectory(), "v1/20190101/package/4001.skm");
        assertTrue(downloaded.isFile());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                Screens.openDrawerItem(launch().get(), NavigationItem.SETTINGS)).setup().get();
        chooseStorage(settings, 0);
        File internal = StorageManager.getInstance().getInternalFilesDir();
        assertTrue(new File(internal, "SKMaps/MapResources/Maps/v1/20190101/package/4001.skm").isFile());
        assertFalse(downloaded.exists());
        assertEquals("4001", SKPackageManager.getInstance().getInstalledPackages()[0].getName());

        GuideDownloadActivity again = Robolectric.buildActivity(GuideDownloadActivity.class, activity.getIntent()).setup().get();
        ListView maps = again.findViewById(R.id.MultipleMapFragment_ListView);
        assertTrue(waitFor(() -> texts(maps).stream().anyMatch(t -> t.startsWith("Last update: "))));
    }

    @Test
    public void failedMapDownloadTellsTheUserAndLeavesTheMapNotDownloaded() throws Exception {
        GuideDownloadActivity activity = openGuideMaps();
        ListView list = activity.findViewById(R.id.MultipleMapFragment_ListView);
        int installed = SKPackageManager.getInstance().getInstalledPackages().length;

        server.stop();
        try {
            list.performItemClick(list.getChildAt(1), 1, 0);
            runStartedService(activity);
            assertTrue(waitFor(() -> activity.getString(R.string.common_general_error).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            server = ApiServer.start(SERVER_PORT);
        }
        assertTrue(texts(list).contains("2 KB"));
        assertEquals(installed, SKPackageManager.getInstance().getInstalledPackages().length);
    }
}
