/*
 * Builds comment tabs as CommentTabView instances, each labelled with the count stored at its
 * index in commentCounts. setCommentCount writes at the ordinal of a CommentListType, so the order
 * of the list must follow the order of the enum constants.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.activity.domain.CommentListType;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.CommentTabView;
import com.qualeto.android.view.TabView;

import java.util.List;

public class CommentTabAdapter extends TabPageIndicator.TabAdapter {

    private List<Long> commentCounts;
    private ImageLoader imageLoader;

    public CommentTabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams, List<Long> commentCounts, ImageLoader imageLoader) {
        super(context, tabLayoutParams);
        this.commentCounts = commentCounts;
        this.imageLoader = imageLoader;
    }

    protected TabView getView(int index, CharSequence title, int maxTabWidth) {
        CommentTabView commentTabView = new CommentTabView(context, index, maxTabWidth, title, imageLoader);
        commentTabView.setCommentCount(String.valueOf(commentCounts.get(index)));
        return commentTabView;
    }

    public void setCommentCount(CommentListType type, long cnt) {
        // Only the stored value changes. Tabs already built keep their old count until getView
        // builds a new tab for that index.
        commentCounts.set(type.ordinal(), cnt);
    }
}
