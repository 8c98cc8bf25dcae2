/*
 * Requests flight booking info for a location, optionally narrowed by the user's position and a
 * currency.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetFlightBookingInfoRequest extends APIRequest<GetFlightBookingInfoResponse> {
    
    public GetFlightBookingInfoRequest(int locationId, Location userLocation, String currencyId, Context context, Language language) {
        super(context, language);
        
        addQueryParams("location_id", locationId);
        // Latitude and longitude are sent only together and only when a Location is given; without
        // one, the server gets just location_id and maybe currency_id.
        if (userLocation != null) {
            addQueryParams("latitude", userLocation.getLatitude());
            addQueryParams("longitude", userLocation.getLongitude());
        }
        // A null currency leaves currency_id out, but an empty string is still sent.
        if (currencyId != null) {
            addQueryParams("currency_id", currencyId);
        }
    }
    
    @Override
    public GetFlightBookingInfoResponse buildResponse(HttpResponse response, Exception exception) {
        return new GetFlightBookingInfoResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_flight_booking_info;
    }
}
