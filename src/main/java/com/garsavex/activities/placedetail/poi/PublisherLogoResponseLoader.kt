/*
 * Builds a content-source info request from the author id and the fragment's guide id, context and
 * language, and returns the result of executing it through the NetworkManager singleton.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetContentSourceInfoRequest
import com.garsavex.network.api.GetContentSourceInfoResponse

class PublisherLogoResponseLoader(private val fragment: PoiDetailFragmentB, private val authorId: Int?) {
    /**
     * authorId must be non-null by now; the !! throws a NullPointerException otherwise.
     */
    fun fetch(): GetContentSourceInfoResponse {
        return NetworkManager.getInstance()
                .execute(GetContentSourceInfoRequest(authorId!!, fragment.guide.guideId, fragment.applicationContext, fragment.language))
    }
}
