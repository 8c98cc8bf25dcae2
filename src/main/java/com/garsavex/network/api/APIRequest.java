/*
 * Base for API calls. The constructors point the request at the API server URL, and init then adds
 * the gzip header when compression is supported, the optional debug flag, the partner id, app,
 * device and platform ids, and any user-stored custom pairs. It also reads the method name from a
 * string resource and finally calls doInit. build later joins an optional language prefix, that
 * method name and an optional object id into the path it passes to Request.build.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Platform;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.Request;
import com.garsavex.network.Response;

import java.net.MalformedURLException;

public abstract class APIRequest<T extends Response> extends Request<T> {

    private static final long serialVersionUID = 7161104806084833011L;
    private String mMethodName;
	/**
	 * Transient, so it is null after deserialization until setContext is called.
	 */
	private transient Context mContext;
	private Language mLanguage;
	private int mOverridePartnerId = -1;
	private String mObjectId;

	public APIRequest (Context context) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = null;
		mObjectId =  null;
	}

	public APIRequest (Context context, String objectId) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = null;
		mObjectId = objectId;
	}

	public APIRequest (Context context, Language language) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = language;
		mObjectId =  null;
	}

	public APIRequest (Context context, Language language, String objectId) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
        init(context);
        mLanguage = language;
        mObjectId =  objectId;
    }

	/**
	 * Runs inside every constructor, before that constructor assigns mLanguage and mObjectId and
	 * before any subclass field or constructor code, so the overridable hooks called here must not
	 * rely on subclass state.
	 */
	private void init (Context context) {
		mContext = context.getApplicationContext();

		mLanguage = mLanguage != null ? mLanguage : LanguageManager.getInstance().getAppLanguage();

		if (supportCompression()) {
			addHeader("Accept-Encoding", "gzip");
		}

		if (ApiManager.getInstance().isApiNetworkDebuggingEnabled()) {
			addQueryParams("debug", 1);
		}

		if (shouldAddPartnerId()) {
			addQueryParams("partner_id", mOverridePartnerId != -1 ? Integer.valueOf(mOverridePartnerId) : ApiManager.getInstance().getApiPartnerId());
		}

		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		addQueryParams("app_version", "6.11.0");
		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParams("ua_hash", deviceInfo.getUaHash());
		addQueryParams("install_id", deviceInfo.getInstallId().toString());
		addQueryParams("platform_id", Platform.ANDROID.getId());

		// Add custom query parameters stored in the user preferences
		for (String pair :
				UserSharedPreferences.get().getCustomRequestParams().split("&")) {
			// For example "a=1&flag&=x" adds a=1 and flag="" and skips "=x" for its empty key; an
			// empty stored string adds nothing, and a pair with two "=" gets an empty value.
			String[] arrPair = pair.split("=");
			if (arrPair[0].isEmpty())
				continue;
			addQueryParams(arrPair[0], arrPair.length == 2 ? arrPair[1] : "");
		}

		mMethodName = context.getString(getMethodNameResourceId());

		doInit();
	}

	protected void doInit () {

	}

	@Override
	public String build() throws MalformedURLException {
		// For example method "/maps", a language printing "en" and object id "42" give
		// "/en/maps/42"; an id of "/42" gives the same path.
		StringBuilder methodName = new StringBuilder(mMethodName);

		if (mLanguage != null) {
			methodName.insert(0, "/" + mLanguage.toString());
		}

		if(mObjectId != null) {
			if(!mObjectId.startsWith("/")) {
				methodName.append('/');
			}
			methodName.append(mObjectId);
		}

		return super.build(methodName.toString());
	}
	
	protected abstract int getMethodNameResourceId ();
	
	protected boolean shouldAddPartnerId () {
		return true;
	}

	public boolean supportCompression () {
		return true;
	}
	
	public String getObjectId () {
		return mObjectId;
	}
	
	public void setObjectId (String objectId) {
		mObjectId = objectId;
	}

	public Language getLanguage () {
		return mLanguage;
	}
	
	protected void setLanguage (Language language) {
		mLanguage = language;
	}

	public Context getContext () {
		return mContext;
	}

	public void setContext (Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * @return the partner id set by setOverridePartnerId, or -1 if none.
	 */
	public int getOverridePartnerId () {
		return mOverridePartnerId;
	}

	/**
	 * Adds partner_id itself, since init has already added the default one by the time this can be
	 * called.
	 */
	public void setOverridePartnerId (int overridePartnerId) {
		mOverridePartnerId = overridePartnerId;
		addQueryParams("partner_id", overridePartnerId);
	}
	
}
