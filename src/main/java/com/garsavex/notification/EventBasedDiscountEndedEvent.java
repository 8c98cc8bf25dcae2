package com.garsavex.notification;

/**
 * Posted when the event based discount of the server config ends.
 */
public class EventBasedDiscountEndedEvent {
  public EventBasedDiscountEndedEvent() {
  }
}
