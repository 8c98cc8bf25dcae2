package com.garsavex.account;

/**
 * Posted when the sign-up e-mail was sent.
 */
public class SendSignUpEmailSuccessfulEvent {
  public SendSignUpEmailSuccessfulEvent() {
  }
}
