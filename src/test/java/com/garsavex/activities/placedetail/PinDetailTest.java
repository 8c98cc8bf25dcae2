package com.garsavex.activities.placedetail;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.placedetail.pin.PinDetailFragmentB;
import com.garsavex.activities.tripplanner.TripActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A pin the user saved on the map of a guide opened by its free preview, opened from the user's pins. */
@RunWith(RobolectricTestRunner.class)
public class PinDetailTest extends PlaceScreens {

    /** Opens the pins list as the trip planner does and there the pin. */
    private static PlaceDetailActivityB openPin(GuideStartActivity start, Guide guide, PlaceList pins, String name) throws Exception {
        TripActivity list = Robolectric.buildActivity(TripActivity.class,
                TripActivity.newIntent(pins, "My Pins", guide, start)).setup().get();
        View cards = list.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> withVisibleText(cards, name) != null));
        tap(withVisibleText(cards, name));
        PlaceDetailActivityB detail = Robolectric.buildActivity(PlaceDetailActivityB.class,
                nextStarted(list, PlaceDetailActivityB.class)).setup().get();
        assertTrue(waitFor(() -> name.equals(String.valueOf(detail.getTitle()))));
        return detail;
    }

    private static PinDetailFragmentB pinPage(PlaceDetailActivityB detail) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (PinDetailFragmentB) page;
    }

    private static RecyclerView pinRows(PinDetailFragmentB page) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** Taps the row showing the text, types into the sheet and saves; waits until the page shows it. */
    private static void edit(PlaceDetailActivityB detail, String shown, String typed) throws Exception {
        PinDetailFragmentB page = pinPage(detail);
        tap(withVisibleText(pinRows(page), shown));
        View sheet = detail.findViewById(R.id.bottom_sheet_container);
        assertTrue(waitFor(() -> sheet.findViewById(R.id.action_save) != null));
        ((EditText) sheet.findViewById(R.id.text)).setText(typed);
        sheet.findViewById(R.id.action_save).performClick();
        assertTrue(waitFor(() -> texts(pinRows(page)).contains(typed)));
    }

    @Test
    public void pinsTitleNoteAddressAndIconAreSavedAndShownAgainUnderItsMapSnapshot() throws Exception {
        GuideStartActivity start = openGuideByFreePreview(1001);
        Guide guide = (Guide) start.getIntent().getSerializableExtra(SscFragment.KEY_GUIDE);
        // The pin as the map saves a tapped point.
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.DEFAULT, "Dropped pin",
                48.2035, 16.3695, "", null, guide, UserAccountManager.getInstance().getSignedInUserId(), context, false);

        PlaceDetailActivityB detail = openPin(start, guide, pin.getPlaceList(), "Dropped pin");
        ImageView snapshot = detail.findViewById(R.id.header_container).findViewById(R.id.map_snapshot);
        assertTrue(waitFor(() -> snapshot.getDrawable() != null));

        edit(detail, "Dropped pin", "Hotel Sacher");
        edit(detail, "Add note", "Room 214, breakfast from seven");
        edit(detail, "Add address", "Philharmoniker Str. 4, Vienna");
        ViewGroup icons = pinRows(pinPage(detail)).findViewById(R.id.icons);
        icons.getChildAt(PlaceItemPinType.HEART.ordinal()).performClick();
        assertTrue(waitFor(() -> icons.getChildAt(PlaceItemPinType.HEART.ordinal()).isSelected()));
        detail.finish();

        PlaceDetailActivityB again = openPin(start, guide, pin.getPlaceList(), "Hotel Sacher");
        assertTrue(texts(pinRows(pinPage(again))).containsAll(Arrays.asList(
                "Hotel Sacher", "Room 214, breakfast from seven", "Philharmoniker Str. 4, Vienna")));
        assertEquals(Integer.valueOf(PlaceItemPinType.HEART.getId()), DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListItemDao().queryForId(pin.getPlaceListItem().getPlaceListItemId())
                .getIntData(PlaceListItemDataType.PIN_TYPE_ID));
    }
}
