/*
 * Drives Google Play in-app billing through an IabHelper that doInit builds from a license key
 * kept compressed in resources. Purchases, inventory queries and consumption each set the helper
 * up lazily on first use and report outcomes through the shared BillingListener. Inventory queries
 * are serialized: a volatile in-progress flag lets one run at a time while later ones wait in a
 * queue. A finished setup starts the first queued query, and each completion or 3000 ms timeout
 * starts the next. Activity results must be forwarded through handleOnActivityResult for the
 * purchase flow to finish.
 */
package com.garsavex.billing;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.billing.googleplayv3.IabException;
import com.garsavex.billing.googleplayv3.IabHelper;
import com.garsavex.billing.googleplayv3.IabResult;
import com.garsavex.billing.googleplayv3.Inventory;
import com.garsavex.billing.googleplayv3.Purchase;
import com.garsavex.billing.googleplayv3.SkuDetails;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

public class GoogleProviderV3 extends BillingProvider {
	/**
	 * Null until doInit succeeds and again after destroy; the entry points check it before use.
	 */
	private IabHelper mHelper;

    /**
     * Created with the no-argument constructor, so the timeout is posted to the looper of the
     * thread that built this provider.
     */
    private Handler mHandler = new Handler();
	/**
	 * Holds inventory requests that are waiting for setup or for a running query; a null entry
	 * asks for the owned items.
	 */
	private List<List<String>> mPendingIapInfoRequests;
	/**
	 * Written through the synchronized setter but read unlocked in doInAppInfoRequest and the
	 * timeout runnable; volatile makes the latest write visible there.
	 */
	private volatile boolean mInAppInfoRequestInProgress;
	/**
	 * Payload of the most recently started purchase, compared against the payload returned with
	 * the finished purchase.
	 */
	private String mPendingDeveloperPayload;
	
	
    @Override
    public void doInit() {

		// Init may run more than once; an existing helper is kept as it is.
		if (mHelper != null) {
			return;
		}

		mPendingIapInfoRequests = new CopyOnWriteArrayList<List<String>>();

		// The license key is stored deflated and Base64 encoded in the resources
		String tempString = "";
		try {
            Resources resources = mActivity.getApplicationContext().getResources();
			byte[] compressString = Base64.decode(resources.getString(R.string.google_play_license_key_compressed));
			int decompressedSize = resources.getInteger(R.integer.google_play_license_key_decompressed_size);
			// Nowrap mode: the input is raw deflate data without a zlib header or checksum.
			Inflater decompresser = new Inflater(true);
			decompresser.setInput(compressString, 0, compressString.length);
			byte[] result = new byte[decompressedSize];
			int resultLength = decompresser.inflate(result);
			// A single inflate must yield exactly the configured size; a short result counts as an
			// invalid key and lands in the catch below.
			if (resultLength != decompressedSize) {
				throw new IllegalStateException("Invalid licence key!");
			}
			decompresser.end();
			// The inflated bytes are re-encoded as Base64, which is the string handed to IabHelper
			// below.
			tempString = Base64.encode(result);
		} catch (Exception e) {
			TwLog.e(getClass(), "uncompressing failed", e);
			e.printStackTrace();
			// Leaving mHelper null here makes later purchases report billing not supported.
			return;
		}

        if (mActivity == null) {
			TwLog.e(getClass(), "Activity is null, cannot initialize IABHelper!");
			return;
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mActivity.getApplicationContext(), tempString);
		mHelper.enableDebugLogging(false);
	}

    @Override
    public void checkBillingSupported() {

    }

