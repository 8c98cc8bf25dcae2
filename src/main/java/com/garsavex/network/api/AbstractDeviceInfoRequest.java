/*
 * Adds device-identifying parameters on top of APIRequest's common ones: a millisecond timestamp
 * taken at construction, the carrier id and name when known, and the UA hash under both "ua_hash"
 * and "idfa".
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.helpers.TwPair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

public abstract class AbstractDeviceInfoRequest<T extends APIResponse> extends APIRequest<T> {

    private static final long serialVersionUID = 9131808797655168539L;

    public AbstractDeviceInfoRequest(Context context, Language language, String objectId) {
        super(context, language, objectId);

        addQueryParams("timestamp", Long.toString(System.currentTimeMillis()));

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        TwPair<String, String> pair = deviceInfo.newMostCompleteOperatorIdAndNamePair();
        // Each half of the pair is added only when non-null, so one can be sent without the other.
        if (pair.first != null) {
            addQueryParams("carrier_id", pair.first);
        }

        if (pair.second != null) {
            addQueryParams("carrier_name", pair.second);
        }

        addQueryParams("ua_hash", deviceInfo.getUaHash());
        addQueryParams("idfa", deviceInfo.getUaHash());

    }

}
