/*
 * Adapts a list of comment items to rows built from the comment_list_item layout. Each new row
 * gets a CommentItemHolder, which looks up its child views once and is kept as the row's tag so
 * that recycled rows reuse it. getView takes the item at the position, hands it and the holder to
 * the subclass's displayComment to fill in the content, and then applies the image loader's
 * current skin mode to the row. setCommentList either adds items to the end of the held list or
 * replaces the list, and then redraws the list.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public abstract class CommentListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ImageLoader imageLoader;
    /**
     * Starts as an empty list. After a call to setCommentList without append, it is the caller's
     * own list object, so later appends and removals change that list.
     */
    protected List<T> commentDetails;
    private LayoutInflater inflater;

    /**
     * Holds the views of one comment row, found once when the row is inflated. updateResources
     * swaps the container and comment backgrounds and three text colors between their day and
     * night resources for the given mode.
     */
    protected static final class CommentItemHolder extends SkinViewHolder {
        protected ImageView avatar;
        protected TextView screenName;
        protected TextView creationTime;
        protected SectionClickableTextView comment;
        protected TextView numLikes;
        protected RelativeLayout container;

        private CommentItemHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            screenName = (TextView) view.findViewById(R.id.screen_name);
            creationTime = (TextView) view.findViewById(R.id.creation_time);
            comment = (SectionClickableTextView) view.findViewById(R.id.comment_content);
            numLikes = (TextView) view.findViewById(R.id.num_comment_likes);
            container = (RelativeLayout) view.findViewById(R.id.container);
        }

        @Override
        public void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg_normal,
                    R.drawable.round_corner_item_single_bg_normal_night, skinMode);
            Utils.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_9, skinMode);
            Utils.updateTextColor(creationTime, R.color.light_black, R.color.color_9, skinMode);
            Utils.updateTextColor(comment, R.color.text_content, R.color.color_4, skinMode);
            Utils.updateViewBackgroundResource(comment, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night, skinMode);
        }
    }

    public CommentListAdapter(Context context) {
        this.context = context;
        // Taken from the RoboGuice injector for this context. Besides loading avatars in
        // subclasses, it supplies the skin mode that getView applies to each row.
        imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
        commentDetails = new ArrayList<T>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return commentDetails.size();
    }

    @Override
    public T getItem(int position) {
        return commentDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the slot in the list and not the comment
        // in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentItemHolder vHolder;
        // A null convertView means the list has no row to recycle. Otherwise the row already
        // carries a holder in its tag, set on the line that inflated it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            vHolder = new CommentItemHolder(convertView);
            convertView.setTag(vHolder);
        } else {
            vHolder = (CommentItemHolder) convertView.getTag();
        }
        T commentDetail = getItem(position);

        // Content is filled in first and the skin after it. updateSkins restyles the row only when
        // the mode differs from the one last recorded on it.
        displayComment(commentDetail, vHolder);

        vHolder.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    protected abstract void displayComment(T commentDetail, CommentItemHolder vHolder);

    public void setCommentList(List<T> commentDetails, boolean append) {
        // With append, 10 held items plus 5 new ones give a count of 15. Without it, the count
        // becomes the size of the new list.
        if (append)
            this.commentDetails.addAll(commentDetails);
        else
            this.commentDetails = commentDetails;
        notifyDataSetChanged();
    }
}
