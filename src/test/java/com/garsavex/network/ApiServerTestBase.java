package com.garsavex.network;

import android.content.Context;
import android.os.Looper;

import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixture of the network tests: the replacement API server on a free port of 127.0.0.1, and the
 * app (the manifest's AppState, started by Robolectric) pointed at it through its own setting.
 */
public abstract class ApiServerTestBase {

    protected static ApiServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        context = RuntimeEnvironment.getApplication();
        UserSharedPreferences.get().setApiRequestServerUrlOverride(server.getBaseUrl());
    }

    protected static <T extends Response> T execute(Request<T> request) {
        return NetworkManager.getInstance().execute(request);
    }

    /** Signs in (creating the account on first use) on the device the request reports. */
    protected SignInResponse signIn(String email, String password) {
        return execute(new SignInRequest(new GarsavexIdentityProvider(password), email, null, null,
                true, false, null, Language.en, context));
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    protected static void waitUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out after " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records the callbacks of an asynchronous request, and on which thread they came. */
    protected static final class Recorder<T extends Response> implements ConnectionListener<T> {
        final List<String> events = new ArrayList<String>();
        T response;
        Exception exception;
        boolean offMainThread;

        private void record(String event) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void onStart(Request<T> request) {
            record("start");
        }

        @Override
        public void onCancel(Request<T> request) {
            record("cancel");
        }

        @Override
        public void onFinish(Request<T> request, T response) {
            this.response = response;
            record("finish");
        }

        @Override
        public void onError(Request<T> request, Exception exception) {
            this.exception = exception;
            record("error");
        }

        boolean ended() {
            return events.contains("finish") || events.contains("cancel");
        }
    }
}
