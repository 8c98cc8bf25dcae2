/*
 * Gathers device, app and notification details into query parameters for the device registration
 * call. Every value is read once in the constructor, from Build, secure settings, resources and
 * the notification manager, so the request reflects the moment it was created.
 * RegisterDeviceResponse then reads the reply without taking anything from its elements.
 */
package com.garsavex.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.notification.TwNotificationManager;

import org.apache.http.HttpResponse;

/**
 * Registers the device for push notifications.
 */
public class RegisterDeviceRequest extends AbstractDeviceInfoRequest<RegisterDeviceResponse> {

	private static final long serialVersionUID = 2015442189180514164L;

	@SuppressLint("HardwareIds")
	public RegisterDeviceRequest(String c2dmKey, String invalidUaHash, Context context, Language language) {
		super(context, language, null);

		// push service platform id
		addQueryParams("mobile_notification_platform_id", Garsavex.MOBILE_NOTIFICATION_PLATFORM_ID);

		// The device key is left out only when null, so an empty key is still sent. invalidUaHash,
		// by contrast, is skipped when empty as well.
		if (c2dmKey != null) {
			addQueryParams("device_key", c2dmKey);
		}

		if (invalidUaHash != null && !invalidUaHash.isEmpty()) {
			addQueryParams("invalid_ua_hash", invalidUaHash);
		}

		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");

		// language must be non-null, since its toString value is sent.
		addQueryParams("language", language.toString());

		addQueryParams("device_os_version", Build.VERSION.RELEASE);
		addQueryParams("device_model", Build.MODEL);
		// The app identifier and version are fixed strings, not read from the installed package at
		// runtime.
		addQueryParams("app_version", "6.11.0");

		// The HardwareIds lint warning suppressed on the constructor refers to reading ANDROID_ID
		// and Build.SERIAL here.
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		addQueryParams("android_id", androidId);
		addQueryParams("build_serial", Build.SERIAL);

		// determine if notifications are enabled
		if (TwNotificationManager.areNotificationsEnabled()) {
			// The flag is inverted: 0 means notifications are enabled and 1 means they are
			// disabled.
			addQueryParams("push_notification_disabled", 0);
		} else {
			addQueryParams("push_notification_disabled", 1);
		}
	}

	@Override
	public RegisterDeviceResponse buildResponse(HttpResponse response, Exception exception) {
		return new RegisterDeviceResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_register_device;
	}

}
