package com.ixnenex.droidutils.gallery;

/**
 * One MediaStore image or thumbnail. The ids are decimal strings of MediaStore row ids, the URIs
 * file paths.
 */
public class PhotoItem {

    private String imageId;
    private String fullImageUri;
    private String thumbnailId;
    private String thumbnailUri;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getFullImageUri() {
        return fullImageUri;
    }

    public void setFullImageUri(String fullImageUri) {
        this.fullImageUri = fullImageUri;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
