/*
 * Loads images into ImageViews through AQuery, showing a default drawable while loading and
 * whenever the url or avatar name is null. Each default comes in a day or night variant, chosen
 * from the skin mode stored in PreferencesHelper. The round variants crop the downloaded bitmap to
 * a circle in a callback before it is displayed. Default bitmaps are decoded once per resource id
 * and reused across calls. The constructor also sets AQuery's static limits, which apply to every
 * AQuery callback in the process.
 */
package com.qualeto.android.model.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Constants;

@Singleton
public class ImageLoader{

	private AQuery aq;
	@Inject
	private PreferencesHelper prefHelper;
	
	/**
	 * Cache of decoded default bitmaps keyed by drawable id; entries are never removed.
	 */
	private SparseArray<Bitmap> defaultImages;
	
	@Inject
	public ImageLoader(AQuery aq) {
		this.aq = aq;

		// Static settings: at most 2 concurrent network loads, a timeout of 2000 and 200 cached
		// bitmaps.
		AjaxCallback.setNetworkLimit(2);
		AjaxCallback.setTimeout(2000);
		BitmapAjaxCallback.setCacheLimit(200);
		
		this.defaultImages = new SparseArray<Bitmap>();
	}

	/**
	 * bigThumb chooses the "b" rather than the "m" file prefix in getAvatarPath.
	 */
	public void displayAvatar(String name, ImageView imageView, boolean bigThumb){
		int defaultImgResId;
		if(isDayMode()) {
			defaultImgResId = R.drawable.default_user_avatar;
		} else {
			defaultImgResId = R.drawable.default_user_avatar_night;
		}
		if(name == null) {
			imageView.setImageResource(defaultImgResId);
		} else {
			load(getAvatarPath(name, bigThumb), imageView, null, defaultImgResId);
		}
	}

	public void displayAvatar(String name, ImageView imageView) {
		displayAvatar(name, imageView, false);
	}

	public void displayItemImage(String url, ImageView imageView){
		displayImage(url, imageView, null, isDayMode() ? R.drawable.default_item_picture : R.drawable.default_item_picture_night);
	}
	
	public void displayImage(String url, ImageView imageView, ProgressBar bar, int defaultImgResId){
		if(url==null){
			imageView.setImageResource(defaultImgResId);
		} else {
			load(url, imageView, bar, defaultImgResId);
		}
	}

	public void displayRoundAvatar(String name, ImageView imageView){
		if(name==null){
			imageView.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
		}else {
			createRoundImage(getAvatarPath(name, false), imageView);
		}
	}
	
	public void displayRoundImage(String url, ImageView imageView) {
		if(url==null){
			imageView.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
		} else {
			createRoundImage(url, imageView);
		}
	}
	
	private void createRoundImage(String url,
			ImageView iv) {
		BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

				// Crops to a square of the shorter side taken from the top-left corner: a 300x200
				// bitmap keeps only its region from (0,0) to (200,200).
				int canvasSize = Math.min(bm.getWidth(), bm.getHeight());
				Bitmap result = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(0xff424242);

				// The circle's centre and radius are both half the square side, so it touches all
				// four edges.
				canvas.drawCircle(canvasSize/2f, canvasSize/2f, canvasSize/2f, paint);

				// keep only the bitmap pixels that fall inside the circle
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				Rect rect = new Rect(0, 0, canvasSize, canvasSize);

				canvas.drawBitmap(bm, rect, rect, paint);
				iv.setImageBitmap(result);
			}
		};
		int defaultResId;
		if(isDayMode()) {
			defaultResId = R.drawable.default_round_avatar;
		} else {
			defaultResId = R.drawable.default_round_avatar_night;
		}
		// The preset bitmap is shown in the view until the download finishes.
		cb.preset(getDefaultImage(defaultResId));
		// Memory and file caching are on, no target width is set, and defaultResId is the fallback
		// if loading fails.
		aq.id(iv).image(url, true, true, 0, defaultResId, cb);
	}

	private String getAvatarPath(String name, boolean bigThumb){
		// The name is appended right after the prefix: "abc.jpg" with bigThumb=false gives
		// profile_images/mabc.jpg.
		return System.getProperty("qualeto.server.url", "http://static.server.example/") + "profile_images/" + (bigThumb?"b":"m") + name;
	}

	private void load(String url, ImageView iv, ProgressBar bar, int fallbackId) {
		if(bar != null){
			// The bar is registered on the shared AQuery instance just before the image call, so
			// it tracks that load.
			aq.progress(bar);
		}
		aq.id(iv).image(url, true, true, 0, fallbackId, getDefaultImage(fallbackId), 0);
	}
	
	private Bitmap getDefaultImage(int defaultImgResId){
		Bitmap bitmap;
		// An id of 0 means no default, and no resource is decoded.
		if(defaultImgResId == 0){
			bitmap = null;
		}else{
			bitmap = defaultImages.get(defaultImgResId);
			if(bitmap == null){
				bitmap = BitmapFactory.decodeResource(aq.getContext().getResources(), defaultImgResId);
				defaultImages.put(defaultImgResId, bitmap);
			}
		}
		return bitmap;
	}
	
    public SkinMode skinMode() {
        // Falls back to DAY when nothing is stored; PreferencesHelper caches the value after the
        // first read.
        return this.prefHelper.get(SkinMode.class, Constants.CURRENT_SKIN, SkinMode.DAY);
    }

    public boolean isDayMode() {
    	return skinMode() == SkinMode.DAY;
    }
	
}
