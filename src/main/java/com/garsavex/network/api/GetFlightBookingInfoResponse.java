/*
 * Turns the response element into a FlightBookingInfo, but only when it names a provider. The
 * provider string is mapped through FlightBookingProvider.get, and the other attributes are passed
 * to the FlightBookingInfo constructor. Otherwise getFlightBookingInfo returns null.
 */
package com.garsavex.network.api;

import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.flights.FlightBookingProvider;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetFlightBookingInfoResponse extends XMLResponse {
    
    private FlightBookingInfo mFlightBookingInfo;
    
    protected GetFlightBookingInfoResponse(GetFlightBookingInfoRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                
                if ("response".equals(localName)) {
                    String provider = attributes.getValue("provider");
                    // Without a provider nothing is built, so callers must handle null from
                    // getFlightBookingInfo.
                    if (provider == null || provider.isEmpty()) {
                        return;
                    }
                    // For price, 0.0 is the default passed to parseDouble, while route,
                    // currency_id and widget_url are passed as getValue returns them, null when
                    // absent.
                    mFlightBookingInfo = new FlightBookingInfo(
                            FlightBookingProvider.get(provider),
                            attributes.getValue("route"),
                            XMLResponse.parseDouble(attributes.getValue("price"), 0.),
                            attributes.getValue("currency_id"),
                            attributes.getValue("widget_url")
                    );
                }
            }
        };
    }
    
    /**
     * @return The flight booking info
     */
    public FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }
}
