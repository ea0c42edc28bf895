/*
 * Hosts the app's main reader screen: a sliding menu holds the channel list fragment behind the
 * reader list fragment. onCreate can first open the cover screen, builds both fragments and the
 * menu, then either authenticates or goes straight to initData. initData loads the channels from
 * the network, falling back to a file cache, puts My Likes and Main in front, and selects Main.
 * selectChannel then sets up the reader list for the chosen channel and starts its load task.
 * Click handlers drive the sort popup, channel switches and article opening. Leaving goes through
 * an exit confirmation and cleanAndFinish.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.R;
import com.qualeto.android.activity.adapter.ChannelListAdapter;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.ChannelType;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.activity.task.FlushViewRecordsTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Constants;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileCollectionFolder;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectExtra;

/**
 * 应用主页面
 */
public class MainActivity extends TrackedRoboSlidingFragmentActivity {

	/**
	 * False when the extra is absent, so a normal launch shows the cover first; startFrom sets it
	 * to true.
	 */
	@InjectExtra(value = "skipCover", optional = true)
	private boolean skipCover;

	@Inject
	private ExecutorManager executorManager;
	@Inject
	private NetworkStateChangeReceiver networkReceiver;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private ActivityService activityService;
	@Inject
	private BaseUserService userService;
	@Inject
	private ArticlePageFactory articlePageFactory;
	@Inject
	private AuthenticateTask authenticateTask;

	private ChannelListFragment channelListFrag;
	private ReaderListFragment readerListFrag;
	private PopupWindow sortPopup;
	/**
	 * Set from the manifest meta-data inside initData's call(). selectChannel reads it, and
	 * selectChannel first runs from that task's onSuccess.
	 */
	private ChannelType type;

