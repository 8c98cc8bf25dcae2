/*
 * Parses the sign-in reply XML. The response element gives the user id and a code, each list
 * element adds a device through GetUserDevicesResponse.parseDevice, and the devices element gives
 * the active device limit.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SignInResponse extends XMLResponse {
	
	private long				mUserId;
	private int					mActiveDeviceLimit;
	/**
	 * Created up front so getDevices returns an empty list, not null, when no list element
	 * appears; devices keep their document order.
	 */
	private List<UserDevice>	mDevices	= new ArrayList<UserDevice>();
	private String mCode;
	
	protected SignInResponse (final APIRequest<? extends APIResponse> request, final HttpResponse httpResponse, final Exception exception) {
		super(request, httpResponse, exception);
	}
	
	@Override
	protected SAXContentHandler newContentHandler () {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement (String uri, String localName, String name, Attributes attributes) throws SAXException {
				switch (localName) {
					case "response" :
						// user_id goes through parseLong with 0 as fallback; mCode stays null when
						// the code attribute is absent.
						mUserId = parseLong(attributes.getValue("user_id"), 0);
						mCode = attributes.getValue("code");
						break;
					case "list" :
						final UserDevice listedDevice = GetUserDevicesResponse.parseDevice(attributes);
						mDevices.add(listedDevice);
						break;
					case "devices":
						mActiveDeviceLimit = GetUserDevicesResponse.parseActiveDeviceLimit(attributes);
						break;
				}
			}
		};
	}
	
	public long getUserId () {
		return mUserId;
	}
	public List<UserDevice> getDevices () {
		return mDevices;
	}
	public int getActiveDeviceLimit () {
		return mActiveDeviceLimit;
	}

	public String getCode() { return mCode; }
}
