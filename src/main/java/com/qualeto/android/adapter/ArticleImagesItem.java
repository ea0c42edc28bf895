/*
 * Article row variant with three thumbnail slots instead of the single one. Each slot is filled
 * from the matching entry of the item's thumbnail URL list through the display policy.
 */
package com.qualeto.android.adapter;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileItemInfo;

import java.util.ArrayList;
import java.util.List;

public class ArticleImagesItem extends ArticleItem {

	/**
	 * The add order fixes slots 0, 1 and 2 to thumbnail URLs 0, 1 and 2.
	 */
	private List<ImageView> contentThumbnailViews = new ArrayList<ImageView>(3);

	public ArticleImagesItem(View itemView) {
		super(itemView);
		contentThumbnailViews.add((ImageView) itemView
				.findViewById(R.id.content_thumbnail_0));
		contentThumbnailViews.add((ImageView) itemView
				.findViewById(R.id.content_thumbnail_1));
		contentThumbnailViews.add((ImageView) itemView
				.findViewById(R.id.content_thumbnail_2));
	}

	@Override
	protected void displayImage(ImageLoader imageLoader,
			MobileItemInfo itemInfo, ImageDisplayPolicy displayPolicy) {
		List<String> thumbnailUrls = itemInfo.getThumbnailUrls();
		// The loop always reads three URLs: a list shorter than three throws
		// IndexOutOfBoundsException, and entries past the third are ignored.
		for (int i = 0; i < 3; i++) {
			displayPolicy.updateImage(imageLoader, contentThumbnailViews.get(i),
					thumbnailUrls.get(i));
		}
	}
}
