package com.garsavex.notification;

/**
 * Posted when the event based discount of the server config starts.
 */
public class EventBasedDiscountStartedEvent {
  public EventBasedDiscountStartedEvent() {
  }
}
