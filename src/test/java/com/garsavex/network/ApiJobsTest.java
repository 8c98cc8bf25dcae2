package com.garsavex.network;

import com.garsavex.AppState;
import com.garsavex.activities.tickets.Ticket;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetTicketsRequest;
import com.garsavex.network.api.GetTicketsResponse;
import com.garsavex.network.api.GetUserDataRequest;
import com.garsavex.network.api.GetUserDataResponse;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.network.api.SignOutRequest;
import com.garsavex.network.api.SyncTripsRequest;
import com.garsavex.network.api.SyncTripsResponse;
import com.garsavex.services.download.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test per endpoint group the app's jobs use, through the real request classes. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest extends ApiServerTestBase {

    @Test
    public void serverConfigRefreshReachesTheApp() throws Exception {
        ServerConfig.refresh();
        waitUntil(() -> AppState.getInstance().getServerConfig().isStatusOK());

        ServerConfig config = AppState.getInstance().getServerConfig();
        assertEquals(3, config.getGuideVersion());
        assertEquals(Arrays.asList("20190101", "20200101"), config.getSkobblerAvailableVersions());
        assertEquals(3, UserSharedPreferences.get().getGuideVersion());
    }

    @Test
    public void guidesAreListedDescribedAndDownloaded() throws Exception {
        GetListedGuidesResponse listed = execute(new GetListedGuidesRequest(context, Language.de));
        assertTrue(listed.isApiStatusOK());
        TransientGuide vienna = null;
        for (TransientGuide guide : listed.getGuides()) {
            vienna = guide.getGuideId() == 1001 ? guide : vienna;
        }
        assertEquals(3, listed.getGuides().size());
        assertEquals("Wien", vienna.getName());

        GuideInfoResponse info = execute(new GuideInfoRequest(context, 1001, Language.de));
        assertTrue(info.isApiStatusOK());
        assertEquals(50001, info.getCoverMediaId());
        assertEquals("Stephansdom", info.getTopLocations().get(0).getTitle());
        assertEquals("Europe/Vienna", UserSharedPreferences.get().getGuideTimeZoneId(1001));

        GuideDownloadResponse download = execute(new GuideDownloadRequest(context, vienna, Mode.download, null));
        assertEquals(200, download.getHttpStatusCode());
        assertEquals("SQLite format 3", new String(readAll(download.getStream()), 0, 15, "US-ASCII"));
    }

    @Test
    public void accountSignsInReadsUserDataAndSignsOut() {
        SignInResponse signIn = signIn("ann@example.org", "secret-123");
        assertTrue(signIn.isApiStatusOK());
        assertTrue(signIn.getUserId() > 0);
        assertEquals(1, signIn.getDevices().size());
        assertTrue(signIn.getDevices().get(0).isCurrent());

        // The session cookie of the sign-in carries the next call.
        GetUserDataResponse data = execute(new GetUserDataRequest(context, Language.en));
        assertTrue(data.isApiStatusOK());
        assertEquals("ann@example.org", data.getUserData().getEmail());

        assertTrue(execute(new SignOutRequest(context)).isApiStatusOK());
        assertEquals(1001, execute(new GetUserDataRequest(context, Language.en)).getApiResponseCode());

        SignInResponse wrongPassword = signIn("ann@example.org", "not-the-password");
        assertFalse(wrongPassword.isApiStatusOK());
        assertEquals(1003, wrongPassword.getApiResponseCode());
    }

    @Test
    public void tripsSyncMergesByModificationTime() {
        long userId = signIn("trips@example.org", "secret-123").getUserId();
        long then = System.currentTimeMillis() / 1000 - 60;

        PlaceList list = new PlaceList();
        list.setPlaceListId(UUID.randomUUID());
        list.setName("Vienna in a day");
        list.setColor(0xffff0000);
        list.setGuideId(1001);
        list.setLanguage(Language.en);
        list.setTypeId(1);
        list.setUserId(userId);
        list.setCreatedDate(new Date(then * 1000));
        list.setModifiedDate(new Date(then * 1000));
        PlaceListItem item = new PlaceListItem();
        item.setPlaceListItemId(UUID.randomUUID());
        item.setTypeId(2);
        item.setModifiedDate(new Date(then * 1000));
        PlaceListItemData place = new PlaceListItemData();
        place.setPlaceListItemDataId(UUID.randomUUID());
        place.setPlaceListItem(item);
        place.setTypeId(2);
        place.setValue("2001");
        place.setModifiedDate(new Date(then * 1000));
        PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem();
        mapping.setPlaceListToPlaceListItemId(UUID.randomUUID());
        mapping.setPlaceList(list);
        mapping.setPlaceListItem(item);
        mapping.setModifiedDate(new Date(then * 1000));

        SyncTripsResponse first = sync(Collections.singletonList(list), Collections.singletonList(item),
                Collections.singletonList(mapping), Collections.singletonList(place), 0);
        assertTrue(first.isApiStatusOK());
        assertTrue(first.getLastSyncedSeconds() > then);
        assertEquals("Vienna in a day", first.getPlaceLists().get(0).getName());
        assertEquals(0xffff0000, first.getPlaceLists().get(0).getColor());
        assertEquals("2001", first.getItemDataList().get(0).getValue());
        // The reply's rows are linked by id: the mapping points at the list read from the reply.
        assertTrue(first.getMappings().get(0).getPlaceList() == first.getPlaceLists().get(0));

        // An edit older than the server's copy loses: the server sends its own row back.
        list.setName("Older edit");
        list.setModifiedDate(new Date((then - 600) * 1000));
        SyncTripsResponse second = sync(Collections.singletonList(list), Collections.<PlaceListItem>emptyList(),
                Collections.<PlaceListToPlaceListItem>emptyList(), Collections.<PlaceListItemData>emptyList(), first.getLastSyncedSeconds());
        assertTrue(second.isApiStatusOK());
        assertEquals("Vienna in a day", second.getPlaceLists().get(0).getName());

        // A mapping to an item that neither side knows makes the app resync everything.
        PlaceListItem unknown = new PlaceListItem();
        unknown.setPlaceListItemId(UUID.randomUUID());
        mapping.setPlaceListItem(unknown);
        SyncTripsResponse inconsistent = sync(Collections.<PlaceList>emptyList(), Collections.<PlaceListItem>emptyList(),
                Collections.singletonList(mapping), Collections.<PlaceListItemData>emptyList(), second.getLastSyncedSeconds());
        assertEquals(1018, inconsistent.getApiResponseCode());
    }

    /** As TripPlannerDataHelper sends it: with a longer socket timeout for this request only. */
    private SyncTripsResponse sync(List<PlaceList> lists, List<PlaceListItem> items, List<PlaceListToPlaceListItem> mappings,
                                   List<PlaceListItemData> itemData, long lastSynced) {
        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.setSocketTimeoutOverride(60);
        try {
            return networkManager.execute(new SyncTripsRequest(lists, new ArrayList<PlaceListData>(),
                    items, mappings, itemData, lastSynced, false, context, Language.en));
        } finally {
            networkManager.resetSocketTimeout();
        }
    }

    @Test
    public void reviewOfASignedInUserIsHeldForItsPlaceAndJoinsTheGuideDatabase() throws Exception {
        assertEquals(1001, execute(new AddReviewRequest(context, Language.en, 2002, "Lovely")).getApiResponseCode());
        assertTrue(signIn("reviewer@example.org", "secret-123").isApiStatusOK());
        AddReviewResponse review = execute(new AddReviewRequest(context, Language.en, 2002, "Lovely gardens & cafés"));
        assertTrue(review.isApiStatusOK());
        assertTrue(review.getReviewId() > 0);
        assertEquals(1404, execute(new AddReviewRequest(context, Language.en, 999, "Nowhere")).getApiResponseCode());

        TransientGuide vienna = null;
        for (TransientGuide guide : execute(new GetListedGuidesRequest(context, Language.en)).getGuides()) {
            vienna = guide.getGuideId() == 1001 ? guide : vienna;
        }
        File db = File.createTempFile("guide", ".db");
        Files.write(db.toPath(), readAll(execute(new GuideDownloadRequest(context, vienna, Mode.download, null)).getStream()));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             PreparedStatement query = connection.prepareStatement("SELECT locationId, authorName FROM Review WHERE reviewId = ?")) {
            query.setInt(1, review.getReviewId());
            ResultSet row = query.executeQuery();
            assertTrue(row.next());
            assertEquals(2002, row.getInt(1));
            assertEquals("reviewer", row.getString(2));
        } finally {
            db.delete();
        }
    }

    @Test
    public void couponChecksAnswerWithTheirCodes() {
        // No sale can be verified here, so no coupon exists: the checks answer with their codes.
        CouponResponse hasValid = execute(new CouponRequest(context, Language.en, CouponRequest.CouponRequestType.HAS_VALID,
                1001, "guide_1001", null));
        assertFalse(hasValid.isApiStatusOK());
        assertEquals(1022, hasValid.getApiResponseCode());

        CouponResponse redeem = execute(new CouponRequest(context, Language.en, CouponRequest.CouponRequestType.REDEEM,
                1001, "guide_1001", "NOSUCHCODE"));
        assertEquals(1023, redeem.getApiResponseCode());

        assertTrue(execute(new CouponRequest(context, Language.en, 5, 2)).isApiStatusOK());
    }

    @Test
    public void ticketsOfAnOrderAreFetched() {
        GetTicketsResponse response = execute(new GetTicketsRequest("ORD-1001", "4711", context, Language.en, false));
        assertTrue(response.isApiStatusOK());
        assertFalse(response.getTickets().isEmpty());
        Ticket ticket = response.getTickets().get(0);
        assertEquals("ORD-1001", ticket.getOrderNumber());
        assertFalse(ticket.getCode().isEmpty());
        assertTrue(ticket.getExpiryDate() > 0);
        byte[] png = Base64.getDecoder().decode(ticket.getCodeImagePath());
        assertEquals("PNG", new String(png, 1, 3));

        assertEquals(10004, execute(new GetTicketsRequest("ORD-1001", "4711", context, Language.en, true)).getApiResponseCode());
        assertEquals(1027, execute(new GetTicketsRequest("ORD-9999", "4711", context, Language.en, false)).getApiResponseCode());
    }
}
