/*
 * Wraps a fixed MobileComment with its like count and whether the login user liked it. The two
 * like fields have setters, so a screen can update both after a tap without building a new object;
 * keeping the count and the flag in step is left to the caller.
 */
package com.qualeto.model.domain.mobile;

/**
 * The like count and the login user's like are mutable, so a like can be shown at once.
 */
public class MobileCommentDetail {

    private MobileComment comment;

    private long likeCount;

    private boolean likedByLogin;

    MobileCommentDetail() {
    }

    public MobileCommentDetail(MobileComment comment, long likeCount, boolean likedByLogin) {
        this.comment = comment;
        this.likeCount = likeCount;
        this.likedByLogin = likedByLogin;
    }

    public MobileComment getComment() {
        return comment;
    }

    public long getLikeCount() {
        return likeCount;
    }

    /**
     * Stores the value as given; no check keeps it at zero or above.
     */
    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLikedByLogin() {
        return likedByLogin;
    }

    public void setLikedByLogin(boolean likedByLogin) {
        this.likedByLogin = likedByLogin;
    }

    @Override
    public String toString() {
        return "MobileCommentDetail [comment=" + comment + ", likeCount=" + likeCount + ", likedByLogin="
                + likedByLogin + "]";
    }
}
