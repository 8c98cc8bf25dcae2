package com.garsavex.billing;

/**
 * Posted when an item was bought and stored; type is the class of the item (a guide or a package).
 */
public class ItemPurchasedEvent {
  private final Class<?> mType;

  public ItemPurchasedEvent(Class<?> type) {
    mType = type;
  }

  public Class<?> getType() {
    return mType;
  }
}
