/*
 * ViewPager adapter that shows one image per URL. Each page inflates a gallery layout and starts
 * an asynchronous load with a progress bar and a day or night placeholder. The page's
 * ArticleImageView is recorded by position in imgsMap. Entries are added when a page is
 * instantiated and removed when it is destroyed, so getImgsMap exposes only pages the pager
 * currently holds.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.ArticleImageView;

import java.util.List;

import roboguice.RoboGuice;

public class ArticleImageAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private List<String> imgUrls;
	private ImageLoader imageLoader;
	/**
	 * Keyed by page position; it holds the image view of each live page so callers can reach it
	 * without searching the pager.
	 */
	private SparseArray<ArticleImageView> imgsMap;
	
	public SparseArray<ArticleImageView> getImgsMap() {
		return imgsMap;
	}

	public ArticleImageAdapter(Context context, List<String> imgUrls) {
		inflater = LayoutInflater.from(context);
		imageLoader = RoboGuice.getInjector(context).getInstance(
				ImageLoader.class);
		this.imgUrls = imgUrls;
		imgsMap = new SparseArray<ArticleImageView>();
	}

	@Override
	public int getCount() {
		return imgUrls.size();
	}

	public String getItem(int position) {
		return imgUrls.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The inflated layout is both the page view and the key returned from instantiateItem, so
		// identity comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View imageLayout = inflater.inflate(R.layout.gallery_image_item,
				container, false);
		GalleryItem holder = new GalleryItem();
		holder.bar = (ProgressBar) imageLayout.findViewById(R.id.progress);
		holder.img = (ArticleImageView) imageLayout.findViewById(R.id.img);
		// Instantiating a position again overwrites the earlier entry for that position.
		imgsMap.put(position, holder.img);

		// The placeholder follows the loader's current mode: the normal picture in day mode, the
		// night variant otherwise.
		imageLoader.displayImage(getItem(position), holder.img, holder.bar,
				imageLoader.isDayMode() ? R.drawable.default_item_picture
						: R.drawable.default_item_picture_night);

		container.addView(imageLayout);
		return imageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		imgsMap.remove(position);
		// The object is the layout returned by instantiateItem, so the cast to View always holds.
		container.removeView((View) object);
	}

	/**
	 * Used only while one page is built; it is not kept as a view tag.
	 */
	private static class GalleryItem {
		ProgressBar bar;
		ArticleImageView img;
	}
}
