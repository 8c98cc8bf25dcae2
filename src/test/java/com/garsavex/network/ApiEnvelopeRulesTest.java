package com.garsavex.network;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.api.CheckSessionRequest;
import com.garsavex.network.api.CheckSessionResponse;
import com.garsavex.network.api.DeactivateDeviceRequest;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;
import com.garsavex.network.api.GetTicketsRequest;
import com.garsavex.network.api.GetTicketsResponse;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.network.api.SignInResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the reply envelope and the transport that every job relies on. */
@RunWith(RobolectricTestRunner.class)
public class ApiEnvelopeRulesTest extends ApiServerTestBase {

    @Test
    public void failReplyFinishesOnTheMainThreadWithoutError() throws Exception {
        Recorder<GetTicketsResponse> listener = new Recorder<GetTicketsResponse>();
        NetworkManager.getInstance().executeAsyncWithFuture(new GetTicketsRequest("ORD-1001", "0000", context, Language.en, false), listener);
        waitUntil(listener::ended);

        assertEquals(Arrays.asList("start", "finish"), listener.events);
        assertFalse(listener.offMainThread);
        GetTicketsResponse response = listener.response;
        assertEquals(200, response.getHttpStatusCode());
        assertEquals("FAIL", response.getStatus());
        assertEquals(10003, response.getApiResponseCode());
        assertFalse(response.isApiStatusOK());
        assertFalse(response.getUserMessage().isEmpty());
    }

    @Test
    public void sessionIsInvalidWithoutTheCookie() {
        CheckSessionResponse anonymous = execute(new CheckSessionRequest(context, Language.en));
        assertFalse(anonymous.isApiStatusOK());
        assertEquals(1001, anonymous.getApiResponseCode());

        assertTrue(signIn("sam@example.org", "secret-123").isApiStatusOK());
        assertTrue(execute(new CheckSessionRequest(context, Language.en)).isApiStatusOK());

        NetworkManager.getInstance().clearSession();
        assertEquals(1001, execute(new CheckSessionRequest(context, Language.en)).getApiResponseCode());
    }

    @Test
    public void deviceLimitAsksToFreeADevice() {
        UserSharedPreferences prefs = UserSharedPreferences.get();
        // The developer setting's custom parameters replace the device's ua_hash.
        for (int device = 1; device <= 3; device++) {
            prefs.setCustomRequestParams("ua_hash=device-" + device);
            assertTrue(signIn("dora@example.org", "secret-123").isApiStatusOK());
        }
        prefs.setCustomRequestParams("ua_hash=device-4");
        SignInResponse limited = signIn("dora@example.org", "secret-123");
        assertFalse(limited.isApiStatusOK());
        assertEquals(1009, limited.getApiResponseCode());
        assertTrue(limited.getUserId() > 0);
        assertFalse(limited.getCode().isEmpty());
        assertEquals(3, limited.getActiveDeviceLimit());
        assertEquals(3, limited.getDevices().size());

        // Without a session: the reply's user id and code allow freeing one of the listed devices.
        assertTrue(execute(new DeactivateDeviceRequest(limited.getUserId(), limited.getCode(), limited.getDevices().get(0),
                context, Language.en)).isApiStatusOK());
        assertTrue(signIn("dora@example.org", "secret-123").isApiStatusOK());
    }

    @Test
    public void xmlRepliesAreGzippedAndBinaryOnesKeepTheirLength() throws Exception {
        ServerConfigResponse config = execute(new ServerConfigRequest(context, Language.en));
        assertEquals("gzip", config.getHttpResponse().getFirstHeader("Content-Encoding").getValue());
        assertTrue(config.isApiStatusOK());
        assertEquals(3, config.getGuideVersion());

        GetNearMeNowResponse facilities = execute(new GetNearMeNowRequest(context, Language.en, 1001));
        byte[] body = readAll(facilities.getStream());
        assertNull(facilities.getHttpResponse().getFirstHeader("Content-Encoding"));
        assertEquals(body.length, facilities.getContentLength());
        assertEquals("SQLite format 3", new String(body, 0, 15, "US-ASCII"));
    }

    @Test
    public void timeoutReportsErrorThenFinishAndACancelledRequestOnlyCancel() throws Exception {
        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            UserSharedPreferences.get().setApiRequestServerUrlOverride("http://127.0.0.1:" + silent.getLocalPort() + "/api");
            NetworkManager networkManager = NetworkManager.getInstance();
            networkManager.setSocketTimeoutOverride(1);
            try {
                Recorder<CheckSessionResponse> timedOut = new Recorder<CheckSessionResponse>();
                Recorder<CheckSessionResponse> cancelled = new Recorder<CheckSessionResponse>();
                networkManager.executeAsyncWithFuture(new CheckSessionRequest(context, Language.en), timedOut);
                Future<?> future = networkManager.executeAsyncWithFuture(new CheckSessionRequest(context, Language.en), cancelled);
                waitUntil(() -> !cancelled.events.isEmpty());
                future.cancel(true);
                // The default socket timeout is 30 s: the override ends these at once.
                waitUntil(() -> timedOut.ended() && cancelled.ended());

                assertEquals(Arrays.asList("start", "error", "finish"), timedOut.events);
                assertTrue(timedOut.exception instanceof SocketTimeoutException);
                assertFalse(timedOut.response.isApiStatusOK());
                assertEquals(Arrays.asList("start", "cancel"), cancelled.events);
            } finally {
                networkManager.resetSocketTimeout();
            }
        }
    }
}
