/*
 * Inflates and drives the optional reason strip inside an article row's content layout. The
 * constructor inflates a ViewStub, and display then switches among three states. The strip is
 * hidden when there is no reason, shows a hot-item icon with fixed orange text, or shows a round
 * avatar, screen name and like icon for a similar user. Any other reason type throws a
 * RuntimeException.
 */
package com.qualeto.android.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileHotItemReason;
import com.qualeto.model.domain.mobile.MobileReason;
import com.qualeto.model.domain.mobile.MobileSimilarUserReason;
import com.qualeto.model.domain.mobile.MobileUser;

public class ArticleItemReason {

	private LinearLayout articleResonLayout;

	private ImageView reasonDescPic;
	private ImageView reasonAvatar;
	private TextView reasonDesc;
	private ImageView reasonLikePic;

	/**
	 * Call this at most once per content layout: inflating replaces the stub, so a later lookup of
	 * the stub id finds nothing.
	 */
	public ArticleItemReason(View contentLayout) {
		ViewStub viewStub = (ViewStub) contentLayout
				.findViewById(R.id.article_item_reason_view_stub);
		articleResonLayout = (LinearLayout) viewStub.inflate();
		// The children are looked up after inflation, because only then are they part of the
		// content layout's hierarchy.
		reasonDescPic = (ImageView) contentLayout.findViewById(R.id.reason_desc_pic);
		reasonAvatar = (ImageView) contentLayout.findViewById(R.id.reason_avatar);
		reasonDesc = (TextView) contentLayout.findViewById(R.id.reason_desc);
		reasonLikePic = (ImageView) contentLayout.findViewById(R.id.reason_like_pic);
	}

	public void display(ImageLoader imageLoader, MobileReason reason) {
		if (reason == null) {
			articleResonLayout.setVisibility(View.GONE);
		} else {
			articleResonLayout.setVisibility(View.VISIBLE);
			if (reason instanceof MobileHotItemReason) {
				reasonDescPic.setVisibility(View.VISIBLE);
				reasonAvatar.setVisibility(View.GONE);
				// The hot-item text and its orange color are fixed and do not follow the day or
				// night mode.
				reasonDesc.setText(R.string.reason_today_hot);
				reasonDesc.setTextColor(reasonDesc.getResources().getColor(
						R.color.orange));
				reasonLikePic.setVisibility(View.GONE);
			} else if (reason instanceof MobileSimilarUserReason) {
				reasonDescPic.setVisibility(View.GONE);
				reasonAvatar.setVisibility(View.VISIBLE);

				MobileUser similarUser = ((MobileSimilarUserReason) reason)
						.getUser();
				imageLoader.displayRoundAvatar(similarUser.getImageName(),
						reasonAvatar);
				reasonDesc.setText(similarUser.getScreenName());
				// Unlike the hot-item case, the similar-user name color follows the loader's day
				// or night mode.
				reasonDesc.setTextColor(reasonDesc.getResources().getColor(
						imageLoader.isDayMode() ? R.color.color_8
								: R.color.color_9));
				reasonLikePic.setVisibility(View.VISIBLE);
			} else {
				// Any other reason subtype throws, and the exception propagates out of
				// ArticleItem.display to the caller.
				throw new RuntimeException(
						"Unsupport to display reason type: "
								+ reason.getClass());
			}
		}
	}
}
