/*
 * Describes a collection folder by name, privacy setting and thumbnail URL; name and privacy can
 * be changed after construction, while the thumbnail URL is fixed.
 */
package com.qualeto.model.domain.mobile;

public class MobileCollectionFolder {

    private String folderName;

    private MobilePrivacy privacy;

    private String thumbnailUrl;

    /**
     * Package-private and leaves all three fields null.
     */
    MobileCollectionFolder() {
    }

    public MobileCollectionFolder(String folderName, MobilePrivacy privacy, String thumbnailUrl) {
        this.folderName = folderName;
        this.privacy = privacy;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public MobilePrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(MobilePrivacy privacy) {
        this.privacy = privacy;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public String toString() {
        return "MobileCollectionFolder [folderName=" + folderName + ", privacy=" + privacy + ", thumbnailUrl="
                + thumbnailUrl + "]";
    }
}
