/*
 * Holds one article as seen by the logged-in user: the item info, whether that user liked or
 * ignored it, the comment shown with it, the comment it replied to, and an action time. Values
 * come in through the public constructor, and only the replied comment can be changed afterwards.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileArticle {

    private MobileItemInfo itemInfo;

    private boolean likedByLoginUser;

    private MobileCommentDetail displayCommentDetail;

    private MobileCommentDetail repliedCommentDetail;

    private Date actionTime;

    private boolean ignoredByLoginUser;

    /**
     * Package-private, so only code in this package can create an instance whose fields are all
     * null or false.
     */
    MobileArticle() {
    }

    public MobileArticle(MobileItemInfo itemInfo, boolean likedByLoginUser, MobileCommentDetail displayCommentDetail,
            MobileCommentDetail repliedCommentDetail, Date actionTime, boolean ignoredByLoginUser) {
        this.itemInfo = itemInfo;
        this.likedByLoginUser = likedByLoginUser;
        this.displayCommentDetail = displayCommentDetail;
        this.repliedCommentDetail = repliedCommentDetail;
        this.actionTime = actionTime;
        this.ignoredByLoginUser = ignoredByLoginUser;
    }

    public MobileItemInfo getItemInfo() {
        return itemInfo;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    public MobileCommentDetail getDisplayCommentDetail() {
        return displayCommentDetail;
    }

    public MobileCommentDetail getRepliedCommentDetail() {
        return repliedCommentDetail;
    }

    public void setRepliedCommentDetail(MobileCommentDetail repliedCommentDetail) {
        this.repliedCommentDetail = repliedCommentDetail;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public boolean isIgnoredByLoginUser() {
        return ignoredByLoginUser;
    }

    @Override
    public String toString() {
        // Nested objects are printed through their own toString, so the output grows with the item
        // info and with both comment details.
        return "MobileArticle [itemInfo=" + itemInfo + ", likedByLoginUser=" + likedByLoginUser
                + ", displayCommentDetail=" + displayCommentDetail + ", repliedCommentDetail="
                + repliedCommentDetail + ", actionTime=" + actionTime + ", ignoredByLoginUser=" + ignoredByLoginUser
                + "]";
    }
}
