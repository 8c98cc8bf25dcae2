/*
 * Builds a form POST that asks the server to restore in-app purchases for this device. The
 * constructor copies the purchase list and keeps the store-only flag. buildMethod later sorts that
 * copy by date and joins product ids, order ids, tokens and dates into semicolon-separated fields.
 * It then signs them with a SHA-256 hmac and, when asked, adds the store-only flag. The reply is
 * parsed by RestorePurchasesResponse, which receives this request.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class RestorePurchasesRequest extends APIRequest<RestorePurchasesResponse> {

	private static final long serialVersionUID = -8574669518514456001L;
	
	private final List<InAppPurchaseInformation> mPurchaseInformationList;
	private final boolean mStoreOnly;

	public RestorePurchasesRequest(List<InAppPurchaseInformation> purchaseInformationList,
			boolean storeOnly, Language language, Context context) {
		
		super(context, language, null);
		
		// The copy keeps later changes to the caller's list out of this request, and it lets
		// buildMethod sort in place without reordering the caller's list.
		mPurchaseInformationList = new ArrayList<InAppPurchaseInformation>(purchaseInformationList);
		
		mStoreOnly = storeOnly;
	}
	
	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		
		final HttpPostFormRequestBuilder b = new HttpPostFormRequestBuilder(build());
		
		final String uaHash = DeviceInfo.getInstance().getUaHash();
		
		// These stay null when there are no purchases, and the hmac step below turns null into an
		// empty string.
		String productIds = null;
		String transactionIds = null;
		String purchaseTokens = null;
		
		if ((mPurchaseInformationList != null) && !mPurchaseInformationList.isEmpty()) {
			
			// Sort the list by date, as the web server expects
			Collections.sort(mPurchaseInformationList,
					InAppPurchaseInformation.IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING);
			
			final StringBuilder sbProductIds = new StringBuilder();
			final StringBuilder sbTransactionIds = new StringBuilder();
			final StringBuilder sbPurchaseTokens = new StringBuilder();
			final StringBuilder sbPurchaseDates = new StringBuilder();
			
			// The first entry is appended without a separator, so each field has exactly one ';'
			// between neighbours; two purchases with products A and B give "A;B".
			InAppPurchaseInformation iapi = mPurchaseInformationList.get(0);
			sbProductIds.append(iapi.getInAppProductId());
			sbTransactionIds.append(iapi.getOrderId());
			sbPurchaseTokens.append(iapi.getPurchaseToken());
			// Dates are sent in whole seconds, so 1500000000123 ms becomes 1500000000.
			sbPurchaseDates.append(iapi.getPurchaseDate().getTime() / 1000);
			
			for (int i = 1, s = mPurchaseInformationList.size(); i < s; i++) {
				
				iapi = mPurchaseInformationList.get(i);
				sbProductIds.append(';').append(iapi.getInAppProductId());
				sbTransactionIds.append(';').append(iapi.getOrderId());
				sbPurchaseTokens.append(';').append(iapi.getPurchaseToken());
				sbPurchaseDates.append(';').append(iapi.getPurchaseDate().getTime() / 1000);
			}
			
			productIds = sbProductIds.toString();
			transactionIds = sbTransactionIds.toString();
			purchaseTokens = sbPurchaseTokens.toString();
			
		    b.addParameter("product_id", productIds);
		    b.addParameter("transaction_id", transactionIds);
		    b.addParameter("purchase_token", purchaseTokens);
		    b.addParameter("purchase_date", sbPurchaseDates.toString());
		}
		
		final ApiManager m = ApiManager.getInstance();
		try {
			// Of the purchase data, only the product ids and purchase tokens enter the hmac,
			// concatenated after the API values and the device hash; with no purchases both add
			// empty strings.
			b.addParameter("hmac", StringUtils.sha256_base64(m.getAss() +
					m.getApiPartnerId() + uaHash +
					(productIds == null ? "" : productIds) +
					(purchaseTokens == null ? "" : purchaseTokens)));
		} catch (NoSuchAlgorithmException e) {
			
			// The checked exception is wrapped as an unchecked one, so buildMethod still declares
			// only MalformedURLException.
			throw new IllegalStateException("Could not generate hmac!", e);
		}
		
	    if (mStoreOnly) {
	    	
	    	// The parameter is sent only when the flag is set; otherwise it is absent rather than
	    	// 0.
	    	b.addParameter("store_only", 1);
	    }

		return b.build();
	}

	@Override
	public RestorePurchasesResponse buildResponse(HttpResponse response,
			Exception exception) {
		
		return new RestorePurchasesResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_tripcloud_restore_purchases;
	}
}