	/**
	 * True only once initData has registered the receiver. onDestroy checks it because onCreate
	 * can finish before initData runs, or authentication can fail, and unregistering a receiver
	 * that was never registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityService.add(this, false);

		// Checked once here; the same value decides whether the cover is kept and whether
		// authenticateTask must run below.
		boolean authenticated = userService.checkAuthentication();

		if (!skipCover) {
			Intent intent = new Intent(this, CoverActivity.class);
			intent.putExtra("authenticated", authenticated);
			// 16, the code onActivityResult tests: a FragmentActivity takes 16-bit request codes only.
			startActivityForResult(intent, 16);

			// 如果验证没有通过，则停留在封面页.
			if (!authenticated) {
				finish();
				return;
			}
		}

		// Both fragments are placed in one transaction. commit() runs it later, not at once, so
		// their views and load task are first used from initData's onSuccess, not from onCreate.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		setBehindContentView(R.layout.menu_frame);
		channelListFrag = new ChannelListFragment();
		ft.replace(R.id.menu_frame, channelListFrag);

		setContentView(R.layout.content_frame);
		readerListFrag = new ReaderListFragment();
		ft.replace(R.id.content_frame, readerListFrag);

		ft.commit();

		// 加载slidingmenu设置.
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Full-screen touch mode lets a swipe anywhere over the content pull the menu open.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// 如果目前还未登陆，则进行验证登陆，否则按登陆成功.
		if (!authenticated) {
			try {
				authenticateTask.cancel(true);
			} catch (UnsupportedOperationException e) {
				// 取消失败时忽略，直接重新执行
			}

			// On success the channels are loaded. On failure the activity finishes, so the
			// receiver is never registered and nothing else is set up.
			authenticateTask.execute(MainActivity.this,
					new AuthenticateTask.LoadCallback() {
						@Override
						protected void onSuccess() {
							initData();
						}

						@Override
						protected void onException() {
							finish();
						}
					});
		} else {
			initData();
		}
	}

	private void initData() {
		new QualetoAsyncTask<List<ReaderChannel>>(getApplicationContext()) {

			@Inject
			private HttpHelper httpHelper;
			@Inject
			private FileHelper fileHelper;

			@Override
			public List<ReaderChannel> call() throws Exception {
				Bundle bundle = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA).metaData;
				// ChannelType.valueOf throws if QUALETO_TYPE is missing from the manifest meta-data
				// or names no constant; a missing meta-data bundle also fails here.
				type = ChannelType.valueOf(bundle.getString(AppConstants.META_QUALETO_TYPE));
				// The same id is sent as obSiteId for SITE apps and as sn for every other type.
				String qualetoId = bundle.getString(AppConstants.META_QUALETO_ID);
				Map<String, Object> httpParams = new HashMap<String, Object>();
				// One filename serves both the write after a good fetch and the read in the
				// fallback below, so the cache always holds the last fetched list.
				String cacheFilename = getString(R.string.path_reader_channels_filename);
				List<ReaderChannel> readerChannels;
				try {
					readerChannels = new ArrayList<ReaderChannel>();
					// Site apps fetch categories and all other types fetch collection folders.
					// Both are wrapped in ReaderChannel so the rest of the screen handles one
					// type.
					if (type == ChannelType.SITE) {
						httpParams.put("obSiteId", qualetoId);
						List<MobileSiteCategory> categories = httpHelper.get(
								type.getChannelUrl(), httpParams,
								new TypeReference<ArrayList<MobileSiteCategory>>() {
								}, "categories");
						for (MobileSiteCategory category : categories) {
							readerChannels.add(new ReaderChannel(category));
						}
					} else {
						httpParams.put("sn", qualetoId);
						List<MobileCollectionFolder> collectionFolders = httpHelper
								.get(type.getChannelUrl(),
										httpParams,
										new TypeReference<ArrayList<MobileCollectionFolder>>() {
										}, "collectionFolderInfos");
						for (MobileCollectionFolder collectionFolder : collectionFolders) {
							readerChannels.add(new ReaderChannel(
									collectionFolder));
						}
					}
					// Only an IOException falls back to the cache; any other exception is not
					// caught here.
					fileHelper.write(readerChannels, cacheFilename, false);
				} catch (IOException e) {
					logger.w("Fallback to get channels from file cache.", e);
					readerChannels = fileHelper.read(
							cacheFilename,
							new TypeReference<List<ReaderChannel>>() {
							});
				}

				return readerChannels;

			}

			@Override
			protected void onSuccess(List<ReaderChannel> result)
					throws Exception {
				List<ReaderChannel> channels = new ArrayList<ReaderChannel>();
				// Fixed order: My Likes at index 0, Main at index 1, then the fetched channels.
				// get(1) below depends on this order to pick Main.
				channels.add(ReaderChannel.MY_LIKES);
				channels.add(ReaderChannel.MAIN);
				channels.addAll(result);
				ChannelListAdapter channelListAdapter = channelListFrag
						.getChannelListAdapter();
				channelListAdapter.setChannels(channels);
				// 默认选中"主页"
				selectChannel(channels.get(1));
			}

		}.execute();

		// Registered only after authentication has passed, paired with receiverRegistered so
		// onDestroy unregisters exactly once.
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
		receiverRegistered = true;
		new FlushViewRecordsTask(this).execute();

		articlePageFactory.prepare();
	}

	/**
	 * Choosing My Likes while logged out opens the login screen and leaves the current channel and
	 * list unchanged. The first load never takes this branch because it picks Main.
	 */
	private void selectChannel(ReaderChannel channel) {
		// 如果未登录过的时候，默认选择"我喜欢的"时，则跳转到登陆页.
		if (ReaderChannel.MY_LIKES.equals(channel) && !userService.isLoggedIn())
			LoginActivity.startFrom(this);
		else {
			ChannelListAdapter channelListAdapter = channelListFrag
					.getChannelListAdapter();
			channelListAdapter.setCurrentChannel(channel);
			// True for every channel except My Likes, so website names are hidden everywhere
			// except in My Likes.
			boolean isCommonChannel = !ReaderChannel.MY_LIKES.equals(channel) ? true
					: false;
			readerListFrag.getReaderListAdapter().setHideWebSiteName(
					isCommonChannel);
			// Sorting is offered only for SITE apps on the Main channel; otherwise the triangle
			// and sort icon are hidden.
			readerListFrag.setSortable(type == ChannelType.SITE
					&& ReaderChannel.MAIN.equals(channel));
			// USER apps hide display times on common channels. Other types reset the sort icon to
			// TIME_DESC whenever Main is entered.
			if (type == ChannelType.USER)
				readerListFrag.getReaderListAdapter().setHideDisplayTime(
						isCommonChannel);
			else if (ReaderChannel.MAIN.equals(channel))
				readerListFrag.getSortBy().setImageResource(
						Order.TIME_DESC.getImageResId());
			// The same task instance also runs with an Order from selectSort and a LoadMode from
			// the fragment's refresh and load-more listeners.
			readerListFrag.getLoadReaderItemsTask().execute(
					channelListAdapter.getCurrentChannel());

			readerListFrag
					.setTitle(channelListAdapter.getCurrentChannel().getName());
		}

	}

