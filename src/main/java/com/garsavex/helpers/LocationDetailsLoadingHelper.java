/*
 * Loads the details of one location through NetworkManager and hands them to a listener, keeping
 * one request current per helper. startFetch cancels a running request and marks the new one with
 * a fresh token object. It delivers a response only if that token is still the active one and a
 * listener is set. cancelLoading drops the future and the listener, so a response already in
 * flight is discarded.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;

import java.util.Set;
import java.util.concurrent.Future;

public class LocationDetailsLoadingHelper {

//Constants========================================================================================

    public static final String PLACEHOLDER_URL_TOUR_SOURCE = "TWTOURSOURCE";

//Fields===========================================================================================

    private Context mContext;
    private NetworkManager mNetworkManager;
    private int mLocationId;
    private String mTag;
    private final String chapterCommonName;
    private Set<LocationDetailsRequest.Flag> mFlags;

    private Future<?> mRequestFuture;
    private OnLocationDetailsLoadedListener mListener;
    private Object mActiveFetch;

//Constructors=====================================================================================

    public LocationDetailsLoadingHelper(final Context context, NetworkManager networkManager, final int locationId, final String tag, final String chapterCommonName, final Set<LocationDetailsRequest.Flag> flags) {
        mContext = context;
        mNetworkManager = networkManager;
        mLocationId = locationId;
        mTag = tag;
        this.chapterCommonName = chapterCommonName;
        mFlags = flags;
    }

//Methods==========================================================================================

    public void startFetch(final @NonNull OnLocationDetailsLoadedListener listener, final @NonNull Language language) {
        // Without a connection nothing is requested and the listener is never called.
        if (!mNetworkManager.isActiveNetworkConnected()) {
            return;
        }

        // An earlier request is cancelled here; if it still finishes later, its result is dropped.
        if (isRequestRunning()) {
            mRequestFuture.cancel(true);
        }
        // A new identity object for each fetch. The callback compares it with mActiveFetch by
        // reference, so a late response from a replaced request is dropped even if cancel did not
        // stop it.
        final Object fetch = new Object();
        mActiveFetch = fetch;
        mListener = listener;

        final LocationDetailsRequest request = new LocationDetailsRequest(mContext, language, mLocationId, mTag, chapterCommonName, mFlags);
        // Only onFinish reaches the listener; cancellation, error and start callbacks do nothing,
        // so the listener only ever sees successful responses.
        mRequestFuture = mNetworkManager.executeAsyncWithFuture(request, new ConnectionListener<LocationDetailsResponse>() {
            @Override
            public void onCancel(Request<LocationDetailsResponse> request) {
            }

            @Override
            public void onError(Request<LocationDetailsResponse> request, Exception e) {
            }

            @Override
            public void onStart(Request<LocationDetailsResponse> request) {
            }

            @Override
            public void onFinish(Request<LocationDetailsResponse> request, LocationDetailsResponse response) {
                TwLog.d(LocationDetailsLoadingHelper.class, "Location details fetched.");
                // Null responses are also skipped, as is any response arriving after cancelLoading
                // cleared the listener.
                if (mActiveFetch == fetch && mListener != null && response != null) {
                    mListener.onLoaded(response.getLocationDetails());
                }
            }
        });
    }

    public void cancelLoading() {
        if (isRequestRunning()) {
            mRequestFuture.cancel(true);
        }
        // mActiveFetch is left unchanged here; clearing the listener is what discards a pending
        // response.
        mRequestFuture = null;
        mListener = null;
    }

    public boolean isRequestRunning() {
        // False when no request was made, and after it finished or was cancelled.
        return mRequestFuture != null && !mRequestFuture.isCancelled() && !mRequestFuture.isDone();
    }

//Nested===========================================================================================

    public interface OnLocationDetailsLoadedListener {
        void onLoaded(final @NonNull LocationDetails details);
    }
}
