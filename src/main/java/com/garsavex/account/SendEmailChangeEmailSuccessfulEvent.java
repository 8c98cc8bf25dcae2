package com.garsavex.account;

/**
 * Posted when the e-mail change e-mail was sent.
 */
public class SendEmailChangeEmailSuccessfulEvent {
  public SendEmailChangeEmailSuccessfulEvent() {
  }
}
