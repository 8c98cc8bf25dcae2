package com.garsavex.guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The guides and special offers pages show the server's guides and packages, each card with its
 * state or price.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest extends AppTest {

    private static Fragment page(MainActivity activity, MainActivity.StartScreenPage which) {
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(which));
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (Fragment) page;
    }

    @Test
    public void guidesPageListsTheUsersGuideFirstAndOffersPageTheServerPackagesWithPrices() throws Exception {
        openGuideByFreePreview(1002);
        MainActivity main = launch().get();
        Fragment guides = page(main, MainActivity.StartScreenPage.GUIDES);
        String mini = main.getString(R.string.billing_choice_title, main.getString(R.string.guide_type_mini));
        String preview = main.getString(R.string.billing_choice_title, main.getString(R.string.guide_type_preview));
        List<String> expected = Arrays.asList(main.getString(R.string.guide_list_section_header_my_guide), "©", "Lisbon", preview,
                "All guides", "©", "Vienna", mini, "©", "Rome", mini);
        assertTrue(waitFor(() -> texts(guides.getView()).equals(expected)));

        Fragment offers = page(main, MainActivity.StartScreenPage.SPECIAL_OFFERS);
        assertTrue(waitFor(() -> texts(offers.getView()).containsAll(Arrays.asList("All guides", "€19.99", "3 guides", "€9.99"))));
    }
}
