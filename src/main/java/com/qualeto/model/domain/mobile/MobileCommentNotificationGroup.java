/*
 * Holds the users who liked one comment. The getter returns the stored list itself, so changes
 * made through it show in this object, and the list stays null when the no-argument constructor is
 * used.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

/**
 * The users who liked one comment.
 */
public class MobileCommentNotificationGroup {

    private List<MobileUser> likedUsers;

    MobileCommentNotificationGroup() {
    }

    public MobileCommentNotificationGroup(List<MobileUser> likedUsers) {
        this.likedUsers = likedUsers;
    }

    public List<MobileUser> getLikedUsers() {
        return likedUsers;
    }

    @Override
    public String toString() {
        return "MobileCommentNotificationGroup [likedUsers=" + likedUsers + "]";
    }
}
