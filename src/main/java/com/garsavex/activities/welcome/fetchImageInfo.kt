/*
 * Runs a GetImageInfoRequest for the guide's id through NetworkManager's shared instance and
 * returns the response, which may be null; exceptions propagate to the caller.
 */
package com.garsavex.activities.welcome

import android.content.Context

import com.garsavex.models.Guide
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetImageInfoRequest
import com.garsavex.network.api.GetImageInfoResponse

@Throws(java.lang.Exception::class)
suspend fun fetchImageInfo(item: Guide, context: Context): GetImageInfoResponse? = NetworkManager.getInstance().execute(GetImageInfoRequest(item.guideId, context))
