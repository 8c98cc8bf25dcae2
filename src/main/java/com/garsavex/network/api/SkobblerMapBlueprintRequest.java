package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Retrieves all map blueprint for a particular language
 */
public class SkobblerMapBlueprintRequest extends APIRequest<SkobblerMapBlueprintResponse> {

    /*
     * For any particular map version there is an XML available on the server, named by the map version timestamp,
     * containing the list of routing and map files that the user needs to download for Skobbler SDK to work properly.
     * This file should be parsed in order to get the routing map file URLs. More specifically, I need the elements
     * with the 'url' attribute set.
     */

	private static final long serialVersionUID = -6477912946501464668L;

	/*-********************************************
	 *               Constructors                 *
	 **********************************************/

	public SkobblerMapBlueprintRequest(final Context context, final Language language, int mapVersion) {
		// One instance fetches one blueprint for one language and map version. The version goes to
		// the base request as its decimal string, so version 42 becomes "42".
		super(context, language, String.valueOf(mapVersion));
	}
	
	/*-********************************************
     *                  Methods                   *
     **********************************************/

    @Override
    public SkobblerMapBlueprintResponse buildResponse(final HttpResponse response, final Exception exception) {
        return new SkobblerMapBlueprintResponse(this, response, exception);
    }

    /*-********************************************
     *            Implemented Methods             *
     **********************************************/

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_guide_map;
    }
}
