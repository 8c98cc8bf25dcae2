package com.garsavex.models;

/**
 * The kind of a package deal; id is the server's package type id.
 */
public enum PackageType {
    STANDARD(1),
    GIFT_PACKAGE(2),
    /**
     * A single guide shown like a package in the store; never sent by the server.
     */
    SINGLE_GUIDE_FAKE(3);

    private final int mId;

    PackageType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the type with this id; STANDARD for unknown ids
     */
    public static PackageType valueOf(int id) {
        for (PackageType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return STANDARD;
    }
}
