package com.qualeto.model.domain.mobile;

/**
 * A group of users; only carried along, never read.
 */
public class MobileUserGroup {

    private String id;

    private String name;

    MobileUserGroup() {
    }

    public MobileUserGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * toString is the only place that reads id and name.
     */
    @Override
    public String toString() {
        return "MobileUserGroup [id=" + id + ", name=" + name + "]";
    }
}
