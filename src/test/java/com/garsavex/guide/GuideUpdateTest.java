package com.garsavex.guide;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server publishes a newer version of a downloaded guide; opening the guide offers
 * GuideUpdateHelper's update, which downloads it and shows the new content.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideUpdateTest extends AppTest {

    @Test
    public void openingAnOutdatedGuideOffersTheUpdateWhichShowsTheNewVersion() throws Exception {
        GuideStartActivity updated = Screens.updatedGuide(this, 1002, "Lisbon");
        assertTrue(DBHelperFactory.getHelper(1002, DatabaseType.GUIDES).getLocationPathDao().hasRecords(1002));
        View screen = updated.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withVisibleText(screen, "Attractions") != null));
        Screens.tap(AppTest.withVisibleText(screen, "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class,
                nextStarted(updated, ChapterActivity.class)).setup().get();
        assertTrue(waitFor(() -> texts(chapter.getWindow().getDecorView()).contains("Jerónimos Monastery")));
    }

    @Test
    public void anUpdateAcceptedAgainWhileItRunsStartsWithoutACrash() throws Exception {
        GuideStartActivity start = Screens.previewedGuide(this, 1002);
        Guide guide = ((SscFragment) start.getSupportFragmentManager()
                .findFragmentById(R.id.GuideStartActivity_FragmentContainer)).getGuide();
        // No prompt: each call starts the download, as a second tap on the screen's prompt does.
        GuideUpdateHelper update = new GuideUpdateHelper(guide, start, null, null, null, null, null, null, false, true);
        assertTrue(update.tryUpdate());
        assertTrue(update.tryUpdate());
    }
}
