/*
 * Shows a paged list of the users who liked an item or a comment, chosen by the id and
 * userListIdType extras. onCreate builds the list and adapter, then runs LoadUsersTask with
 * forceUpdate true to fill the list. Each later load-more scroll reruns the same task with
 * forceUpdate false to append the next page. The task keeps the next page number and the page
 * count between runs, and those decide whether load-more stays enabled. Pull-to-refresh is turned
 * off, so in this class only the first load replaces the list.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.domain.UserListIdType;
import com.qualeto.android.activity.task.ProgressWithLoginAccessTask;
import com.qualeto.android.adapter.UserListAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectExtra;

/**
 * 某个条目喜欢的人列表页面。由于条目和条目评论各有自己的喜欢列表，但又合用一个基类，故在这使用一个id和type来标示。
 *
 */
public abstract class BaseUserListActivity extends LoginAccessActivity { //这个页面不是从外面直接进入，调用之前必须登录
	private LoadUsersTask loadUsersTask;
	private XListView listView;
	private UserListAdapter adapter;
	
	@Inject
	private BaseUserService userService;
	
	@InjectExtra("id")
	private String id;
	
	@InjectExtra("userListIdType")
	protected UserListIdType userListIdType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//在有退出、强制升级的情况下结束启动Activity
		if (shouldBlock())
			return;
		
		setContentView(R.layout.activity_list);
		
		listView = (XListView) findViewById(R.id.list_view);
		
		initTopBar();
		// initListView must come after findViewById because it attaches the listener and adapter
		// to listView. The listener only reads loadUsersTask when a scroll fires, so that field
		// may still be unset here.
		initListView();
		
		loadUsersTask = new LoadUsersTask(this);
		loadUsersTask.execute(true); //新建之后立即加载
		
		listView.enablePullRefresh(false);
	}

	/**
	 * 初始化启动方式和标题
	 */
	protected abstract void initTopBar();
	
	/**
	 * 初始化列表，添加滚动监听器和绑定适配器
	 */
	private void initListView() {
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {			
			@Override
			public void onLoadMore() {
				loadUsersTask.execute(false);
			}
		});
		
		adapter = new UserListAdapter(this, UserListAdapter.UserListType.LIKER, userService.getLoginUserInfo().getUser(), imageLoader);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 异步加载用户列表
	 */
	private class LoadUsersTask extends ProgressWithLoginAccessTask<List<MobileUserInfo>> {
		/**
		 * Page state carried across runs: nextPageNumber is the server's returned pageNumber plus
		 * one, and pageCount is the total the server reports.
		 */
		private int nextPageNumber;
		private int pageCount;
		private boolean forceUpdate;
		
		@Inject
		private JacksonMapper jacksonMapper;
		
		@Inject
		private HttpHelper httpHelper;
		
		protected LoadUsersTask(Context context) {
			super(context);
		}
		
		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", id);
			// On a forced update no "p" is sent, so the server picks the page; otherwise the
			// stored next page is requested.
			if (!forceUpdate) { //需要加载下一页
				params.put("p", nextPageNumber);
			}
			JsonNode root = httpHelper.get(userListIdType == UserListIdType.ITEM_ID ? "item/like/users" : "comment/like/users", params);
			// Example: a response with pageNumber 2 and pageCount 3 stores nextPageNumber 3 and
			// pageCount 3.
			nextPageNumber = jacksonMapper.fromJson(root, Integer.class, "pageNumber") + 1;
			pageCount = jacksonMapper.fromJson(root, Integer.class, "pageCount");
			return jacksonMapper.fromJson(root, new TypeReference<ArrayList<MobileUserInfo>>(){}, "userInfos");
		}
		
		@Override
		protected void onSuccess(List<MobileUserInfo> userInfos) throws Exception {
			// A forced update replaces the adapter's users, while a load-more appends them after
			// the users already shown.
			if (forceUpdate) {
				adapter.setUsers(userInfos);
			} else {
				adapter.addUsers(userInfos);
			}
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// Load-more stays on until the next page equals pageCount; with the values above, 3
			// equals 3, so it is turned off.
			listView.enablePullLoad(nextPageNumber != pageCount);
		}

		/**
		 * Stores the mode that call and onSuccess read, then starts the task.
		 */
		public void execute(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			execute();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException { //本次需要增加提示，所以覆盖父类
			ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 点击用户头像和昵称
	 * @param view
	 */
	public void clickOnUser(View view) {
		//预留
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		listView.updateSkins(skinMode);
	}
}
