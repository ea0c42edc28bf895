/*
 * Holds one Weibo comment: the commenter's Weibo avatar and name, a screen name on this service, a
 * verified flag, the text and the comment time. All of these are set by the public constructor and
 * are read-only afterwards.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A comment from Weibo; qualetoScreenName is kept as a separate field alongside the Weibo name.
 */
public class MobileWeiboComment {
    private String weiboAvatar;

    private String weiboName;

    private String qualetoScreenName;

    private boolean isVerified;

    private String content;

    private Date commentTime;

    /**
     * Package-private and leaves all fields null or false.
     */
    MobileWeiboComment() {
    }

    public MobileWeiboComment(String weiboAvatar, String weiboName, String qualetoScreenName, boolean isVerified,
            String content, Date commentTime) {
        this.weiboAvatar = weiboAvatar;
        this.weiboName = weiboName;
        this.qualetoScreenName = qualetoScreenName;
        this.isVerified = isVerified;
        this.content = content;
        this.commentTime = commentTime;
    }

    public String getWeiboAvatar() {
        return weiboAvatar;
    }

    public String getWeiboName() {
        return weiboName;
    }

    public String getQualetoScreenName() {
        return qualetoScreenName;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public String getContent() {
        return content;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    @Override
    public String toString() {
        return "MobileWeiboComment [weiboAvatar=" + weiboAvatar + ", weiboName=" + weiboName + ", qualetoScreenName="
                + qualetoScreenName + ", isVerified=" + isVerified + ", content=" + content + ", commentTime="
                + commentTime + "]";
    }

}
