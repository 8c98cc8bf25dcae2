package com.garsavex.activities.placedetail.poi.feedback;

/**
 * The photos of the place: whether the cover photo is wrong, and the media id of a photo the user
 * uploaded instead (0 for none).
 */
public class PhotosItem extends PoiFeedbackItem {

    private boolean mCoverPhotoIncorrect;
    private int mUploadMediaId;

    public PhotosItem(String name, int iconResId, int contentSourceId) {
        super(PoiFeedbackItemType.PHOTOS, name, iconResId, "", contentSourceId);
    }

    public boolean isCoverPhotoIncorrect() {
        return mCoverPhotoIncorrect;
    }

    public void setCoverPhotoIncorrect(boolean coverPhotoIncorrect) {
        mCoverPhotoIncorrect = coverPhotoIncorrect;
    }

    public int getUploadMediaId() {
        return mUploadMediaId;
    }

    public void setUploadMediaId(int uploadMediaId) {
        mUploadMediaId = uploadMediaId;
    }
}
