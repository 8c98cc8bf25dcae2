package com.garsavex.account;

/**
 * Posted when a device was deactivated.
 */
public class DeactivateDeviceSuccessfulEvent {
  public DeactivateDeviceSuccessfulEvent() {
  }
}
