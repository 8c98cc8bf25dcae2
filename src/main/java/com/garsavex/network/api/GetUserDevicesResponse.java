/*
 * Parses a user-devices reply. The "devices" element carries the active device limit, and each
 * "list" element becomes one UserDevice in document order. The two parsers are public and static,
 * so other code can apply them to its own attribute sets.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;
import com.garsavex.helpers.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetUserDevicesResponse extends XMLResponse {
	public static final String ELEMENT_DEVICE_LIST = "devices";
	/**
	 * Matched by name wherever it appears in the reply, not only inside a "devices" element.
	 */
	public static final String ELEMENT_DEVICE = "list";

	private List<UserDevice> mDevices = new ArrayList<UserDevice>();
	private int mActiveDeviceLimit;

	protected GetUserDevicesResponse(GetUserDevicesRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				if (ELEMENT_DEVICE.equals(localName)) {
					mDevices.add(parseDevice(attributes));
				}

				if (ELEMENT_DEVICE_LIST.equals(localName)) {
					mActiveDeviceLimit = parseActiveDeviceLimit(attributes);
				}
			}
		};
	}

	/**
	 * Builds one device from its attributes. Timestamps arrive in seconds. A value of 0, whether
	 * missing or actually zero, gives a null Date; otherwise it is multiplied by 1000 to get
	 * milliseconds, so 1500 gives Date(1500000). The flags are true only when the attribute parses
	 * to exactly 1.
	 */
	public static UserDevice parseDevice(Attributes attributes) {
		final long lastLoggedInSeconds = parseLong(attributes.getValue("last_logged_in"), 0);
		final long lastSyncedSeconds = parseLong(attributes.getValue("last_synced"), 0);
		Platform platform = Platform.fromId(parseInt(attributes.getValue("platform_id"), -1));

		// When the platform id maps to NONE, the partner id is tried as a second way to identify
		// the platform.
		if (platform == Platform.NONE)
			platform = Platform.fromPartnerId(parseInt(attributes.getValue("partner_id"), -1));

		return new UserDevice(attributes.getValue("mobile_device_id"), platform, attributes.getValue("device_model"),
				lastLoggedInSeconds != 0 ? new Date(lastLoggedInSeconds * 1000) : null,
				lastSyncedSeconds != 0 ? new Date(lastSyncedSeconds * 1000) : null, parseInt(
						attributes.getValue("active"), 0) == 1, parseInt(attributes.getValue("is_current_device"), 0) == 1);
	}

	/**
	 * Defaults to 0 when "device_limit" is missing.
	 */
	public static int parseActiveDeviceLimit(Attributes attributes) {
		return parseInt(attributes.getValue("device_limit"), 0);
	}

	public List<UserDevice> getDevices() {
		return mDevices;
	}
	
	public int getActiveDeviceLimit() {
		return mActiveDeviceLimit;
	}
}
