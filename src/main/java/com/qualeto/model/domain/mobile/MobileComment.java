/*
 * Holds one comment by a MobileUser on a MobileItem, with its text and time. repliedCommentId
 * links a reply to its parent by id, not by reference, so finding the parent means looking up the
 * comment with that id. Values come only from the public constructor; the package-private one
 * leaves every field null for field-level binding.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * repliedCommentId is null unless the comment replies to another one.
 */
public class MobileComment {

    private String id;

    private MobileUser user;

    private MobileItem item;

    private String content;

    /**
     * java.util.Date is mutable and getCommentTime returns this same instance, so a caller that
     * changes it changes the comment.
     */
    private Date commentTime;

    private String repliedCommentId;

    MobileComment() {
    }

    public MobileComment(String id, MobileUser user, MobileItem item, String content, Date commentTime,
            String repliedCommentId) {
        this.id = id;
        this.user = user;
        this.item = item;
        this.content = content;
        this.commentTime = commentTime;
        this.repliedCommentId = repliedCommentId;
    }

    public String getId() {
        return id;
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileItem getItem() {
        return item;
    }

    public String getContent() {
        return content;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public String getRepliedCommentId() {
        return repliedCommentId;
    }

    @Override
    public String toString() {
        return "MobileComment [id=" + id + ", user=" + user + ", item=" + item + ", content=" + content
                + ", commentTime=" + commentTime + ", repliedCommentId=" + repliedCommentId + "]";
    }
}
