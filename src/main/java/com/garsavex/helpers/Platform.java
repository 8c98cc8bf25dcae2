package com.garsavex.helpers;

/**
 * The platform of a device, as the server identifies it (by platform id, or by partner id for
 * older records).
 */
public enum Platform {
    NONE(-1, -1),
    IOS(1, 1),
    WEB(2, 2),
    ANDROID(3, 3);

    private final int mId;
    private final int mPartnerId;

    Platform(int id, int partnerId) {
        mId = id;
        mPartnerId = partnerId;
    }

    public int getId() {
        return mId;
    }

    public static Platform fromId(int id) {
        for (Platform platform : values()) {
            if (platform.mId == id) {
                return platform;
            }
        }
        return NONE;
    }

    public static Platform fromPartnerId(int partnerId) {
        for (Platform platform : values()) {
            if (platform != NONE && platform.mPartnerId == partnerId) {
                return platform;
            }
        }
        return NONE;
    }
}
