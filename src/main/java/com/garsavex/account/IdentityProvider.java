package com.garsavex.account;

import java.io.Serializable;
import java.util.Map;

/**
 * A way of signing in (e.g. e-mail and password). Kept inside the persisted {@link User}, so it is
 * serializable.
 */
public interface IdentityProvider extends Serializable {

  /**
   * The provider name sent to the server as the "provider" form field.
   */
  String getUniqueProviderName();

  /**
   * The provider's identity data; each entry is sent as a form field on sign-in and sign-up.
   */
  Map<String, String> getUnmodifiableIdentityDataMap();

  /**
   * A new authenticator for this provider.
   */
  Authenticator newAuthenticator();
}
