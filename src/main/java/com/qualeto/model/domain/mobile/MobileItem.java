/*
 * An item with an id, name, metadata string, thumbnail URL and creation time, all fixed once built
 * because there are no setters; getId fulfils the IdModel contract.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItem implements IdModel {

    private String id;

    private String name;

    private String metadata;

    private String thumbnailUrl;

    private Date creationTime;

    MobileItem() {
    }

    /**
     * The creation time given here is what MobileItemInfo.getDisplayTime returns when no display
     * time was set.
     */
    public MobileItem(String id, String name, String metadata, String thumbnailUrl, Date creationTime) {
        this.id = id;
        this.name = name;
        this.metadata = metadata;
        this.thumbnailUrl = thumbnailUrl;
        this.creationTime = creationTime;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        return "MobileItem [id=" + id + ", name=" + name + ", metadata=" + metadata + ", thumbnailUrl="
                + thumbnailUrl + ", creationTime=" + creationTime + "]";
    }

}
