/*
 * Sends a voucher request as a form POST whose only added field is the sender's email. The email
 * is stored at construction and checked when the HTTP method is built.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class SendVoucherRequest extends APIRequest<SendVoucherResponse>{

	private final String mEmail;

	public SendVoucherRequest(final Context context, final Language language, final String email) {
		
	  super(context, language);
	  mEmail = email;
	}
	
	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		
		final HttpPostFormRequestBuilder b = new HttpPostFormRequestBuilder(build());
		
		// The check runs here, not in the constructor, so a null or empty email is reported only
		// when the request is turned into an HTTP method, as an IllegalStateException.
		if (mEmail == null || mEmail.isEmpty()) {
			
			throw new IllegalStateException("The e-mail must not be null or empty!");
		}
		b.addParameter("from_email", mEmail);
		
		return b.build();
	}


	@Override 
	public SendVoucherResponse buildResponse(final HttpResponse response, final Exception exception) {
		
		return new SendVoucherResponse(this, response, exception); 
	}

	@Override
	protected int getMethodNameResourceId() {
		
		return R.string.network_api_send_voucher;
	}
}
