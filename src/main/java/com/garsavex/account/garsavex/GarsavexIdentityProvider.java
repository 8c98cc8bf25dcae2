package com.garsavex.account.garsavex;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.Map;

/**
 * E-mail and password sign-in. The password is sent as the "password" form field.
 */
public class GarsavexIdentityProvider implements IdentityProvider {

  private static final long serialVersionUID = 1L;

  public static final String UNIQUE_PROVIDER_NAME = "garsavex";

  private final String mPassword;

  public GarsavexIdentityProvider(String password) {
    mPassword = password;
  }

  @Override
  public String getUniqueProviderName() {
    return UNIQUE_PROVIDER_NAME;
  }

  @Override
  public Map<String, String> getUnmodifiableIdentityDataMap() {
    return Collections.singletonMap("password", mPassword != null ? mPassword : "");
  }

  @Override
  public Authenticator newAuthenticator() {
    return new GarsavexAuthenticator(mPassword);
  }

  @Override
  public String toString() {
    return "GarsavexIdentityProvider{}";
  }
}
