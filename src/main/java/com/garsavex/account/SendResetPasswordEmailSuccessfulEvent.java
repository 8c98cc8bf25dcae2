package com.garsavex.account;

/**
 * Posted when the reset-password e-mail was sent.
 */
public class SendResetPasswordEmailSuccessfulEvent {
  public SendResetPasswordEmailSuccessfulEvent() {
  }
}
