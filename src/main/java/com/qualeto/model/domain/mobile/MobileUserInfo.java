/*
 * Bundles a MobileUser, its MobileUserDetail and whether the login user follows that user into one
 * value, set only by the public constructor. The user and the detail are held by reference, and a
 * null detail is accepted and returned unchanged.
 */
package com.qualeto.model.domain.mobile;

/**
 * A user with the detail and whether the login user follows them.
 */
public class MobileUserInfo {

    private MobileUser user;

    private MobileUserDetail detail;

    private boolean followed;

    MobileUserInfo() {
    }

    public MobileUserInfo(MobileUser user, MobileUserDetail detail, boolean followed) {
        this.user = user;
        this.detail = detail;
        this.followed = followed;
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileUserDetail getDetail() {
        return detail;
    }

    public boolean isFollowed() {
        return followed;
    }

    @Override
    public String toString() {
        return "MobileUserInfo [user=" + user + ", detail=" + detail + ", followed=" + followed + "]";
    }
}
