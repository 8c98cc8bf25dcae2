/*
 * Checks whether the user has a valid coupon for a guide or package deal, starts a freemium guide
 * download, and shows a held interstitial ad when the activity can still take it. Coupon checks go
 * out as asynchronous HAS_VALID requests; an error resends the same request until the shared retry
 * counter passes its limit, and every outcome is then reported to a HasValidListener. The
 * presenter holds its activity only weakly and keeps one loaded interstitial, which is set by the
 * ad callbacks and taken by safeShowInterstitial.
 */
package com.garsavex.activities.purchase;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdType;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.services.download.Mode;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchasePresenter implements Serializable, AdListener {

    /**
     * Retry limit for coupon checks. With 1, the first error resends the request (count 1) and the
     * second error (count 2 > 1) reports that no valid coupon exists.
     */
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;

    /**
     * Held weakly so the presenter does not keep a finished activity alive; every use must allow
     * get() to return null.
     */
    private final WeakReference<AbstractFragmentActivity> mActivityReference;

    /**
     * Counts errors across all coupon checks made through this presenter; the code here only ever
     * increments it.
     */
    private final AtomicInteger mHasValidRetryCount;
    private boolean mLoadingInterstitial;
    /**
     * The loaded interstitial waiting to be shown, or null; it is cleared once shown or closed.
     */
    private Ad mInterstitial;

    public PurchasePresenter(@NonNull AbstractFragmentActivity parentActivity) {
        mActivityReference = new WeakReference<>(parentActivity);
        mHasValidRetryCount = new AtomicInteger(0);
    }

    /**
     * Builds a HAS_VALID coupon request from the guide's language, guide id and in-app product id
     * and sends it through the shared check.
     */
    public void checkHasValid(@NonNull Guide guide, @NonNull HasValidListener listener) {
        AbstractFragmentActivity fragmentActivity = mActivityReference.get();
        CouponRequest request = new CouponRequest(fragmentActivity.getApplicationContext(), guide.getLanguage(),
                                                  CouponRequest.CouponRequestType.HAS_VALID,
                                                  guide.getGuideId(), guide.getInAppProductId(), null);
        checkHasValid(request, listener);
    }

    /**
     * Same as the guide variant, but a package deal has no guide id, so 0 is sent in its place.
     */
    public void checkHasValid(@NonNull PackageDeal packageDeal, @NonNull HasValidListener listener) {
        AbstractFragmentActivity fragmentActivity = mActivityReference.get();
        CouponRequest request = new CouponRequest(fragmentActivity.getApplicationContext(), packageDeal.getLanguage(),
                                                  CouponRequest.CouponRequestType.HAS_VALID,
                                                  0, packageDeal.getInAppProductId(), null);
        checkHasValid(request, listener);
    }

    /**
     * Sends the request asynchronously; the listener reports a finished response directly, while
     * an error either resends the same request with this same listener or, past the retry limit,
     * reports a null response.
     */
    private void checkHasValid(@NonNull final CouponRequest request,
                               @NonNull final HasValidListener listener) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.executeAsyncWithFuture(request,
                                              new ConnectionListener<CouponResponse>() {
                                                  @Override
                                                  public void onStart(Request<CouponResponse> request) {
                                                      // Nothing to do
                                                  }

                                                  @Override
                                                  public void onError(Request<CouponResponse> request, Exception exception) {
                                                      int retryCount = mHasValidRetryCount.incrementAndGet();
                                                      if (retryCount > HAS_VALID_MAX_RETRY_COUNT) {
                                                          notifyHasValidListener(null,
                                                                                 listener);
                                                      } else {
                                                          networkManager.executeAsyncWithFuture(request, this);
                                                      }
                                                  }

                                                  @Override
                                                  public void onCancel(Request<CouponResponse> request) {
                                                      // Nothing to do
                                                  }

                                                  @Override
                                                  public void onFinish(Request<CouponResponse> request,
                                                                       CouponResponse response) {
                                                      notifyHasValidListener(response,
                                                                             listener);
                                                  }
                                              });
    }

    /**
     * Turns a response into a listener call. Only a response with both HTTP and API status OK
     * counts as a valid coupon; any other response passes its user message to onDoesntHaveValid,
     * and a null response (retries used up) passes an empty message.
     */
    private void notifyHasValidListener(CouponResponse response, HasValidListener listener) {
        if (response != null) {
            if (response.isHttpStatusOk() && response.isApiStatusOK()) {
                listener.onHasValid(response.getCouponId(),
                                    response.getDiscountProductId(),
                                    response.isNeverRedeem(),
                                    response.getUserMessage());
            } else {
                listener.onDoesntHaveValid(response.getUserMessage());
            }
        } else {
            listener.onDoesntHaveValid("");
        }
    }

    /**
     * Requests acquisition of the model's transient guide for the signed-in user, along with the
     * last known location.
     */
    public void acquireRealFreemiumPreview(GuideDataModel dataModel) {
        TransientGuide realFreemiumGuide = dataModel.getTransientGuide();
        GuideManager.getInstance().acquireGuideAsync(realFreemiumGuide,
                                                     UserAccountManager.getInstance().getSignedInUser(),
                                                     false,
                                                     LocationManager.getInstance().getLastKnownLocation(),
                                                     null,
                                                     0, 0);
    }

    /**
     * Opens the guide start screen, handles the interstitial, then starts two download-and-install
     * tasks, one for the guide and one for its facilities. Does nothing if the activity is already
     * gone.
     */
    public void startRealFreemiumDownload(@NonNull Guide guide) {
        AbstractFragmentActivity fragmentActivity = mActivityReference.get();
        if (fragmentActivity == null) {
            return;
        }

        Intent guideStartActivityIntent = GuideStartActivity.newIntent(guide, true, fragmentActivity);
        fragmentActivity.startActivity(guideStartActivityIntent);

        // When no internal ad action has been counted yet, the count is raised by 5 and no ad is
        // tried; otherwise an ad is shown now or tried once more after 1000 ms.
        if (GuideInternalInterstitialAdPresenter.getActionCount() == 0L) {
            // If no guide internal ad action was counted yet, increase the internal ad count by 5
            GuideInternalInterstitialAdPresenter.addAndGetActionCount(5L);
        } else {
            boolean showInterstitial = safeShowInterstitial();
            if (!showInterstitial) {
                // The delayed retry runs on the decor view's handler; if the ad has still not
                // loaded by then, nothing more is tried.
                fragmentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeShowInterstitial();
                    }
                }, 1000);
            }
        }

        // Start download and install of the guide and its facilities
        Intent startDownloadInstallationIntent = DownloadManagerService.prepareTaskStartIntent(fragmentActivity,
                                                                                               guide,
                                                                                               IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        // Only the guide task gets the download mode extra; the facilities intent is sent without
        // it.
        startDownloadInstallationIntent.putExtra("download_mode", Mode.download);
        fragmentActivity.startService(startDownloadInstallationIntent);

        Intent startFacilitiesDownloadInstallationIntent = DownloadManagerService.prepareTaskStartIntent(fragmentActivity,
                                                                                                         guide,
                                                                                                         IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        fragmentActivity.startService(startFacilitiesDownloadInstallationIntent);
    }

    public void loadInterstitial() {
    }

    public boolean isInternetConnectionAvailable() {
        return NetworkManager.getInstance().isActiveNetworkConnected();
    }

    @Override
    public void onAdClosed() {
        // The closed ad cannot be shown again, so the reference is dropped before another load is
        // requested.
        mInterstitial = null;
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(String key) {
        mLoadingInterstitial = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Ads of other types are ignored, so only an interstitial can fill mInterstitial.
        if (ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
            mLoadingInterstitial = false;
        }
    }
    @Override
    public void onAdOpened() {

    }

    /**
     * Shows the held interstitial only if the activity still exists, its support FragmentManager
     * is not destroyed, and an ad is loaded. The ad is cleared after show(), so each loaded ad is
     * shown at most once. Returns true only when an ad was shown.
     */
    public boolean safeShowInterstitial() {
        boolean showInterstitial = false;
        AbstractFragmentActivity fragmentActivity = mActivityReference.get();
        boolean isFragmentManagerDestroyed = false;
        if (fragmentActivity != null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            isFragmentManagerDestroyed = fragmentManager.isDestroyed();
        }
        if (fragmentActivity != null && !isFragmentManagerDestroyed) {
            // Check if there are ads to show
            if (mInterstitial != null) {
                mInterstitial.show();
                mInterstitial = null;
                showInterstitial = true;
            }
        }
        return showInterstitial;
    }

    /**
     * Receives the outcome of a coupon check. onHasValid gets the coupon id, the discount product
     * id, the response's never-redeem flag (as neverExpires) and the user message.
     */
    public interface HasValidListener {

        void onHasValid(int couponId, String productId, boolean neverExpires, String userMessage);

        void onDoesntHaveValid(String message);

    }

}
