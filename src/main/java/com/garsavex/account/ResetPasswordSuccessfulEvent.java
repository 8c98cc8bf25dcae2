package com.garsavex.account;

/**
 * Posted when the password was reset.
 */
public class ResetPasswordSuccessfulEvent {
  public ResetPasswordSuccessfulEvent() {
  }
}
