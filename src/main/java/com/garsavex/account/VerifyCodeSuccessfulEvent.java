package com.garsavex.account;

import com.garsavex.network.api.VerifyCodeResponse;

/**
 * Posted when the sign-up code was verified; the response holds the user id and code for the sign-up.
 */
public class VerifyCodeSuccessfulEvent {
  private final VerifyCodeResponse mResponse;

  public VerifyCodeSuccessfulEvent(VerifyCodeResponse response) {
    mResponse = response;
  }

  public VerifyCodeResponse getResponse() {
    return mResponse;
  }
}
