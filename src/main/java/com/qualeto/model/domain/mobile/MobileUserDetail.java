/*
 * Collects counts about a user together with a map from bound social apps to the user's names on
 * them. The constructor sets each field once and getters read them back. The map is kept and
 * returned as the same object, so whoever built it can still change what getAppUserNames shows.
 */
package com.qualeto.model.domain.mobile;

import java.util.Map;

/**
 * An app is bound when it is a key of appUserNames; the value is the user's name there.
 */
public class MobileUserDetail {

    private Map<MobileSocialConnectApp, String> appUserNames;

    private int numFollowings;

    private int numFans;

    private int numCommentLikesByOthers;

    MobileUserDetail() {
    }

    public MobileUserDetail(Map<MobileSocialConnectApp, String> appUserNames, int numFollowings, int numFans,
            int numCommentLikesByOthers) {
        // Stored as given; null is accepted and is not replaced with an empty map.
        this.appUserNames = appUserNames;
        this.numFollowings = numFollowings;
        this.numFans = numFans;
        this.numCommentLikesByOthers = numCommentLikesByOthers;
    }

    public Map<MobileSocialConnectApp, String> getAppUserNames() {
        return appUserNames;
    }

    public int getNumFollowings() {
        return numFollowings;
    }

    public int getNumFans() {
        return numFans;
    }

    public int getNumCommentLikesByOthers() {
        return numCommentLikesByOthers;
    }

    @Override
    public String toString() {
        return "MobileUserDetail [appUserNames=" + appUserNames + ", numFollowings=" + numFollowings + ", numFans="
                + numFans + ", numCommentLikesByOthers=" + numCommentLikesByOthers + "]";
    }
}
