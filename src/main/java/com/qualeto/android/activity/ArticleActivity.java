/*
 * Shows one article page with a bottom menu for liking, commenting, sharing and display settings.
 * onCreate takes a shared ArticlePage from ArticlePageFactory, places it beneath the menu, and
 * either records the view now or queues the item id when offline. It also wires two gesture
 * detectors that see every touch: one slides the menu in and out, the other maps horizontal flings
 * to comments or back. The menu's shown state lives in its view tag, which showMenu, hideMenu and
 * the menu key read and write. Queued ids are merged into a file when the user leaves through
 * back, and results from the comment screen refresh the counters shown.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.detector.ActivitySwitchListener;
import com.qualeto.android.activity.detector.BarsDisplayListener;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.ShareItemResource;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.AddPromptTask;
import com.qualeto.android.activity.task.LikeItemTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.RecordArticleViewTask;
import com.qualeto.android.adapter.ShareItemsAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.FadeDialog;
import com.qualeto.android.view.PageWebView;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_article)
public class ArticleActivity extends TrackedRoboActivity {

	private static final Logger	logger	= new Logger(ArticleActivity.class);

	@Inject
	private ActivityService activityService;

	@InjectExtra(value = "articleInfo")
	private ArticleInfo	articleInfo;

	@Inject
	private ArticlePageFactory	articlePageFactory;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private BaseUserService	userService;

	@Inject
	private RecordArticleViewTask	recordArticleViewTask;

	@Inject
	private ImageDownloadService imageDownloadService;

	@InjectView(R.id.container)
	private RelativeLayout	container;
	private ArticlePage	articlePage;

	@InjectView(R.id.bottom_menu_layout)
	private LinearLayout	bottomMenu;

	private GestureDetector	barsDisplayDetector;

	@InjectResource(R.anim.slide_from_bottom)
	private Animation	slideFromBottom;

	@InjectResource(R.anim.slide_out_to_bottom)
	private Animation	slideOutToBottom;

	private ArticleMoreDialog	moreDialog;

	@Inject
	private DisplayMetrics	displayMetrics;

	@InjectView(R.id.like)
	private TextView	like;

	@InjectView(R.id.comment)
	private TextView										comment;

	private GestureDetector	activitySwitchDetector;

	/**
	 * Item ids whose view could not be recorded because the network was down; saveViewRecords
	 * merges them into the file named by missedRecordItemsFilename.
	 */
	private Set<String> missedRecordItemIds;

	@InjectResource(R.string.path_missed_record_items_filename)
	private String													missedRecordItemsFilename;

	@InjectExtra(optional = true, value = "viewFromOwnCollection")
	private boolean	viewFromOwnCollection;

	@Inject
	private FileHelper										fileHelper;
	/**
	 * Read from the manifest metadata the first time share runs; getShareItems hides the two
	 * Weixin entries while it is empty.
	 */
	private String												weixinAppId;
	private FadeDialog	shareDialog;

	@Inject
	private NetworkHelper	networkHelper;

	@InjectExtra(optional=true,value="index")
	private int	index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this instance so onDestroy can tell, through getCount, whether other article
		// screens are still open.
		activityService.add(this,false);

		articlePage = articlePageFactory.get();
		// The factory may hand back a page that already holds an item, and that page is then shown
		// as is; only a page with no item id is loaded with the extra's articleInfo.
		if (articlePage.getItemId() == null) {
			articlePage.load(articleInfo);
		}
		articlePage.setActivity(this);

		// Index 0 puts the page beneath the layout's other children, such as the bottom menu;
		// onDestroy relies on the page still being at index 0.
		container.addView(articlePage, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Scrolling to the end of the article brings the menu back even if the user had hidden it.
		articlePage.getWebView().setReachBottomListener(
				new PageWebView.OnReachBottomListener() {
					@Override
					public void onReach() {
						showMenu();
					}
				});

		missedRecordItemIds = new HashSet<String>();
		if (networkHelper.isConnected()) {
			// Offline views are not lost: the id is kept and written to the file on leaving.
			recordArticleViewTask.execute(articleInfo.getItemId());
		} else {
			missedRecordItemIds.add(articleInfo.getItemId());
		}

		// The tag holds the menu state: VISIBLE means shown, INVISIBLE means hidden. showMenu,
		// hideMenu and the menu key read and write it.
		bottomMenu.setTag(View.VISIBLE);// 0为显示，4为隐藏

		// Each touch reaches this detector through dispatchTouchEvent, and the listener decides
		// when to call showBars or hideBars.
		barsDisplayDetector = new GestureDetector(getApplicationContext(),
				new BarsDisplayListener(getApplicationContext()) {

					@Override
					public boolean isViewReachBoundary() {
						WebView webView = articlePage.getWebView();
						// Counts as at the boundary only on an exact match of contentHeight, scaled
						// from CSS pixels to screen pixels, with scrollY plus bottom.
						if ((int) (webView.getContentHeight() * webView.getScale()) == webView.getScrollY()
								+ webView.getBottom()) {
							return true;
						}
						return false;
					}

					@Override
					public void showBars() {
						showMenu();
					}

					@Override
					public void hideBars() {
						hideMenu();
					}

				});

		// A left fling opens comments and a right fling acts like the back button, which also
		// saves queued view records.
		activitySwitchDetector = new GestureDetector(getApplicationContext(),
				new ActivitySwitchListener(getApplicationContext()) {
					@Override
					protected boolean onFlingLeft() {
						comment(null);

						return true;
					}

					@Override
					protected boolean onFlingRight() {
						back(null);

						return true;
					}
				});
	}

	@Override
	protected void onDestroy() {
		barsDisplayDetector = null;
		// Removes the article page added at index 0 before the factory is told to destroy it.
		container.removeViewAt(0);
		articlePageFactory.destroy();  
		// The count still includes this instance, because remove runs afterward, so a count of 1
		// means this is the last article screen and downloaded images can be cleaned.
		if (activityService.getCount(ArticleActivity.class) == 1) {
			imageDownloadService.clean();
		}
		activityService.remove(this);

		super.onDestroy();
	}

	public void back(View view) {
		saveViewRecords();
		finish();
	}

	public void comment(View view) {
		CommentFragmentActivity.startFrom(this,
				articleInfo.getItemId(), articleInfo.getNumUsersCommentIt(), articleInfo.getNumWeiboCommentIt());
	}

	/**
	 * If logged in and not yet liked, loads the user's details first. When FIRST_ITEM_LIKE is
	 * missing from the prompts, a hint dialog appears, and only its first button likes the item
	 * and records the prompt so the hint is not shown again. In every other case, including logged
	 * out or already liked, LikeItemTask runs at once.
	 */
	public void like(View view) {
		if(userService.isLoggedIn()&&articleInfo.isLikedByLoginUser()==false){
			loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {  
				@Override
				protected void onSuccess(Context context,
						UserDetailInfo userDetailInfo) {
					if(userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_ITEM_LIKE)==false){
						new UserPromptDialogBuilder(context, R.string.first_action_hint_like_article) {
							@Override
							public void onClickButton1(){
								new LikeItemTask(ArticleActivity.this,articlePage,articleInfo).execute();
								new AddPromptTask(ArticleActivity.this.getApplicationContext()).execute(MobilePrompt.FIRST_ITEM_LIKE);
							}
						}.show();
					}else{
						new LikeItemTask(ArticleActivity.this,articlePage,articleInfo).execute();
					}
				}
			});
		}else{
			new LikeItemTask(ArticleActivity.this,articlePage,articleInfo).execute();
		}
	}

	public void more(View view) {
		// Built once and reused. The anchor x is the view's screen x plus half the icon width, and
		// the second value is the distance from the view's top to the screen bottom; a view at
		// (600, 1700) with an 80px icon on a 1920px-high screen gives 640 and 220.
		if (moreDialog == null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			ImageView moreIcon = (ImageView) view.findViewById(R.id.more);
			moreDialog = new ArticleMoreDialog(this, location[0]
					+ moreIcon.getWidth() / 2, displayMetrics.heightPixels
					- location[1], displayMetrics.widthPixels, prefHelper) {
				@Override
				protected View getView() {
					return getLayoutInflater().inflate(
							R.layout.article_more_dialog, null);
				}

				@Override
				protected void updateBrightness() {
					ArticleActivity.this.onResume();
				}

				@Override
				protected void updateTextSize(float textSize) {
					// Converts the chosen size from sp to pixels with the injected metrics; at a
					// scaled density of 2.0, 16sp becomes 32px.
					float textSizeInPx = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, textSize,
							displayMetrics);
					articlePage.updateFontSize(textSizeInPx);
				}
			};
		}
		moreDialog.show();
	}

	public void share(View view) {
		// The Weixin app id must be read before the dialog builds its grid, because getShareItems
		// filters on it. A missing package is rethrown unchecked.
		if (shareDialog == null) {
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				weixinAppId = appInfo.metaData.getString("WEIXIN_APP_ID");
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}

			int[] location = new int[2];
			view.getLocationOnScreen(location);
			ImageView shareIcon = (ImageView) view.findViewById(R.id.share);
			shareDialog = new FadeDialog(this, location[0]
					+ shareIcon.getWidth() / 2, displayMetrics.heightPixels
					- location[1]) {
				@Override
				protected View getView() {
					GridView gridView = new GridView(ArticleActivity.this);
					List<ShareItemResource> shareItems = getShareItems();
					ShareItemsAdapter shareItemsAdapter = new ShareItemsAdapter(
							ArticleActivity.this, shareItems);
					gridView.setAdapter(shareItemsAdapter);

					int padding = ArticleActivity.this.getResources().getDimensionPixelSize(
							R.dimen.round_corner_layout_item_padding);
					int itemWidth = ArticleActivity.this.getResources().getDimensionPixelSize(
							R.dimen.share_item_column_width);
					int dialogWidth = (int) (displayMetrics.widthPixels * Constants.DIALOG_WIDTH_RATIO);
					// Fits as many padded items as the dialog width allows and then spreads the
					// width evenly. With a dialog width of 900, padding 10 and item width 130,
					// that gives 900 / 150 = 6 columns of 150. The dialog must be wide enough for
					// one padded item, or the count is 0 and the next division throws
					// ArithmeticException.
					int coloumnCount = dialogWidth / (padding * 2 + itemWidth);
					int columnWidth = dialogWidth / coloumnCount;
					gridView.setColumnWidth(columnWidth);
					gridView.setNumColumns(coloumnCount);
					gridView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					return gridView;
				}
			};
		}
		shareDialog.show();
	}

	public void clickOnShareItem(View view) {
		// The tag must be an Integer holding the share item's name string resource id, which
		// selects the channel.
		switch ((Integer) view.getTag()) {
		case R.string.sina_weibo:
			ShareActivity.startFrom(this,
					MobileSocialConnectApp.SINA, articleInfo.getItemId());
			break;
		case R.string.qq_weibo:
			ShareActivity.startFrom(this, MobileSocialConnectApp.QQ,
					articleInfo.getItemId());
			break;
		case R.string.share_weixin:
			Utils.shareToWeixin(this, fileHelper, articleInfo,
			        SendMessageToWX.Req.WXSceneSession, weixinAppId);
			break;
		case R.string.share_pengyouquan:
			Utils.shareToWeixin(this, fileHelper, articleInfo,
			        SendMessageToWX.Req.WXSceneTimeline, weixinAppId);
			break;
		case R.string.share_sms: {
            String shareContent = Utils.createShareContent(this,
                    134, fileHelper, articleInfo);
            // A null share content skips sending. Each explicit intent is first checked with
            // resolveActivity, so a device with no handler shows a toast rather than throwing
            // ActivityNotFoundException.
            if (shareContent != null) {
                Uri smstoUri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smstoUri);
                sendIntent.putExtra("sms_body", shareContent);
                if (getPackageManager().resolveActivity(sendIntent, 0) != null) {
                    startActivity(sendIntent);
                } else {
                    ToastUtil.show(getApplicationContext(),
                            getString(R.string.no_app_found, "短信"), Toast.LENGTH_SHORT);
                }
            }
            break;
        }
		case R.string.share_email: {
            String shareContent = Utils.createShareContent(this,
                    300, fileHelper, articleInfo);
            if (shareContent != null) {
                Uri emailToUri = Uri.parse("mailto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                        emailToUri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        articleInfo.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                if (getPackageManager().resolveActivity(sendIntent, 0) != null) {
                    startActivity(sendIntent);
                } else {
                    ToastUtil.show(getApplicationContext(),
                            getString(R.string.no_app_found, "邮件"), Toast.LENGTH_SHORT);
                }
            }
            break;
        }
		case R.string.share_more: {
            String shareContent = Utils.createShareContent(this,
                    280, fileHelper, articleInfo);
            if (shareContent != null) {
                Utils.startActionSend(this, articleInfo.getItemId(), articleInfo.getTitle(),
                        shareContent);
            }
            break;
        }
		}
		// Runs for every tag, including one that matches no case, so the dialog always closes
		// after a tap.
		shareDialog.dismiss();
	}

	/**
	 * The icon and name arrays are paired by index, and their size comes from the names array.
	 * Each entry is kept unless its icon is one of the two Weixin icons while weixinAppId is
	 * empty. Both typed arrays are recycled before returning.
	 */
	private List<ShareItemResource> getShareItems() {
		Resources res = getResources();
		TypedArray icons = res.obtainTypedArray(R.array.share_items_icon);
		TypedArray names = res.obtainTypedArray(R.array.share_items_name);
		int size = names.length();
		List<ShareItemResource> shareItems = new ArrayList<ShareItemResource>(
				size);
		for (int i = 0; i < size; i++) {
			int iconResourceId = icons.getResourceId(i, 0);
			if (!(iconResourceId == R.drawable.share_weixin || iconResourceId == R.drawable.share_pengyouquan)
					|| !StringUtils.isEmpty(weixinAppId)) {
				shareItems.add(new ShareItemResource(iconResourceId, names
						.getResourceId(i, 0)));
			}
		}
		icons.recycle();
		names.recycle();
		return shareItems;
	}

	private void showMenu() {
		// The tag check stops an animation from restarting when the menu is already shown;
		// hideMenu uses the same guard in reverse.
		if ((Integer) bottomMenu.getTag() == View.INVISIBLE) {
			bottomMenu.setTag(View.VISIBLE);
			Utils.startAnimation(bottomMenu, slideFromBottom,
					View.VISIBLE);
		}
	}

	private void hideMenu() {
		if ((Integer) bottomMenu.getTag() == View.VISIBLE) {
			bottomMenu.setTag(View.INVISIBLE);
			Utils.startAnimation(bottomMenu, slideOutToBottom,
					View.INVISIBLE);
		}
	}

	public TextView getLike() {
		return like;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both detectors see every event before normal dispatch, and their return values are
		// ignored, so child views still receive the same touches.
		barsDisplayDetector.onTouchEvent(ev);
		activitySwitchDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Stores the new values in articleInfo and then redraws. A like count of 0 shows empty text.
	 * The comment label shows getNumComments from articleInfo, not either count passed in
	 * directly.
	 */
	public void updateArticleInfoAndDisplay(boolean isLike,
			long numUsersLikeIt, long numUsersCommentIt, long numWeiboCommentIt){
		articleInfo.setLikedByLoginUser(isLike);
		articleInfo.setNumUsersLikeIt(numUsersLikeIt);
		articleInfo.setNumUsersCommentIt(numUsersCommentIt);
		articleInfo.setNumWeiboCommentIt(numWeiboCommentIt);

		like.setBackgroundResource(articleInfo.isLikedByLoginUser() ? R.drawable.article_like : R.drawable.article_dislike);
		like.setText(articleInfo.getNumUsersLikeIt() == 0 ? "" :String.valueOf(articleInfo.getNumUsersLikeIt()));
		comment.setText(String.valueOf(articleInfo.getNumComments()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case R.id.request_code_comment_fragment_activity:
				// Missing extras default to 0. The like state and like count are passed back
				// unchanged, so only the comment counts change before the page's own count is
				// refreshed.
				long numUsersCommentIt=data.getLongExtra("numUsersCommentIt", 0);
				long numWeiboCommentIt=data.getLongExtra("numWeiboCommentIt", 0);
				updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(), articleInfo.getNumUsersLikeIt(),numUsersCommentIt,numWeiboCommentIt);
				articlePage.updateCommentsCount(articleInfo.getItemId(),String.valueOf(articleInfo.getNumComments()));
				break;
			case R.id.request_code_share_activity:
			case R.id.request_code_image_gallery_activity:
				// Passes success on to whichever screen started this one.
				setResult(RESULT_OK);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saves queued view records before the default handling finishes the activity.
			saveViewRecords();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// The menu key is consumed on both down and up, but the menu toggles only on up, so one
		// press toggles it once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if ((Integer) bottomMenu.getTag() == View.VISIBLE) {
					hideMenu();
				} else {
					showMenu();
				}
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void saveViewRecords() {
		// Merges the saved ids into the set, where the HashSet drops duplicates, and writes the
		// union back. If reading throws IOException, the error is logged and nothing is written.
		if (!missedRecordItemIds.isEmpty()) {
			try {
				List<String> items = fileHelper.read(missedRecordItemsFilename,
						new TypeReference<ArrayList<String>>() {
						});
				missedRecordItemIds.addAll(items);
				fileHelper.write(missedRecordItemIds,
						missedRecordItemsFilename);
			} catch (IOException e) {
				logger.e(e);
			}
		}
	}

	public static Intent createDefaultIntent(Context context, ArticleInfo articleInfo) {
	    Intent intent = new Intent(context, ArticleActivity.class);
	    intent.putExtra("articleInfo", articleInfo);
	    return intent;
	}

}
