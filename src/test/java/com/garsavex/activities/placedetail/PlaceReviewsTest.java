package com.garsavex.activities.placedetail;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.activities.placedetail.poi.PoiFeedbackActivity;
import com.garsavex.models.Language;
import com.garsavex.network.api.LikeLocationRequest;
import com.garsavex.network.api.NotLikeLocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The reviews of a place, writing one, liking it and reporting wrong information, against the server. */
@RunWith(RobolectricTestRunner.class)
public class PlaceReviewsTest extends PlaceScreens {
    private static final String PASSWORD = "secret-pass1";

    private void signInAsTheScreenDoes(String email) {
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        assertNotNull(UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider(PASSWORD), email, null, null,
                true, true, null, Language.en));
    }

    @Test
    public void placeShowsTheServersReviewsAndASignedInUserSendsOneAfterTheAppsChecks() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        PoiDetailFragmentB page = page(detail);
        assertTrue(texts(rows(page)).containsAll(Arrays.asList("Reviews",
                "Go early, the gardens are quiet before ten.", "The Grand Tour is worth the extra rooms.")));

        tap(withVisibleText(rows(page), "Write a review"));
        assertTrue(waitFor(() -> dialogTexts(detail).contains("Please sign in to write a review.")));

        signInAsTheScreenDoes("reviewer@example.com");
        tap(withVisibleText(rows(page), "Write a review"));
        View sheet = detail.findViewById(R.id.bottom_sheet_container);
        assertTrue(waitFor(() -> sheet.findViewById(R.id.action_send) != null));
        sheet.findViewById(R.id.action_send).performClick();
        assertTrue(waitFor(() -> dialogTexts(detail).contains("Please write your review first.")));

        ((EditText) sheet.findViewById(R.id.review)).setText("Worth a whole day.");
        sheet.findViewById(R.id.action_send).performClick();
        assertTrue(waitFor(() -> texts(rows(page)).contains("Worth a whole day.")));
        assertTrue(texts(rows(page)).stream().anyMatch(t -> t.startsWith("reviewer · ")));
        assertEquals("", ((EditText) sheet.findViewById(R.id.review)).getText().toString());
    }

    @Test
    public void wrongInformationOfThePlaceIsReportedToTheServer() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        tap(withVisibleText(rows(page(detail)), "Report wrong information"));
        PoiFeedbackActivity feedback = Robolectric.buildActivity(PoiFeedbackActivity.class,
                nextStarted(detail, PoiFeedbackActivity.class)).setup().get();
        EditText phone = feedback.findViewById(R.id.feedback_phone);
        assertTrue(waitFor(() -> "+43 1 81113 239".contentEquals(phone.getText())));

        feedback.findViewById(R.id.action_send).performClick();
        assertTrue(waitFor(() -> dialogTexts(feedback).contains("Please change something first.")));

        phone.setText("+43 1 81113 0");
        feedback.findViewById(R.id.action_send).performClick();
        assertTrue(waitFor(feedback::isFinishing));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInUserLikesAPlaceOrNot() {
        assertEquals(1001, execute(new LikeLocationRequest(context, Language.en, 2002)).getApiResponseCode());
        assertTrue(signIn("liker@example.com", PASSWORD).isApiStatusOK());
        assertTrue(execute(new LikeLocationRequest(context, Language.en, 2002)).isApiStatusOK());
        assertTrue(execute(new NotLikeLocationRequest(context, Language.en, 2003)).isApiStatusOK());
        assertEquals(1404, execute(new NotLikeLocationRequest(context, Language.en, 999)).getApiResponseCode());
    }
}
