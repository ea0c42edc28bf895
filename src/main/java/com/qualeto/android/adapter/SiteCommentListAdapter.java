/*
 * Fills comment rows from MobileCommentDetail: avatar, screen name, display time, like count, and
 * comment text in which each match of the mention pattern becomes a clickable colored span.
 * createIntent returns null here. Subclasses can override it to give each span an intent for the
 * user it names. removeComment drops the first comment with a given id, and addFirstComment puts a
 * comment at the top, and both redraw the list.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.R;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Iterator;
import java.util.regex.Matcher;

public class SiteCommentListAdapter extends CommentListAdapter<MobileCommentDetail> {

    public SiteCommentListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void displayComment(MobileCommentDetail commentDetail, CommentItemHolder vHolder) {
        MobileUser user = commentDetail.getComment().getUser();
        imageLoader.displayRoundAvatar(user.getImageName(), vHolder.avatar);
        vHolder.avatar.setTag(user.getScreenName());
        vHolder.screenName.setText(user.getScreenName());
        vHolder.screenName.setTag(user.getScreenName());

        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getComment().getCommentTime()));
        TextUtil.setNum(vHolder.numLikes, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(),imageLoader.skinMode());

        // The row may be recycled. The text is built by appending, so without this reset the text
        // of the previous comment would stay in front of the new one.
        vHolder.comment.setText("");
        // Match indices refer to this trimmed string, so the substrings must be cut from it and
        // not from the raw content.
        String pureContent = commentDetail.getComment().getContent().trim();
        Matcher matcher = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(pureContent);
        int head = 0;
        // The loop alternates plain text and spans. If the trimmed text is 10 characters long and
        // the only match spans [3,7), then [0,3) is appended plain, the span is appended, head
        // becomes 7, and [7,10) is appended after the loop. Text with no match is appended whole.
        while (matcher.find()) {
            // head----start
            vHolder.comment.append(pureContent.substring(head, matcher.start()));
            // start----end
            appendUserSpan(vHolder.comment, matcher.group(1), R.color.highlight_at_user, true);
            head = matcher.end();
        }

        vHolder.comment.append(pureContent.substring(head));

        vHolder.comment.setTag(commentDetail);
        vHolder.container.setTag(commentDetail);
    }

    private void appendUserSpan(SectionClickableTextView comment, String screenName, int colorResId, boolean at) {
        // With at set, the shown text gets an "@" in front of the captured name. The intent is
        // built from the name without it.
        comment.append(at ? "@" + screenName : screenName, new SectionClickableTextView.SectionClickableSpan(
                context, colorResId, createIntent(screenName)));
    }

    protected Intent createIntent(String screenName) {
        return null;
    }

    /**
     * Removes only the first comment with a matching id. If no comment matches, the list stays
     * unchanged but is still redrawn.
     */
    public void removeComment(String commentId) {
        Iterator<MobileCommentDetail> iterator = commentDetails.iterator();
        while (iterator.hasNext()) {
            MobileCommentDetail next = iterator.next();
            if (next.getComment().getId().equals(commentId)) {
                // The item is removed through the list and not through the iterator, so the break
                // must follow at once. Advancing the iterator again would throw
                // ConcurrentModificationException.
                commentDetails.remove(next);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void addFirstComment(MobileCommentDetail mobileCommentDetail) {
        commentDetails.add(0, mobileCommentDetail);
        notifyDataSetChanged();
    }
}
