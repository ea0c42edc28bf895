/*
 * Groups the notifications about a single article into item likes, new comments, users to display
 * for the events, and groups of comment notifications. It replaces the inherited flat notification
 * list with these typed lists, so getNotifications always throws, and size counts from the lists
 * instead.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileArticleNotificationAggregate extends MobileNotificationAggregate {

    private MobileArticle article;

    private List<MobileArticleNotification> itemLikeNotifications;

    private List<MobileArticleNotification> newCommentNotifications;

    private List<MobileUser> displayEventUsers;

    private List<MobileCommentNotificationGroup> commentNotificationGroups;

    public MobileArticleNotificationAggregate() {
    }

    public MobileArticleNotificationAggregate(MobileArticle article,
            List<MobileArticleNotification> itemLikeNotifications,
            List<MobileArticleNotification> newCommentNotifications,
            List<MobileUser> displayEventUsers,
            List<MobileCommentNotificationGroup> commentNotificationGroups) {
        this.article = article;
        this.itemLikeNotifications = itemLikeNotifications;
        this.newCommentNotifications = newCommentNotifications;
        this.displayEventUsers = displayEventUsers;
        this.commentNotificationGroups = commentNotificationGroups;
    }

    @Override
    public List<MobileNotification> getNotifications() {
        // Callers must read the typed lists; asking for the flat list throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("getNotifications is no supported by " + getClass());
    }

    @Override
    public int size() {
        // Adds the item likes, the new comments and each comment group's liked-user count; for
        // example, 2 likes, 1 comment and groups with 3 and 0 liked users give 6. The
        // display-event users are not counted. All three lists must be non-null, and the
        // no-argument constructor does not ensure that.
        int size = itemLikeNotifications.size() + newCommentNotifications.size();
        for (MobileCommentNotificationGroup notificationGroup : commentNotificationGroups) {
            size += notificationGroup.getLikedUsers().size();
        }
        return size;
    }

    public MobileArticle getArticle() {
        return article;
    }

    public List<MobileArticleNotification> getItemLikeNotifications() {
        return itemLikeNotifications;
    }

    public List<MobileArticleNotification> getNewCommentNotifications() {
        return newCommentNotifications;
    }

    public List<MobileUser> getDisplayEventUsers() {
        return displayEventUsers;
    }

    public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
        return commentNotificationGroups;
    }

}
