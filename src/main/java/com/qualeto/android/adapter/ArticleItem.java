/*
 * View holder for one article row. display fills the title, site name, relative time, summed like
 * and comment counts, thumbnails and an optional reason strip, then reapplies day or night
 * resources. Subclasses override displayImage to change how thumbnails are filled. The reason
 * strip is inflated the first time a displayed item has a reason and is reused for later items
 * shown in the same row.
 */
package com.qualeto.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageDisplayPolicy;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemInfo;

public class ArticleItem extends SkinViewHolder {

	private TextView title;
	private TextView webSiteName;
	private TextView displayTime;
	private TextView itemNumLikes;
	private TextView numComments;
	private ImageView contentThumbnail;

	private LinearLayout contentLayout;

	/**
	 * Stays null until the row first shows an item that carries a reason; after that it lives as
	 * long as this holder.
	 */
	private ArticleItemReason articleItemReason;

	public ArticleItem(View itemView) {
		super(itemView);
		title = (TextView) itemView.findViewById(R.id.title);
		webSiteName = (TextView) itemView.findViewById(R.id.web_site_name);
		displayTime = (TextView) itemView.findViewById(R.id.display_time);
		itemNumLikes = (TextView) itemView.findViewById(R.id.item_num_likes);
		numComments = (TextView) itemView.findViewById(R.id.num_comments);
		contentThumbnail = (ImageView) itemView
				.findViewById(R.id.content_thumbnail);

		contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
	}

	public void display(ImageLoader imageLoader, MobileItemInfo itemInfo,
			int position, ImageDisplayPolicy displayPolicy,
			boolean alwaysHideWebSiteName, boolean alwaysHideDisplayTime) {
		MobileItem item = itemInfo.getItem();

		title.setText(item.getMetadata());

		// The flags only force hiding; when false the view is asked to be visible, and
		// Utils.setViewText decides with the text.
		int webSiteNameVisibility = alwaysHideWebSiteName ? View.GONE
				: View.VISIBLE;
		Utils.setViewText(webSiteName, itemInfo.getWebsiteName(),
				webSiteNameVisibility);

		int displayTimeVisibility = alwaysHideDisplayTime ? View.GONE
				: View.VISIBLE;
		Utils.setViewText(displayTime,
				Utils.calcDisplayTime(itemInfo.getDisplayTime()),
				displayTimeVisibility);

		// Likes from named and anonymous users are added, so 3 named plus 2 anonymous shows 5.
		Utils.setViewNum(itemNumLikes,
				itemInfo.getNumUsersLikeIt()
						+ itemInfo.getNumUsersWithoutNameLikeIt());
		// Both reported comment counts are added into the single number shown.
		Utils.setViewNum(numComments, itemInfo.getNumUsersCommentIt()
				+ itemInfo.getNumWeiboCommentIt());

		displayImage(imageLoader, itemInfo, displayPolicy);

		// display reason
		if (itemInfo.getReason() != null && articleItemReason == null) {
			articleItemReason = new ArticleItemReason(contentLayout);
		}
		// Once built, display runs even when the reason is null, so a reused row hides the strip
		// left over from an earlier item.
		if (articleItemReason != null) {
			articleItemReason.display(imageLoader, itemInfo.getReason());
		}

		// The row's list position is stored as a tag on the content layout.
		contentLayout.setTag(position);
		// Skin resources are applied after the content is set, so every view gets the current
		// mode's colors and backgrounds.
		updateSkins(imageLoader.skinMode());
	}

	/**
	 * Default single-thumbnail rendering; the policy decides how the URL is shown in the one image
	 * view.
	 */
	protected void displayImage(ImageLoader imageLoader,
			MobileItemInfo itemInfo, ImageDisplayPolicy displayPolicy) {
		MobileItem item = itemInfo.getItem();
		displayPolicy.updateImage(imageLoader, contentThumbnail,
				item.getThumbnailUrl());
	}

	@Override
	protected void updateResources(SkinMode skinMode) {
		// Each call picks the first resource in day mode and the second otherwise, based on
		// skinMode.
		Utils.updateViewBackgroundResource(contentLayout,
				R.drawable.round_corner_item_single_bg,
				R.drawable.round_corner_item_single_bg_night, skinMode);
		Utils.updateViewBackgroundResource(itemNumLikes, R.drawable.ic_unliked,
				R.drawable.ic_unliked_night, skinMode);
		Utils.updateViewBackgroundResource(numComments, R.drawable.ic_comment,
				R.drawable.ic_comment_night, skinMode);

		Utils.updateTextColor(title, R.color.color_7, R.color.color_4, skinMode);
		Utils.updateTextColor(webSiteName, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(displayTime, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(itemNumLikes, R.color.color_8, R.color.color_9,
				skinMode);
		Utils.updateTextColor(numComments, R.color.color_8, R.color.color_9, skinMode);
	}

}
