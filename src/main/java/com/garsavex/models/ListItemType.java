package com.garsavex.models;

/**
 * How a chapter is shown in a chapter list; id is the listItemTypeId column of the chapter view.
 */
public enum ListItemType {
    UNKNOWN(0),
    CategoryListItem(1),
    LocationListItem(2),
    POIDetailItem(3),
    EssentialsTextItem(4),
    EssentialsQuestionsItem(5),
    GalleryParentItem(6),
    GalleryItem(7),
    WebViewItem(8),
    STUB(9);

    private final int mId;

    ListItemType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the type with this id; UNKNOWN for unknown ids
     */
    public static ListItemType get(int id) {
        for (ListItemType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
