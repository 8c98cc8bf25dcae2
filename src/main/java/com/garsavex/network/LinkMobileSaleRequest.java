/*
 * Builds a form POST for the API method named by the link mobile sale string resource. It sends
 * the guide id, the mobile sale id when that id is positive, and an hmac parameter holding a
 * SHA-256 Base64 digest over a value from ApiManager followed by the ids. Replies are parsed as
 * LinkMobileSaleResponse.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.api.APIRequest;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class LinkMobileSaleRequest extends APIRequest<LinkMobileSaleResponse> {
    private final int mGuideId;
    private final long mMobileSaleId;
    private final long mUserId;
    public LinkMobileSaleRequest(int guideId, long mobileSaleId, long userId, Context context, Language language) {
        super(context, language);
        mGuideId = guideId;
        mMobileSaleId = mobileSaleId;
        mUserId = userId;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPostFormRequestBuilder postBuilder = new HttpPostFormRequestBuilder(build())
                .addParameter("guide_id", mGuideId);

        if (mMobileSaleId > 0) {
            postBuilder.addParameter("mobile_sale_id", mMobileSaleId);
        }

        ApiManager apiManager = ApiManager.getInstance();
        try {
            // The hashed input appends the guide id, then the user id and the mobile sale id only
            // when each is positive, so guide 7, user 0 and sale 12 append "712" to the ApiManager
            // value. The user id enters only this hash and is not sent as a parameter.
            postBuilder.addParameter(
                    "hmac",
                    StringUtils.sha256_base64(apiManager.getAss() + mGuideId + (mUserId > 0 ? mUserId : "")
                            + (mMobileSaleId > 0 ? mMobileSaleId : "")));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing SHA-256 algorithm stops the build with an IllegalStateException rather
            // than sending the request without the hmac.
            throw new IllegalStateException("Could not generate hmac!", e);
        }


        return postBuilder.build();
    }

    @Override
    public LinkMobileSaleResponse buildResponse(HttpResponse response, Exception exception) {
        return new LinkMobileSaleResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_link_mobile_sale;
    }
}
