/*
 * Holds a user's id, names, image name, description and legacy flag. Identity rests on id alone:
 * equals and hashCode ignore every other field, so two objects with the same id but different
 * names are equal and collapse to one entry in a HashSet or as a map key.
 */
package com.qualeto.model.domain.mobile;

/**
 * Users are equal when their ids are equal.
 */
public class MobileUser {

    private String id;

    private String name;

    private String screenName;

    private String imageName;

    private String description;

    private boolean legacy;

    MobileUser() {
    }

    public MobileUser(String id, String name, String screenName, String imageName, String description,
            boolean legacy) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.imageName = imageName;
        this.description = description;
        this.legacy = legacy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getImageName() {
        return imageName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps this in step with equals treating two null ids as
        // equal.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also accepts subclasses of MobileUser and rejects null, so equals(null)
        // returns false.
        if (!(obj instanceof MobileUser)) {
            return false;
        }
        String otherId = ((MobileUser) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString() {
        return "MobileUser [id=" + id + ", name=" + name + ", screenName=" + screenName + ", imageName="
                + imageName + ", description=" + description + ", legacy=" + legacy + "]";
    }
}
