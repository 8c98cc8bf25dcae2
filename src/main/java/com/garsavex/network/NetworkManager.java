package com.garsavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.TwLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests through the {@link HttpRequestHandler}: on the calling thread ({@link #execute})
 * or on a thread pool ({@link #executeAsync}), in which case the listener is called on the main
 * thread. Also watches the device's connectivity and tells the status listeners of changes.
 */
public class NetworkManager implements NetworkManagerInterface {

    private static final int THREAD_POOL_SIZE = 5;
    private static final NetworkManager INSTANCE = new NetworkManager();

    private final AtomicInteger mNextRequestId = new AtomicInteger();
    private final List<NetworkStatusListener> mStatusListeners = new CopyOnWriteArrayList<NetworkStatusListener>();
    private Context mContext;
    private Handler mMainHandler;
    private ExecutorService mExecutor;
    /** Replaced whenever the timeouts change, since the client reads them when it is built. */
    private volatile RequestHandler mRequestHandler;
    private volatile Status mStatus = Status.NOT_CONNECTED;
    private volatile int mTimeoutDivider = 1;
    private volatile int mSocketTimeoutOverride = 0;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the request handler and the thread pool and starts watching connectivity. A later
     * call with the same application does nothing; with another one (a new process state, as in
     * tests) it binds to that one.
     */
    public synchronized void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == mContext) {
            return;
        }
        mContext = applicationContext;
        mMainHandler = new Handler(Looper.getMainLooper());
        if (mExecutor == null) {
            mExecutor = createExecutor();
        }
        mRequestHandler = new HttpRequestHandler(mContext, this);
        mStatus = isActiveNetworkConnected() ? Status.CONNECTED : Status.NOT_CONNECTED;
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "NetworkManager-" + mCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------------------------------------

    @Override
    public <T extends Response> T execute(Request<T> request) {
        return mRequestHandler.execute(request, null, (int) Thread.currentThread().getId());
    }

    @Override
    public <T extends Response> int executeAsync(Request<T> request, ConnectionListener<T> listener) {
        int requestId = mNextRequestId.incrementAndGet();
        executeAsyncWithFuture(request, listener);
        return requestId;
    }

    /**
     * Cancelling the returned future cancels the request too: its listener then gets onCancel
     * instead of onFinish, if it was already running.
     */
    @Override
    public <T extends Response> Future<?> executeAsyncWithFuture(final Request<T> request, ConnectionListener<T> listener) {
        final ConnectionListener<T> mainThreadListener = listener != null ? new MainThreadListener<T>(listener) : null;
        final int listenerThreadId = (int) Looper.getMainLooper().getThread().getId();
        FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() {
                try {
                    return mRequestHandler.execute(request, mainThreadListener, listenerThreadId);
                } catch (RuntimeException e) {
                    TwLog.e(NetworkManager.class, "Request failed: " + request, e);
                    if (mainThreadListener != null) {
                        mainThreadListener.onError(request, e);
                    }
                    throw e;
                }
            }
        }) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                request.cancel();
                return super.cancel(mayInterruptIfRunning);
            }
        };
        mExecutor.execute(task);
        return task;
    }

    @Override
    public void cancel(Request<?> request) {
        request.cancel();
    }

    public void clearSession() {
        mRequestHandler.clearSession();
    }

    public String getUserAgentString() {
        return mRequestHandler.getUserAgentString();
    }

    //----------------------------------------------------------------------------------------------
    // Timeouts
    //----------------------------------------------------------------------------------------------

    /** Timeouts are divided by this, e.g. to fail fast during bulk downloads. Never 0. */
    public int getTimeoutDivider() {
        return mTimeoutDivider;
    }

    public synchronized void setTimeoutDivider(int timeoutDivider) {
        int divider = timeoutDivider > 0 ? timeoutDivider : 1;
        if (divider != mTimeoutDivider) {
            mTimeoutDivider = divider;
            rebuildRequestHandler();
        }
    }

    /** @return the socket timeout in seconds that replaces the default one, or 0 for none. */
    public int getSocketTimeoutOverride() {
        return mSocketTimeoutOverride;
    }

    public synchronized void setSocketTimeoutOverride(int seconds) {
        if (seconds != mSocketTimeoutOverride) {
            mSocketTimeoutOverride = seconds;
            rebuildRequestHandler();
        }
    }

    public void resetSocketTimeout() {
        setSocketTimeoutOverride(0);
    }

    private void rebuildRequestHandler() {
        // The cookie store is persistent, so the new handler keeps the session.
        if (mContext != null) {
            mRequestHandler = new HttpRequestHandler(mContext, this);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Connectivity
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isActiveNetworkConnected() {
        if (mContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public void addStatusListener(NetworkStatusListener listener) {
        if (!mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    public void removeStatusListener(NetworkStatusListener listener) {
        mStatusListeners.remove(listener);
    }

    private void updateStatus() {
        Status status = isActiveNetworkConnected() ? Status.CONNECTED : Status.NOT_CONNECTED;
        if (status == mStatus) {
            return;
        }
        mStatus = status;
        TwLog.i(getClass(), "Network status changed to " + status);
        AnalyticsManager.getInstance().logNetworkStatusChange(mContext, status);
        for (NetworkStatusListener listener : mStatusListeners) {
            listener.onStatusChanged(status);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Listener hand-off
    //----------------------------------------------------------------------------------------------

    /**
     * Hands each callback to the main thread, in the order they come. Before onFinish, the rest
     * of the body is read into memory, so that the listener can read it on the main thread and
     * the connection is freed at once.
     */
    private final class MainThreadListener<T extends Response> implements ConnectionListener<T> {
        private final ConnectionListener<T> mListener;

        MainThreadListener(ConnectionListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onStart(final Request<T> request) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStart(request);
                }
            });
        }

        @Override
        public void onCancel(final Request<T> request) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCancel(request);
                }
            });
        }

        @Override
        public void onFinish(final Request<T> request, final T response) {
            if (response != null) {
                response.bufferContent();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinish(request, response);
                }
            });
        }

        @Override
        public void onError(final Request<T> request, final Exception exception) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(request, exception);
                }
            });
        }

        private void post(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                mMainHandler.post(runnable);
            }
        }
    }
}
