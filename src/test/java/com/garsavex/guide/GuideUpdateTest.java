package com.garsavex.guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server publishes a newer version of a downloaded guide; opening the guide offers
 * GuideUpdateHelper's update, which downloads it and shows the new content.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideUpdateTest extends AppTest {

    @Test
    public void openingAnOutdatedGuideOffersTheUpdateWhichShowsTheNewVersion() throws Exception {
        openGuideByFreePreview(1002);
        server.publishGuideVersion(1002);
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        assertTrue(waitFor(() -> AppTest.withVisibleText(hub, "Lisbon") != null));
        GuideScreens.tap(AppTest.withVisibleText(hub, "Lisbon"));
        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(main, GuideStartActivity.class)).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(start.getString(R.string.outdated_guide_search_filter_warning)));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The update runs in the app's DownloadManagerService, hosted here with the intents the screen started.
        DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
        for (Intent task; (task = shadowOf(start).getNextStartedService()) != null; ) {
            if (task.getComponent().getClassName().equals(DownloadManagerService.class.getName())) {
                service.onStartCommand(task, 0, 1);
            }
        }
        assertTrue(waitFor(() -> shadowOf(start).peekNextStartedActivity() != null));
        GuideStartActivity updated = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(start, GuideStartActivity.class)).setup().get();
        assertTrue(DBHelperFactory.getHelper(1002, DatabaseType.GUIDES).getLocationPathDao().hasRecords(1002));
        View screen = updated.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withVisibleText(screen, "Attractions") != null));
        GuideScreens.tap(AppTest.withVisibleText(screen, "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class,
                nextStarted(updated, ChapterActivity.class)).setup().get();
        assertTrue(waitFor(() -> texts(chapter.getWindow().getDecorView()).contains("Jerónimos Monastery")));
    }
}
