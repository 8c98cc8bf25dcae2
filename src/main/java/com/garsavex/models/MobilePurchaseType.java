package com.garsavex.models;

/**
 * The kind of an in-app sale as the server records it (mobile_purchase_type_id).
 */
public enum MobilePurchaseType {
    BASIC_PAID(1),
    PREMIUM(2),
    PACKAGE(3),
    GIFT_PACKAGE(4);

    private final int mId;

    MobilePurchaseType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public static MobilePurchaseType fromId(int id) {
        for (MobilePurchaseType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return null;
    }
}
