/*
 * Each constant decides through updateImage how an image view reacts to an optional image URL, so
 * callers switch behaviour by choosing a constant.
 */
package com.qualeto.android.activity.domain;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.model.helper.ImageLoader;

public enum ImageDisplayPolicy {
	HIDDEN {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String image) {
			imageView.setVisibility(View.GONE);
		}
	},
	SHOW_ON_LOADED {
		@Override
		public void updateImage(ImageLoader imageLoader, final ImageView imageView, String image) {
			// The view starts gone and this method never makes it visible; a null URL skips the
			// load.
			imageView.setVisibility(View.GONE);
			if (image != null) {
				imageLoader.displayImage(image, imageView, null , 0);
			}
		}
	},
	SHOW {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String image) {
			// A null URL hides the view; otherwise the view is made visible before
			// displayItemImage runs.
			if (image == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayItemImage(image, imageView);
			}
		}
	};

	public abstract void updateImage(ImageLoader imageLoader, ImageView imageView, String image);
}
