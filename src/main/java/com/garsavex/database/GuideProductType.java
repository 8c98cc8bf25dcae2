package com.garsavex.database;

/**
 * Product tier of a guide. The id is stored in the productType column of the guide table and is
 * sent by the server.
 */
public enum GuideProductType {
    /**
     * The small (free or basic) edition of a guide.
     */
    MINI(1),
    /**
     * The full edition of a guide.
     */
    PREMIUM(2);

    private final int mId;

    GuideProductType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the type with this id; MINI for unknown ids
     */
    public static GuideProductType valueOf(int id) {
        for (GuideProductType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return MINI;
    }
}
