package com.qualeto.android.adapter;

import android.content.Context;

import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileWeiboComment;

public class WeiboCommentListAdapter extends CommentListAdapter<MobileWeiboComment> {

	public WeiboCommentListAdapter(Context context) {
		super(context);
	}

	@Override
	protected void displayComment(MobileWeiboComment commentDetail, CommentItemHolder vHolder) {
		imageLoader.displayRoundImage(commentDetail.getWeiboAvatar(), vHolder.avatar);
		// The avatar and name show the Weibo identity, but both are tagged with the Qualeto screen
		// name. The comment text and container carry the whole comment.
		vHolder.avatar.setTag(commentDetail.getQualetoScreenName());
		vHolder.screenName.setText(commentDetail.getWeiboName());
		vHolder.screenName.setTag(commentDetail.getQualetoScreenName());
		
		vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getCommentTime()));
		vHolder.comment.setText(commentDetail.getContent());
		vHolder.comment.setTag(commentDetail);
		vHolder.container.setTag(commentDetail);
	}

}
