/*
 * Builds the POST form for creating a voucher. The caller sets the preview flag and the gifter
 * e-mail, and buildMethod turns them into form parameters on the URL returned by build(). For a
 * non-preview voucher, setGifterEmail must be called before buildMethod, or building fails. The
 * reply is parsed by CreateVoucherResponse, which copies the preview flag from this request.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CreateVoucherRequest extends APIRequest<CreateVoucherResponse> {
    
    private boolean mPreview;
    private String mGifterEmail;
    
    public CreateVoucherRequest(Context context, Language language) {
        super(context, language);
    }
    
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        
        HttpPostFormRequestBuilder request = new HttpPostFormRequestBuilder(build());
        
        // Only a real, non-preview voucher needs the e-mail; the check runs before any parameter
        // is added, so a bad request fails with IllegalStateException instead of being sent.
        if ( !mPreview) {
            
            if (mGifterEmail == null || mGifterEmail.isEmpty()) {
                throw new IllegalStateException("The gifter e-mail must not be null or empty!");
            }
        }
        
        // In preview mode the e-mail may be null or empty and is still passed to addParameter as
        // it stands.
        request.addParameter("from_email", mGifterEmail);
        
        // The flag goes out as an integer, e.g. setPreview(true) gives preview=1 and the default
        // false gives preview=0.
        request.addParameter("preview", mPreview ? 1 : 0);
        
        return request.build();
        
    }
    
    @Override
    public CreateVoucherResponse buildResponse(HttpResponse response, Exception exception) {
        return new CreateVoucherResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_create_voucher;
    }
    
    /**
     * Sets the preview to be requested
     * 
     * @param preview whether only a preview should be created
     */
    public void setPreview(boolean preview) {
        this.mPreview = preview;
    }
    
    /**
     * Sets the gifter's e-mail.
     * 
     * @param gifterEmail the e-mail to be set
     */
    public void setGifterEmail(String gifterEmail) {
        this.mGifterEmail = gifterEmail;
    }
    
    /**
     * @return Whether the voucher should be created as a preview
     */
    public boolean isPreview() {
        return mPreview;
    }
}
