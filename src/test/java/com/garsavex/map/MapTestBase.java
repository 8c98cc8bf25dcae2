package com.garsavex.map;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;

import org.robolectric.Robolectric;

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
        MapScreens.tap(AppTest.withVisibleText(hub, guide.getName()));
        return Robolectric.buildActivity(GuideStartActivity.class, nextStarted(main, GuideStartActivity.class)).setup().get();
    }
}
