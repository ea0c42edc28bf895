/*
 * Carries an item together with its counts of likes, likes by users without a name, comments and
 * Weibo comments, plus its website name, thumbnail URLs, and an optional reason and display time.
 * The three constructors chain, each adding one optional field on top of the previous one, and any
 * field left out stays null. The display time falls back to the item's creation time when none was
 * given.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;
import java.util.List;

public class MobileItemInfo {

    private MobileReason reason;

    private Date displayTime;

    private MobileItem item;

    private int numUsersLikeIt;

    private int numUsersWithoutNameLikeIt;

    private int numUsersCommentIt;

    private String websiteName;

    /**
     * MobileReaderModule compares this list's size with its image threshold, so the list must be
     * non-null for items laid out there.
     */
    private List<String> thumbnailUrls;

    private int numWeiboCommentIt;

    MobileItemInfo() {
    }

    public MobileItemInfo(MobileItem item, int numUsersLikeIt, int numUsersWithoutNameLikeIt, int numUsersCommentIt,
            int numWeiboCommentIt, String websiteName, List<String> thumbnailUrls) {
        this.item = item;
        this.numUsersLikeIt = numUsersLikeIt;
        this.numUsersWithoutNameLikeIt = numUsersWithoutNameLikeIt;
        this.numUsersCommentIt = numUsersCommentIt;
        this.websiteName = websiteName;
        this.thumbnailUrls = thumbnailUrls;
        this.numWeiboCommentIt = numWeiboCommentIt;
    }

    /**
     * Delegates to the base constructor and then sets the reason; the display time stays null.
     */
    public MobileItemInfo(MobileItem item, int numUsersLikeIt, int numUsersWithoutNameLikeIt,
            int numUsersCommentIt, int numWeiboCommentIt, String websiteName, MobileReason reason,
            List<String> thumbnailUrls) {
        this(item, numUsersLikeIt, numUsersWithoutNameLikeIt, numUsersCommentIt, numWeiboCommentIt, websiteName,
                thumbnailUrls);
        this.reason = reason;
    }

    public MobileItemInfo(MobileItem item, int numUsersLikeIt, int numUsersWithoutNameLikeIt, int numUsersCommentIt,
            int numWeiboCommentIt, String websiteName, MobileReason reason, List<String> thumbnailUrls,
            Date displayTime) {
        this(item, numUsersLikeIt, numUsersWithoutNameLikeIt, numUsersCommentIt, numWeiboCommentIt, websiteName,
                reason, thumbnailUrls);
        this.displayTime = displayTime;
    }

    public MobileItem getItem() {
        return item;
    }

    public int getNumUsersLikeIt() {
        return numUsersLikeIt;
    }

    public int getNumUsersWithoutNameLikeIt() {
        return numUsersWithoutNameLikeIt;
    }

    public int getNumUsersCommentIt() {
        return numUsersCommentIt;
    }

    public int getNumWeiboCommentIt() {
        return numWeiboCommentIt;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public MobileReason getReason() {
        return reason;
    }

    public List<String> getThumbnailUrls() {
        return thumbnailUrls;
    }

    public Date getDisplayTime() {
        // Falls back to the item's creation time when no display time was set, as with the first
        // two constructors. If both are null the result is null, and a null item here throws.
        return displayTime == null ? item.getCreationTime() : displayTime;
    }

    @Override
    public String toString() {
        return "MobileItemInfo [item=" + item + ", numUsersLikeIt=" + numUsersLikeIt
                + ", numUsersWithoutNameLikeIt=" + numUsersWithoutNameLikeIt + ", numUsersCommentIt="
                + numUsersCommentIt + ", numWeiboCommentIt=" + numWeiboCommentIt + ", websiteName=" + websiteName
                + ", reason=" + reason + ", thumbnailUrls=" + thumbnailUrls + ", displayTime=" + displayTime + "]";
    }

}
