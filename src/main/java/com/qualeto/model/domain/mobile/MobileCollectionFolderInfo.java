/*
 * Extends the folder description with a collection count that is fixed at construction.
 */
package com.qualeto.model.domain.mobile;

public class MobileCollectionFolderInfo extends MobileCollectionFolder {

    private long collectionCount;

    MobileCollectionFolderInfo() {
        super();
    }

    public MobileCollectionFolderInfo(String folderName, MobilePrivacy privacy, String thumbnailUrl,
            long collectionCount) {
        super(folderName, privacy, thumbnailUrl);
        this.collectionCount = collectionCount;
    }

    public long getCollectionCount() {
        return collectionCount;
    }

    @Override
    public String toString() {
        // Reads the inherited fields through getters because they are private in the parent, and
        // keeps the parent's class name as the label.
        return "MobileCollectionFolder [folderName=" + getFolderName() + ", privacy=" + getPrivacy() + ", thumbnailUrl="
                + getThumbnailUrl() + ", collectionCount=" + collectionCount + "]";
    }

}