	public void onMenuSelected(View view) {
		// toggle opens the menu when it is closed and closes it when it is open.
		toggle();
	}

	public void onSortSelected(View view) {
		// Built on first use and reused for every later tap.
		if (sortPopup == null) {
			View layout = getLayoutInflater().inflate(R.layout.sort_popup,
					null);
			sortPopup = new PopupWindow(
					layout,
					getResources().getDimensionPixelSize(
							R.dimen.sort_popup_width),
					getResources().getDimensionPixelSize(
							R.dimen.sort_popup_height));
			// Focusable, outside-touchable and a non-null background together let a touch outside
			// close the popup. The empty BitmapDrawable supplies that background.
			sortPopup.setFocusable(true);
			sortPopup.setOutsideTouchable(true);
			sortPopup.setBackgroundDrawable(new BitmapDrawable());
			sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					readerListFrag.getTriangle().setImageResource(
							R.drawable.triangle_down);
				}
			});
		}

		// Example: a 40 px triangle and a 200 px popup give an x offset of 40 - 200 + 5 = -155, so
		// the popup's right edge sits 5 px past the triangle's. The y offset raises it by a third
		// of the top bar height.
		sortPopup
				.showAsDropDown(
						readerListFrag.getTriangle(),
						readerListFrag.getTriangle().getWidth()
								- sortPopup.getWidth() + 5,
						-getResources().getDimensionPixelSize(
								R.dimen.top_bar_height) / 3);

		readerListFrag.getTriangle().setImageResource(R.drawable.triangle_up);

	}

	/**
	 * Needs sortPopup already built by onSortSelected. The view's tag must name an Order constant,
	 * or valueOf throws. The icon change and reload happen at once, and the dismiss follows after
	 * the delay.
	 */
	public void selectSort(View view) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sortPopup.dismiss();
			}
		}, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);

		Order ord = Order.valueOf((String) view.getTag());
		readerListFrag.getSortBy().setImageResource(ord.getImageResId());
		readerListFrag.getLoadReaderItemsTask().execute(ord);
	}

	/**
	 * The tapped view's tag must hold the ReaderChannel to show; toggle slides the menu away
	 * first.
	 */
	public void OnChannelSelected(View view) {
		toggle();
		selectChannel((ReaderChannel) view.getTag());
	}

	public void clickOnSettings(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both down and up, and the dialog opens only on up, so one press
		// shows one dialog. All other keys take the default path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				new MessageDialog.ConfirmDialogBuilder(this, R.string.exit_msg) {
					@Override
					protected void onConfirm() {
						cleanAndFinish();
					}
				}.show();
			}
		} else
			return super.dispatchKeyEvent(event);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the cover closes the app. Results from the article page, started
		// with code 0, are ignored here.
		if (resultCode == RESULT_OK
				&& requestCode == 16)
			cleanAndFinish();
	}

	@Override
	protected void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
		loadUserDetailInfoTask.clearCache();
		super.onDestroy();
	}

	/**
	 * Shared by the exit dialog and an OK result from the cover.
	 */
	private void cleanAndFinish() {
		// 若更新用户信息失败，则在退出的时候清除用户信息.
		if (userService.isUserInfoInvalid())
			userService.logoutAndClean();

		// AQuery's file cache is trimmed only when it exceeds 30,000,000 bytes, and then down to
		// about 20,000,000.
		AQUtility.cleanCacheAsync(this, 30 * 1000 * 1000, 20 * 1000 * 1000);

		finish();
		// finish() only schedules the end of the activity, so closeAll runs straight after it in
		// the same call.
		executorManager.closeAll();
	}

	/**
	 * The view's tag is an Integer position into the reader module's item list. The article is
	 * loaded through articlePageFactory before ArticleActivity starts, and the position goes along
	 * as the index extra.
	 */
	public void showArticlePage(View view) {
		int index = (Integer) view.getTag();
		ArticleInfo articleInfo = new ArticleInfo(
				readerListFrag.getReaderListAdapter()
						.getReaderModule().getItemInfos().get(index));
		articlePageFactory.get().load(articleInfo);
		Intent intent = ArticleActivity.createDefaultIntent(this, articleInfo);
		intent.putExtra("index", index);
		startActivityForResult(intent, 0);
	}

	public static void startFrom(final Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP closes any activities above an existing MainActivity in the task, and
		// skipCover keeps the cover from showing again.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("skipCover", true);
		context.startActivity(intent);
	}

}
