/*
 * ListView adapter that shows comments as a chat-style conversation. Rows alternate sides by
 * position: positions 0, 2, 4 put the avatar on the left, and 1, 3, 5 put it on the right. The
 * bubble background depends on the side, the day or night mode, and whether the comment's user
 * equals the logged-in user. A margin is left on the side away from the avatar. Rows are recycled
 * through a holder stored as the view's tag. Tags carry the screen name and the comment detail,
 * and skins are reapplied last.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * 评论对话样式列表，每个对话中一个对话框表示
 */
public class CommentDialogAdapter extends
		ArrayAdapter<MobileCommentDetail> {

	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	/**
	 * Pixel margin placed on the bubble's side opposite the avatar, so alternating bubbles are
	 * indented from different edges.
	 */
	private int itemEndMargin;
	/**
	 * Compared with each comment's user through equals to choose the "mine" backgrounds; if it is
	 * null, the equals contract yields false and no comment gets them.
	 */
	private MobileUser loginUser;

	public CommentDialogAdapter(Context ctx, ArrayList<MobileCommentDetail> dialogs, MobileUser loginUser) {
		// The resource id is 0 because getView inflates its own layout and never uses
		// ArrayAdapter's default view creation.
		super(ctx, 0, dialogs);
		mInflater = LayoutInflater.from(ctx);
		imageLoader = RoboGuice.getInjector(ctx).getInstance(
				ImageLoader.class);
		itemEndMargin = ctx.getResources().getDimensionPixelOffset(
				R.dimen.comment_dialog_item_end_margin);
		this.loginUser = loginUser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentDialogItemHolder vholder;
		// A new row is inflated and given a holder only when there is no recycled view; otherwise
		// the holder is read back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_list_item, parent,
					false);
			vholder = new CommentDialogItemHolder(convertView);
			convertView.setTag(vholder);
		} else {
			vholder = (CommentDialogItemHolder) convertView.getTag();
		}

		final MobileCommentDetail dialog = getItem(position);
		MobileUser user = dialog.getComment().getUser();
		// 偶数靠左，奇数靠右
		if (position % 2 == 0) {
			// Both avatar layouts are set every time, because a recycled row may last have shown
			// the other side.
			vholder.avatarLayoutLeft.setVisibility(View.VISIBLE);
			vholder.avatarLayoutRight.setVisibility(View.GONE);

			vholder.avatarLayoutLeft.setTag(user.getScreenName());
			imageLoader.displayAvatar(
					dialog.getComment().getUser()
							.getImageName(), vholder.avatarLeft);
			//如果是自己的评论，使用不同的背景
			if (imageLoader.isDayMode()) {
				vholder.contentContainer
					.setBackgroundResource(dialog.getComment().getUser().equals(loginUser) 
							? R.drawable.dialog_mine_bg_left 
							: R.drawable.dialog_bg_left);
			} 
			else {
				vholder.contentContainer
				.setBackgroundResource(dialog.getComment().getUser().equals(loginUser) 
						? R.drawable.dialog_mine_bg_left_night
						: R.drawable.dialog_bg_left_night);
			}

			((ViewGroup.MarginLayoutParams) vholder.contentContainer
					.getLayoutParams()).setMargins(0, 0, itemEndMargin, 0);
		} else {
			// Mirror of the even branch: right avatar shown, left hidden, with the right-side
			// bubble backgrounds.
			vholder.avatarLayoutRight.setVisibility(View.VISIBLE);
			vholder.avatarLayoutLeft.setVisibility(View.GONE);

			vholder.avatarLayoutRight.setTag(user.getScreenName());
			imageLoader.displayAvatar(
					dialog.getComment().getUser()
							.getImageName(), vholder.avatarRight);
			//如果是自己的评论，使用不同的背景
			if (imageLoader.isDayMode()) {
				vholder.contentContainer
				.setBackgroundResource(dialog.getComment().getUser().equals(loginUser)
						? R.drawable.dialog_mine_bg_right
						: R.drawable.dialog_bg_right);
			}
			else {
				vholder.contentContainer
				.setBackgroundResource(dialog.getComment().getUser().equals(loginUser)
						? R.drawable.dialog_mine_bg_right_night
						: R.drawable.dialog_bg_right_night);
			}
			((ViewGroup.MarginLayoutParams) vholder.contentContainer
					.getLayoutParams()).setMargins(itemEndMargin, 0, 0, 0);
		}

		vholder.screenName.setText(dialog.getComment().getUser()
				.getScreenName());
		// The screen name is stored as a tag on this view as well as on the visible avatar layout.
		vholder.screenName.setTag(user.getScreenName());
		vholder.createTime.setText(Utils.calcDisplayTime(dialog.getComment()
				.getCommentTime()));
		TextUtil.setDialogCommentContent(vholder.comment, dialog.getComment()
				.getContent());

		// The like count is drawn with whether the login user already liked it and with the
		// current skin mode.
		TextUtil.setNum(vholder.numLikes, dialog.getLikeCount(),
				dialog.isLikedByLogin(), imageLoader.skinMode());

		// The whole comment detail is kept on the bubble's tag, so a handler holding the view can
		// get the comment.
		vholder.contentContainer.setTag(dialog);

		// Row-level skin resources are applied after all content and backgrounds are set.
		vholder.updateSkins(imageLoader.skinMode());

		return convertView;
	}

	/**
	 * Holds both avatar sides, since each recycled row can switch between left and right layouts.
	 */
	private final static class CommentDialogItemHolder extends SkinViewHolder {

		FrameLayout avatarLayoutRight;
		ImageView avatarRight, avatarRightBorder;
		FrameLayout avatarLayoutLeft;
		ImageView avatarLeft, avatarLeftBorder;
		TextView screenName;
		TextView createTime;
		TextView comment;
		TextView numLikes;
		RelativeLayout container;
		RelativeLayout contentContainer;

		CommentDialogItemHolder(View v) {
			super(v);
			avatarLayoutRight = (FrameLayout) v
					.findViewById(R.id.avatar_layout_right);
			avatarRight = (ImageView) v.findViewById(R.id.avatar_right);
			avatarRightBorder = (ImageView) v
					.findViewById(R.id.avatar_border_right);
			avatarLayoutLeft = (FrameLayout) v
					.findViewById(R.id.avatar_layout_left);
			avatarLeft = (ImageView) v.findViewById(R.id.avatar_left);
			avatarLeftBorder = (ImageView) v
					.findViewById(R.id.avatar_border_left);
			screenName = (TextView) v.findViewById(R.id.screen_name);
			createTime = (TextView) v.findViewById(R.id.create_time);
			comment = (TextView) v.findViewById(R.id.comment);
			numLikes = (TextView) v.findViewById(R.id.num_likes);
			// The root of dialog_list_item must be a RelativeLayout for this cast to succeed.
			container = (RelativeLayout) v;
			contentContainer = (RelativeLayout) v
					.findViewById(R.id.content_container);
		}

		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(container, R.color.list_bg_color,
					R.color.color_6, skinMode);
			Utils.updateViewBackgroundResource(avatarRightBorder,
					R.drawable.avatar_border, R.drawable.avatar_border_night,
					skinMode);
			Utils.updateViewBackgroundResource(avatarLeftBorder,
					R.drawable.avatar_border, R.drawable.avatar_border_night,
					skinMode);
			Utils.updateTextColor(screenName, R.color.comment_screen_name,
					R.color.color_9, skinMode);
			Utils.updateTextColor(comment, R.color.color_14, R.color.color_4,
					skinMode);
			Utils.updateTextColor(createTime, R.color.color_10, R.color.color_9,
					skinMode);
			Utils.updateTextColor(numLikes, R.color.color_8, R.color.color_9,
					skinMode);
		}

	}

}
