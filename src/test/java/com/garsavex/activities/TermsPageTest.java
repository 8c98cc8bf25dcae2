package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The terms page as a new user opens it: the drawer's terms entry opens the terms screen, whose
 * web page loads the terms of the app's language from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsPageTest extends AppTest {

    @Test
    public void drawerTermsEntryShowsTheServerTermsPage() throws Exception {
        MainActivity main = launch().get();
        ListView drawer = main.findViewById(R.id.NavigationDrawer);
        String title = main.getString(NavigationItem.TERMS_AND_CONDITIONS.getTitleResId());
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount() && position < 0; i++) {
            if (texts(drawer.getAdapter().getView(i, null, drawer)).contains(title)) {
                position = i;
            }
        }
        drawer.performItemClick(null, position, position);

        Intent intent = nextStarted(main, TermsAndConditionsActivity.class);
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
        assertEquals(title, terms.getTitle().toString());
        WebView page = terms.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://localhost:" + SERVER_PORT + "/en/terms", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Terms and conditions</h1>"));
        }
    }
}
