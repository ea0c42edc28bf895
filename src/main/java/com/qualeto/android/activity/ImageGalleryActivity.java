/*
 * Full-screen pager of article images, opened by startFrom with the URLs, start index and article
 * info. A pager touch listener takes over when a second finger is down or the image is not in
 * NORMAL mode: pinch-distance changes become scale steps and one-finger moves drag the image;
 * otherwise the pager swipes as usual. A gesture detector fed from dispatchTouchEvent handles
 * double tap (close or reset zoom) and single tap (toggle menu and index). The mode field and
 * currentWidth/currentHeight are the state these handlers share. Menu buttons save the current
 * image to the media store or share the article.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.adapter.ArticleImageAdapter;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleImageView;
import com.qualeto.android.view.ImageGalleryViewPager;
import com.qualeto.android.view.ShareMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import roboguice.inject.InjectExtra;

public class ImageGalleryActivity extends TrackedRoboActivity {
    @InjectExtra("imgUrls")
    private ArrayList<String> imgUrls;

    @InjectExtra("initialIndex")
    private int initialIndex;

    @InjectExtra("articleInfo")
    private ArticleInfo articleInfo;

    @Inject
    private DisplayMetrics displayMetrics;
    private TextView imgIndex;

    private ImageGalleryViewPager imgViewPager;
    private Animation slideOutToBottom;
    private Animation slideFromBottom;
    private LinearLayout bottomMenuGallery;
    private GestureDetector detector;
    private ArticleImageAdapter adapter;
    /**
     * NORMAL leaves touches to the pager; a non-zero scale step sets ZOOM and a finger down while
     * not NORMAL sets DRAG; only setGalleryImageLayout(0) returns to NORMAL.
     */
    private static enum Mode {
        ZOOM, NORMAL, DRAG;
    }

    private Mode mode;
    /**
     * Size of the current image after the last scale step, compared with the screen to decide on a
     * zoom reset and on what double tap does; both start at 0.
     */
    private int currentWidth, currentHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_gallery);

        slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.gallery_menu_slide_out_to_bottom);
        slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.gallery_menu_slide_from_bottom);

        imgIndex = (TextView) findViewById(R.id.img_index);
        bottomMenuGallery = (LinearLayout) findViewById(R.id.bottom_menu_gallery);
        imgViewPager = (ImageGalleryViewPager) findViewById(R.id.img_view_pager);
        initGallery();
    }

    private void updateDisplayIndex(int index) {
        // index is zero-based, so page 0 of 5 fills 1 and 5 into the gallery_img_index format.
        imgIndex.setText(String.format(getResources().getString(R.string.gallery_img_index), index + 1, adapter.getCount()));
    }

    private void initGallery() {
        adapter = new ArticleImageAdapter(this, imgUrls);
        imgViewPager.setAdapter(adapter);
        // The page listener is attached after this jump, so the first label is set by hand.
        imgViewPager.setCurrentItem(initialIndex);
        updateDisplayIndex(initialIndex);
        imgViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDisplayIndex(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        imgViewPager.setOnTouchListener(new View.OnTouchListener() {
            // State carried across the events of one gesture: firstX/firstY are the touch offset
            // inside the image, beforeSpacing the finger distance at the last applied scale step.
            private int firstX, firstY, lastX, lastY;
            private float beforeSpacing, afterSpacing;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false for ordinary single-finger touches in NORMAL mode lets the pager
                // swipe; everything else is consumed here.
                if (mode != Mode.NORMAL || event.getPointerCount() > 1) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mode != Mode.NORMAL) {
                                ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
                                lastX = (int) event.getX();
                                lastY = (int) event.getY();
                                // Stores the finger position relative to the image's left and top
                                // so a later move keeps that point under the finger.
                                firstX = lastX - imgView.getLeft();
                                firstY = lastY - imgView.getTop();
                                mode = Mode.DRAG;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Distances of 5 px or less are ignored; a larger one becomes the
                            // baseline of the pinch.
                            if (event.getPointerCount() == 2 && spacing(event) > 5f) {
                                beforeSpacing = spacing(event);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getPointerCount() == 2 && spacing(event) > 5f) {
                                afterSpacing = spacing(event);
                                // adjustScale is the change in finger distance in pixels, e.g. 120
                                // to 140 gives 20; steps of 5 px or less are skipped, and the
                                // baseline only moves when a step is applied.
                                float adjustScale = afterSpacing - beforeSpacing;
                                if (Math.abs(adjustScale) > 5f) {
                                    setGalleryImageLayout(adjustScale);
                                    beforeSpacing = afterSpacing;
                                }
                            } else if (mode == Mode.DRAG && event.getPointerCount() == 1) {
                                setGalleryImagePosition(firstX, firstY, (int) event.getX(), (int) event.getY());
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // When one of two fingers lifts and the image is narrower or shorter
                            // than the screen, scale 0 is applied and mode returns to NORMAL.
                            if (event.getPointerCount() == 2
                                    && (currentWidth < displayMetrics.widthPixels || currentHeight < displayMetrics.heightPixels)) {
                                setGalleryImageLayout(0);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mode != Mode.NORMAL) {
                                lastX = (int) event.getX();
                                lastY = (int) event.getY();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        imgViewPager.setPageMargin(5);
        // The detector sees every touch via dispatchTouchEvent, before the pager's own listener.
        detector = new GestureDetector(new ViewPagerGestureDetector());
        mode = Mode.NORMAL;
    }

    private void setGalleryImageLayout(float scale) {
        // Scale 0 means reset and sets NORMAL, any other value ZOOM; if the adapter has no view
        // for the current page only the mode changes.
        mode = scale == 0 ? Mode.NORMAL : Mode.ZOOM;
        ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
        if (imgView != null) {
            imgView.setScale(scale);
            currentWidth = imgView.getWidth();
            currentHeight = imgView.getHeight();
        }
    }

    private void setGalleryImagePosition(int firstX, int firstY, int nextX, int nextY) {
        ArticleImageView imgView = adapter.getImgsMap().get(imgViewPager.getCurrentItem());
        // New bounds keep the touch offset: with firstX 30 and a finger at x 80, left is 50.
        int left = nextX - firstX;
        int top = nextY - firstY;
        int right = imgView.getWidth() + nextX - firstX;
        int bottom = imgView.getHeight() + nextY - firstY;
        // Horizontal edges only: left >= 0 gives disX = left, and a right edge inside the screen
        // overrides it with right - widthPixels; e.g. screen width 1080 and image width 1500 with
        // left -500 gives right 1000 and disX -80, which plays a 300 ms slide instead of moving
        // the image.
        int disX = 0;
        if (left >= 0) {
            disX = left;
        }
        if (right <= displayMetrics.widthPixels) {
            disX = right - displayMetrics.widthPixels;
        }
        if (disX != 0) {
            TranslateAnimation trans = new TranslateAnimation(disX, 0, 0, 0);
            trans.setDuration(300);
            imgView.startAnimation(trans);
        } else {
            imgView.layout(left, top, right, bottom);
        }

    }

    /**
     * Distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; both callers check for
     * exactly two pointers first.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    public void close(View v) {
        finish();
    }

    public void download(View v) {
        // The task is given the application context, which it uses for its toasts and the cache
        // file lookup.
        new DownloadTask(getApplicationContext()).execute();
    }

    public void share(View v) {
        new ShareMenu(this).show(articleInfo);
    }

    /**
     * The collection is copied into an ArrayList because the string-list extra needs one; the
     * activity is started for a result with request_code_image_gallery_activity.
     */
    public static void startFrom(Activity activity, ArticleInfo articleInfo, Collection<String> imgUrls, int currentIndex) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra("articleInfo", articleInfo);
        intent.putStringArrayListExtra("imgUrls", new ArrayList<String>(imgUrls));
        intent.putExtra("initialIndex", currentIndex);
        activity.startActivityForResult(intent, R.id.request_code_image_gallery_activity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // An image exactly as wide or as tall as the screen closes the gallery; otherwise zoom
            // is reset, which also happens on a double tap before any scale step, while both sizes
            // are still 0.
            if (currentWidth == displayMetrics.widthPixels || currentHeight == displayMetrics.heightPixels) {
                finish();
            } else {
                setGalleryImageLayout(0);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Menu and index toggle together: the menu slides out when shown and slides in when
            // hidden.
            Utils.startAnimation(bottomMenuGallery, bottomMenuGallery.isShown() ? slideOutToBottom
                    : slideFromBottom, bottomMenuGallery.isShown() ? View.INVISIBLE : View.VISIBLE);
            imgIndex.setVisibility(imgIndex.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            return true;
        }
    }

    private class DownloadTask extends QualetoAsyncTask<String> {
        protected DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            showSavingToast();
        }

        @Override
        public String call() throws Exception {
            // Saves the cached file of the current page to the media store, titled with its URL;
            // insertImage returns null on failure, which onSuccess turns into the fail toast.
            int index = imgViewPager.getCurrentItem();
            File imgCache = Utils.getImageCacheFile(context, adapter.getItem(index));
            return MediaStore.Images.Media.insertImage(getContentResolver(), imgCache.getPath(), imgUrls.get(index), null);
        }

        @Override
        protected void onSuccess(String savePath) throws Exception {
            if (savePath != null) {
                showSavingSuccessToast();
            } else {
                showSavingFailToast();
            }
        }

        private void showSavingToast() {
            ToastUtil.show(context, R.string.toast_img_saving, Toast.LENGTH_SHORT);
        }

        private void showSavingFailToast() {
            ToastUtil.show(context, getString(R.string.toast_img_save_fail), Toast.LENGTH_SHORT);
        }

        private void showSavingSuccessToast() {
            ToastUtil.show(context, getString(R.string.toast_img_save_success), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code of any activity this screen started for a result is passed on as this
        // screen's own result.
        setResult(resultCode);
    }

}
