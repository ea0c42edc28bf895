/*
 * Describes one site category by id, display name and image address, all fixed at construction;
 * the no-argument constructor leaves them null so a field-binding mapper can fill them.
 */
package com.qualeto.model.domain.mobile;

/**
 * A category of a site; the reader shows one channel per category.
 */
public class MobileSiteCategory {

    private String id;

    private String name;

    private String imageUrl;

    MobileSiteCategory() {
    }

    public MobileSiteCategory(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "MobileSiteCategory [id=" + id + ", name=" + name + ", imageUrl=" + imageUrl + "]";
    }
}
