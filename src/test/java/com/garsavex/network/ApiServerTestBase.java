package com.garsavex.network;

import android.os.Looper;

import com.garsavex.AppTest;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixture of the network tests: the app's own requests against the replacement API server (AppTest).
 */
public abstract class ApiServerTestBase extends AppTest {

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
