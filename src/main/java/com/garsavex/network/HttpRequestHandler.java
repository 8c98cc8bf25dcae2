/*
 * Sends API requests over one shared Apache HttpClient. Cookies persist across app runs through a
 * PersistentCookieStore attached to a single HttpContext. The constructor configures the client
 * once: user agent, timeouts scaled by the NetworkManager, redirect handling and a thread-safe
 * connection pool. execute takes each request through its lifecycle, notifying the listener on
 * start, on cancellation before or after the network call, on error and on finish. It turns any
 * failure into the response object rather than throwing. clearSession empties the cookie store,
 * and every later request sees this because all requests share one context.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.TwLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestHandler implements RequestHandler {
    private static final int SOCKET_BUFFER_SIZE = 8192;
    private static final int MAXIMUM_REDIRECTS = 15;
    private static final String USER_AGENT_POSTFIX = " Android";
    private final CookieStore mCookieStore;
    private final HttpContext mHttpContext;
    private volatile HttpClient mHttpClient;
    
    public HttpRequestHandler(Context context, NetworkManager manager) {
        // Keeps the application context, so the cookie store and client do not hold on to a
        // shorter-lived context passed in.
        context = context.getApplicationContext();
        
        // construct COOKIE store and attach it to an http context
        mCookieStore = new PersistentCookieStore(context);
        mHttpContext = new BasicHttpContext();
        // Every execute call passes this context, so cookies set by one response are sent with
        // later requests.
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        
        setHttpClient(newHttpClient(manager, context));
    }
    
    private synchronized void setHttpClient(HttpClient client) {
        this.mHttpClient = client;
    }
    
    /**
     * Creates a new HTTP client including default configuration
     * @return the newly created client.
     */
    private HttpClient newHttpClient(NetworkManager networkManager, Context context) { 
        HttpParams realParams = new BasicHttpParams();

        // set user agent 
        // it contains the version code and version name as well
        String version = "NA";
        String versionName = "NA";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TwLog.e(getClass(), "could not determine app version", e);
        }
        
        // set interesting UA parameters
        String userAgentString = version + '/' + versionName + USER_AGENT_POSTFIX + context.getString(R.string.user_agent_extra) + (DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled() ? "-devopts" : "");
        
        if( BillingFactory.getBillingMethod(context) != null )
        	userAgentString = userAgentString + " " + BillingFactory.getBillingMethod(context).toString();
        
        userAgentString = userAgentString + " com.garsavex.miniapp_212912_free";
        
        // With versionCode 42 and versionName 3.1, the agent starts "42/3.1 Android". It continues
        // with the extra string resource, "-devopts" when developer options are on, the billing
        // method if one exists, and the fixed package suffix. If the package lookup fails, both
        // version parts stay "NA".
        HttpProtocolParams.setUserAgent(realParams, userAgentString);
        
        // following property will reduce latency
        HttpConnectionParams.setStaleCheckingEnabled(realParams, false);
        
        // Resource values are in seconds and are divided by the manager's divider with integer
        // division before the millisecond conversion below, so 25 with a divider of 2 gives 12
        // seconds, or 12000 ms; a divider of 0 throws ArithmeticException.
        int connTimeout = context.getResources().getInteger(R.integer.network_connection_timeout) / networkManager.getTimeoutDivider();
        // A positive override replaces the socket timeout resource, but the divider is still
        // applied to it on the next step.
        int socketTimeout = networkManager.getSocketTimeoutOverride() > 0 ? networkManager.getSocketTimeoutOverride() : context.getResources().getInteger(R.integer.network_socket_timeout);
        
        socketTimeout /= networkManager.getTimeoutDivider();
        
        // set timeouts and socket buffer size (8k)
        HttpConnectionParams.setConnectionTimeout(realParams, connTimeout * 1000);
        HttpConnectionParams.setSoTimeout(realParams, socketTimeout * 1000);
        HttpConnectionParams.setSocketBufferSize(realParams, SOCKET_BUFFER_SIZE);
        
        // follow redirects automatically, including circular ones
        HttpClientParams.setRedirecting(realParams, true);
        
        // Up to 15 redirects are followed, and a redirect back to a URL already visited does not
        // end the request.
        realParams.setIntParameter(ClientPNames.MAX_REDIRECTS, MAXIMUM_REDIRECTS);
        realParams.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        
        // connection pool limits, then register standard protocols.
        int timeout = 3000;
        
        // Milliseconds to wait for a free pooled connection before the request fails.
        ConnManagerParams.setTimeout(realParams, timeout);
        ConnManagerParams.setMaxConnectionsPerRoute(realParams, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 50;
            }
        });
        ConnManagerParams.setMaxTotalConnections(realParams, 200);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        // The thread-safe manager lets several threads run execute at once on this one client,
        // within 50 connections per route and 200 in total.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(realParams, schemeRegistry);
        return new DefaultHttpClient(manager, realParams);
    }
    
    @Override
    public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int listenerThreadId) {
        // increase retry count
        request.setRetryCount(request.getRetryCount() + 1);
        
        if(null != listener) {
            listener.onStart(request);
        }
        
        if(request.isCancelled()) {
            if(null != listener) {
                listener.onCancel(request);
            }
            
            return null;
        }
        
        // start performing the request
        HttpResponse response = null;
        Exception responseException = null;
        String requestUrl = null;

        try {
            HttpUriRequest method = request.buildMethod();
            requestUrl = method.getURI().toString();
            
            TwLog.d(getClass(), "Sending request to: " + requestUrl);
            
            // execute request
            response = mHttpClient.execute(method, mHttpContext);
        } catch(Exception ex) {
            TwLog.e(getClass(), "Request failed: " + requestUrl, ex);
            // Any failure, including one from buildMethod, is kept and handed to buildResponse
            // with a null HttpResponse instead of being thrown.
            responseException = ex;
        }
        
        // Checked again after the network call, so a request cancelled while in flight returns
        // null without building or parsing a response.
        if(request.isCancelled()) {
            if(null != listener) {
                listener.onCancel(request);
            }
            
            return null;
        } 
        
        T requestResponse = request.buildResponse(response, responseException);
        
        // Parsing runs before the listener callbacks, which then read the exception from the
        // finished response.
        requestResponse.parse();
        
        if(null != listener) {
            if(null != requestResponse.getException()) {
                listener.onError(request, requestResponse.getException());
            }
            
            // onFinish is called whether or not onError fired, so listeners get it for every
            // request that was not cancelled.
            listener.onFinish(request, requestResponse);
        }
        
        TwLog.i(getClass(), "Received response from " + requestUrl + ":\n" + requestResponse);
        
        return requestResponse;
    }
    
    @Override
    public void clearSession() {
        mCookieStore.clear();
    }
    
    @Override
    public String getUserAgentString() {
        // Read back from the client's parameters, so it returns the string built in newHttpClient.
        return HttpProtocolParams.getUserAgent(mHttpClient.getParams());
    }
}