    @Override
	public void startBilling(final PurchasableItem item) {

		// The helper is set up lazily on the first purchase. A setup failure is reported as
		// billing not supported, as is a helper that could not be made.
		if (mHelper == null) {
			mBillingListener.onBillingNotSupported();
		} else if (mHelper.isSetupDone()) {
			launchPurchaseFlow(item);
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						TwLog.e(getClass(), "Problem setting up In-app Billing: " + result);
						mBillingListener.onBillingNotSupported();
					} else {
						TwLog.d(getClass(), "DDEBUG iab is set up!");
						launchPurchaseFlow(item);
					}
				}
			});
		}
	}



    private void launchPurchaseFlow(final PurchasableItem item) {

        // Stored before launching so the finish listener can check the payload that comes back.
        mPendingDeveloperPayload = item.getPayload();
        String inAppProductId = item.getInAppProductId();
		if (mHelper != null) {
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(mActivity, inAppProductId, 12343,
					mPurchaseFinishedListener, mPendingDeveloperPayload);
		}
	}
	

	@Override
	public void destroy() {
        TwLog.d(getClass(), "DDEBUG disposing of mHelper");
		// Dispose is called only after a completed setup. The reference is dropped either way, so
		// the next init builds a fresh helper.
		if (mHelper != null && mHelper.isSetupDone()) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	

	private boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();

		// The payload must match the one sent when the purchase was started
		if (TextUtils.equals(payload, mPendingDeveloperPayload)) {
			TwLog.v(getClass(), "Verification of developer payload OK");
		} else {
			TwLog.e(getClass(), "Verification of developer payload failed!");
			return false;
		}

		return true;
	}


    private boolean verifyOrderId(Purchase purchase) {
        // Passes when the order id is non-empty, or for any purchase while developer options are
        // enabled in the user preferences.
        return !TextUtils.isEmpty(purchase.getOrderId()) || DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled();
    }

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			TwLog.d(getClass(), "Purchase finished: " + result + ", purchase: " + purchase + " response: " + result.getResponse());

			if (result.isFailure()) {

				int responseNumber = result.getResponse();
				// Failure codes are mapped: -1005 to cancelled, 7 to already purchased, and
				// anything else to a generic error. Nothing further runs after a failure.
				switch (responseNumber) {
				case -1005:
					mBillingListener.onPurchaseCancelled();
					break;
				case 7:
					mBillingListener.onItemAlreadyPurchased();
					break;

				default:
					mBillingListener.onPurchaseError();
					break;
				}

				return;
			}

			TwLog.d(getClass(), "Purchase successful.");
			// Both checks must pass before the SKU, order id and token are reported; otherwise the
			// successful result is reported as an error.
			if (verifyDeveloperPayload(purchase) && verifyOrderId(purchase)) {
				mBillingListener.onSuccessfulPurchase(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
			} else {
				mBillingListener.onPurchaseError();
			}
		}
	};

    @Override
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /*
     * In-app info request methods
     */
	

	@Override
	public void retrieveInAppPurchaseDetails(List<String> inAppProductIds) {
		if (inAppProductIds == null || inAppProductIds.isEmpty()) {
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
			return;
		}

		doInAppInfoRequest(inAppProductIds);
	}
	
	@Override
	public void retrievePurchasedItems() {
		// Without a helper no store can be asked; as with a purchase, billing is not supported.
		if (mHelper == null) {
			mBillingListener.onBillingNotSupported();
			return;
		}
		// A null id list makes the inventory callback report every owned SKU.
		doInAppInfoRequest(null);
	}

	@Override
	public void consumePurchases(List<String> inAppProductId) {

		// Failure paths report onPurchasesConsumeResult with false when a listener is set, passing
		// back the requested ids or an empty list when none were given.
		if (mHelper == null) {
            if (mBillingListener != null) {
                TwLog.e(getClass(), "IABHelper is null when attempting to consume purchases!");
                mBillingListener.onPurchasesConsumeResult(inAppProductId == null ? Collections.<String>emptyList() : inAppProductId, false);
            }
		} else if (mHelper.isSetupDone()) {
			doConsumePurchases(inAppProductId);
		} else {
			final List<String> skus = inAppProductId;
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						doConsumePurchases(skus);
					} else {
                        if (mBillingListener != null) {
                            TwLog.e(getClass(), "Failed to set up billing when attempting to consume purchases!");
                            mBillingListener.onPurchasesConsumeResult(
									(skus == null)? Collections.<String>emptyList() : skus, false);
                        }
					}
				}
			});
		}
	}
	
	private void doConsumePurchases(List<String> inAppProductId) {
		Inventory inventory;
		try {
			// Unlike the async query used for details, this call returns the inventory directly. A
			// failure is reported as an empty list with false.
			inventory = mHelper.queryInventory(false, null, null);
		} catch (IabException e) {
			TwLog.e(getClass(), "Failed querying inventory when attempting to consume purchases!", e);
			mBillingListener.onPurchasesConsumeResult(Collections.<String>emptyList(), false);
			return;
		}
		List<String> purchasesTheUserHas = inventory.getAllOwnedSkus();
		List<Purchase> purchasesToConsume = new ArrayList<Purchase>();

		// A null list means all owned purchases are consumed
		for (String purchase : purchasesTheUserHas) {
			if (inAppProductId == null || inAppProductId.contains(purchase)) {
				purchasesToConsume.add(inventory.getPurchase(purchase));
			}
		}

		mHelper.consumeAsync(purchasesToConsume,
				new IabHelper.OnConsumeMultiFinishedListener() {
					public void onConsumeMultiFinished(
							List<Purchase> purchases, List<IabResult> results) {
						List<String> successfullyConsumedOnes = new ArrayList<String>();
						// Purchases and results are paired by index. For example, consuming A and
						// B with results success and failure reports only A.
						for (int i = 0; i < purchases.size(); i++) {
							Purchase p = purchases.get(i);
							IabResult r = results.get(i);
							if (r.isSuccess()) {
								successfullyConsumedOnes.add(p.getSku());
							}
						}

						String successfullyConsumedOnesString = StringUtils.join(
								successfullyConsumedOnes, '\n');
						TwLog.i(getClass(),
								"Successfully consumed these purchases:\n"
										+ successfullyConsumedOnesString);


                        if (mBillingListener != null) {
                            // True is passed even when some or all consumptions failed; the list
                            // shows which ones succeeded.
                            mBillingListener.onPurchasesConsumeResult(successfullyConsumedOnes, true);
                        }
					}
				});
	}

	private void doInAppInfoRequest(List<String> inAppProductIds) {
		// With no helper the request is dropped with only a log line, whereas
		// retrievePurchasedItems checks first and reports not supported.
		if (mHelper == null) {
			TwLog.v(getClass(), "IABHelper is not set up, aborting!");
		} else if (!mHelper.isSetupDone()) {
			// Queued until setup finishes; the setup listener then runs the first queued request.
			mPendingIapInfoRequests.add(inAppProductIds);
			mHelper.startSetup(mBillingHelperSetupDoneListener);
		} else if (!mInAppInfoRequestInProgress) {
			mHelper.flagEndAsync();
			// The flag is set and the timeout armed together with the query, so a second call
			// queues instead of starting a parallel query.
			setInAppInfoRequestInProgress(true);
			mHelper.queryInventoryAsync(true, inAppProductIds,
					new GotInventoryListener(inAppProductIds));
			mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable,
					IN_APP_INFO_REQUEST_TIMEOUT);
		} else {
			// A request is already running, queue this one
			mPendingIapInfoRequests.add(inAppProductIds);
		}
	}

	private synchronized void setInAppInfoRequestInProgress(boolean newVal) {
		mInAppInfoRequestInProgress = newVal;
	}

	private class GotInventoryListener implements
			IabHelper.QueryInventoryFinishedListener {
		private List<String> inAppProductId;

		public GotInventoryListener(List<String> inAppProductIds) {
			this.inAppProductId = inAppProductIds;
		}

		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			if (result.isSuccess()) {
				// A null list means the owned SKUs. Ids without SkuDetails are skipped, and only
				// owned ids get a date, order id and token.
				inAppProductId = (inAppProductId == null) ? inventory
						.getAllOwnedSkus() : inAppProductId;
				List<InAppPurchaseInformation> inAppPurchaseInfoList = new ArrayList<InAppPurchaseInformation>();
				for (String id : inAppProductId) {
					SkuDetails detail = inventory.getSkuDetails(id);
					if(detail == null) {
						continue;
					}
					InAppPurchaseInformation inAppPurchaseInfo = new InAppPurchaseInformation(
							id, detail.getTitle(), detail.getDescription(),
							detail.getPrice());
					Purchase purchase = inventory.getPurchase(id);
					if (purchase != null) {
						inAppPurchaseInfo.setPurchaseDate(new Date(purchase
								.getPurchaseTime()));
						inAppPurchaseInfo.setOrderId(purchase.getOrderId());
						inAppPurchaseInfo.setPurchaseToken(purchase.getToken());
					}
					inAppPurchaseInfo
							.setCurrencyCode(detail.getCurrencyCode());
					inAppPurchaseInfo.setUnformattedprice(detail
							.getUnformattedPrice());
					inAppPurchaseInfoList.add(inAppPurchaseInfo);
				}

				if (mBillingListener != null) {
					mBillingListener.onInAppInformationRetrieved(inAppPurchaseInfoList);
				}
			} else {
				TwLog.e(getClass(),	"Error retrieving inventory from playstore: " + result.getMessage());
			}

			// Cleared on success and failure alike. The oldest queued request is then sent back
			// through retrieveInAppPurchaseDetails, which drops a null or empty one.
			setInAppInfoRequestInProgress(false);
			if (!mPendingIapInfoRequests.isEmpty()) {
				retrieveInAppPurchaseDetails(mPendingIapInfoRequests.remove(0));
			}
		}
	}

    IabHelper.OnIabSetupFinishedListener mBillingHelperSetupDoneListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {

            // Guards against destroy having run while setup was pending.
            if (mHelper == null) {
                TwLog.e(getClass(), "IAB Helper is null, aborting now!");
                return;
            }

            mHelper.flagEndAsync();

            // On failure the queued requests stay in the queue. On success only the first one is
            // started, and the rest follow as each query completes.
            if (result.isFailure()) {
                TwLog.v(getClass(), "Error setting up in-app billing helper");
                if (mBillingListener != null) {
                    mBillingListener.onBillingNotSupported();
                }
            } else if (!mPendingIapInfoRequests.isEmpty()) {
                List<String> pendingRequest = mPendingIapInfoRequests.remove(0);
                setInAppInfoRequestInProgress(true);
                mHelper.queryInventoryAsync(true, pendingRequest,
                        new GotInventoryListener(pendingRequest));
                mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable, IN_APP_INFO_REQUEST_TIMEOUT);
            }
        }
    };


    /**
     * Delay in milliseconds passed to postDelayed for each inventory query.
     */
    private static final int IN_APP_INFO_REQUEST_TIMEOUT = 3000;
    // Reports an empty result if the inventory query does not finish in time
    private Runnable mInAppInfoRequestTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Acts only while a query is still flagged as running. It reports an empty list in
            // place of the late result, then moves the queue on just as a completed query does.
            if (mInAppInfoRequestInProgress && mHelper != null) {
                mHelper.flagEndAsync();
                if(mBillingListener != null) {
                    mBillingListener.onInAppInformationRetrieved(Collections.<InAppPurchaseInformation>emptyList());
                }
                setInAppInfoRequestInProgress(false);
                if(!mPendingIapInfoRequests.isEmpty()) {
                    retrieveInAppPurchaseDetails(mPendingIapInfoRequests.remove(0));
                }
            }

        }
    };



}
