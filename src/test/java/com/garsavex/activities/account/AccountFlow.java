package com.garsavex.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.helpers.coroutines.CoroutinesKt;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.PersistentCookieStore;

import org.apache.http.cookie.Cookie;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import kotlinx.coroutines.experimental.ExecutorCoroutineDispatcher;

/**
 * Steps the account tests share: a new app process, another device of the user, the dialogs the
 * screens show.
 */
final class AccountFlow {
    private static final String API = "http://localhost:" + AppTest.SERVER_PORT + "/api";

    private AccountFlow() {
    }

    /**
     * What a new process of the app holds: the account manager and the network manager start empty
     * and load what AppState's start gives them (the stored user, key and session cookie).
     */
    static void newProcess(Context context) throws Exception {
        endProcess();
        NetworkManager.getInstance().initialize(context);
        UserAccountManager.getInstance().initialize(context);
    }

    /** The process ends: the next AppState starts the managers afresh. */
    static void endProcess() throws Exception {
        set(UserAccountManager.getInstance(), "mApplicationContext", null);
        set(UserAccountManager.getInstance(), "mSignedInUser", null);
        set(NetworkManager.getInstance(), "mContext", null);
    }

    /**
     * Waits until the app's work in the background (its three thread pools and what the main
     * looper hands them) has ended, as it has before a user takes the next step; a request still
     * in flight would meet the next step's server state.
     */
    static void settle() throws Exception {
        Field network = NetworkManager.class.getDeclaredField("mExecutor");
        network.setAccessible(true);
        List<ThreadPoolExecutor> pools = Arrays.asList((ThreadPoolExecutor) network.get(NetworkManager.getInstance()),
                (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                (ThreadPoolExecutor) ((ExecutorCoroutineDispatcher) CoroutinesKt.getIoContext()).getExecutor());
        long end = System.currentTimeMillis() + AppTest.WAIT_MILLIS;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = true;
            for (ThreadPoolExecutor pool : pools) {
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            quiet = idle ? quiet + 1 : 0;
            assertTrue("The app's background work did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The user signs in on another device (another ua_hash), making the account on first use; returns that device's session cookie. */
    static String signInElsewhere(String email, String password, String device) throws Exception {
        HttpURLConnection connection = post("/user_mgmt/sign_in", "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + password + "&provider=garsavex&no_create=0&interactive=1&ua_hash=" + device
                + "&device_model=" + device, null);
        String answer = answer(connection);
        assertTrue(answer, answer.contains("status=\"OK\""));
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** A call of the other device with its session cookie; returns the server's answer. */
    static String callElsewhere(String cookie, String method, String form) throws Exception {
        return answer(post(method, form, cookie));
    }

    /** The server ends the session this app holds (as when it expires there). */
    static void endServerSession(Context context) throws Exception {
        for (Cookie cookie : new PersistentCookieStore(context).getCookies()) {
            answer(post("/user_mgmt/sign_out", "", cookie.getName() + "=" + cookie.getValue()));
        }
    }

    private static HttpURLConnection post(String method, String form, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + method).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return connection;
    }

    private static String answer(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** The view of the dialog shown last. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** Taps a button of the dialog shown last. */
    static void tapDialog(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    /** Taps the account header of the start screen's drawer; returns the screen it starts. */
    static Intent tapDrawerAccount(Activity main, Class<? extends Activity> expected) {
        ListView drawer = main.findViewById(R.id.NavigationDrawer);
        View header = drawer.findViewById(R.id.NavigationDrawerAccountHeader);
        header.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The page the start screen shows (the hub after the launch). */
    static Fragment page(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.MainActivity_ViewPager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (Fragment) page;
    }

    /** Types into the account form's fields and taps its button. */
    static void submitForm(Activity form, String first, String second) {
        ((EditText) form.findViewById(R.id.account_form_first_field)).setText(first);
        if (second != null) {
            ((EditText) form.findViewById(R.id.account_form_second_field)).setText(second);
        }
        form.findViewById(R.id.account_form_button).performClick();
    }

    /** The hub's row of the device with this model, brought into view; null when the hub lists none. */
    static View deviceRow(RecyclerView list, String model) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_device_model);
            if (name != null && name.getText().toString().startsWith(model)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
