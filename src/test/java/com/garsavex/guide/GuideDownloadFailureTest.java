package com.garsavex.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Language;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A free preview download that fails ends in the app's own message and leaves no guide database,
 * whole or partial, and the guide not downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadFailureTest extends AppTest {

    /** Taps the guide's card on the hub and its free preview, and waits for the download's error message. */
    private void freePreviewFailsWith(String name, int message) throws Exception {
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(waitFor(() -> AppTest.withVisibleText(hub, name) != null));
        Screens.tap(AppTest.withVisibleText(hub, name));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(main, PurchaseActivity.class)).setup().get();
        confirmOnPurchaseScreen(purchase, R.id.free_preview);

        String failed = purchase.getString(message);
        assertTrue(waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(failed);
        }));
        assertEquals(null, shadowOf(purchase).getNextStartedActivity());
    }

    private void assertNoGuideDatabase(int guideId) {
        File database = context.getDatabasePath(DatabaseType.GUIDES.getDatabaseName(guideId));
        assertFalse(database.exists());
        assertFalse(Files.exists(Paths.get(database.getPath() + ".tmp"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isDownloaded(guideId, Language.en));
    }

    @Test
    public void serverErrorEndsInTheDownloadFailedMessage() throws Exception {
        // The server runs on a copy of its data without the guide database script, so it answers the download with an error.
        server.stop();
        File data = Files.createTempDirectory("apiserver-data").toFile();
        for (String name : new String[]{"content.xml", "facilities.sql"}) {
            Files.copy(new File("stubs/api-server/data", name).toPath(), new File(data, name).toPath());
        }
        server = ApiServer.start(SERVER_PORT, data);
        try {
            freePreviewFailsWith("Lisbon", R.string.service_download_guide_failed);
            assertNoGuideDatabase(1002);
        } finally {
            server.stop();
            server = ApiServer.start(SERVER_PORT);
        }
    }

    @Test
    public void fullStorageEndsInTheNoSpaceMessage() throws Exception {
        // The file the guide database is first written to lies on a full device.
        File temporary = context.getDatabasePath(DatabaseType.GUIDES.getDatabaseName(1003) + ".tmp");
        assertTrue(temporary.getParentFile().isDirectory() || temporary.getParentFile().mkdirs());
        Files.createSymbolicLink(temporary.toPath(), Paths.get("/dev/full"));
        freePreviewFailsWith("Rome", R.string.service_download_no_space_left);
        assertNoGuideDatabase(1003);
    }
}
