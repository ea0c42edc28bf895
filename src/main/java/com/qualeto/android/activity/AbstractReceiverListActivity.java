/*
 * Base screen for choosing one user from the current user's followings, with a search box that
 * filters the list as the user types. onCreate shows a progress dialog and starts
 * LoadFollowingsTask; when it delivers, onData keeps the full list, fills the adapter and closes
 * the dialog. Text changes rerun doSearch over that kept list, and a tap hands the tapped row's
 * screen name to the subclass through onReceiverItemClick. Subclasses also supply the title
 * through initTopBar, which runs before the list is built.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.LoadFollowingsTask;
import com.qualeto.android.adapter.ReceiverListAdapter;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractReceiverListActivity extends TrackedRoboActivity {

	private ReceiverListAdapter	receiverListAdapter;
	/**
	 * Full unfiltered result of the load, kept so each search starts again from every following;
	 * null until onData runs.
	 */
	private List<MobileUserInfo>	allFollowings;
	private EditText	receiverName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_receiver_list);

		ListView receiverList = (ListView) findViewById(R.id.receiver_list);

		receiverName = (EditText) findViewById(R.id.search_receiver);

		initTopBar();

		receiverName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		receiverListAdapter = new ReceiverListAdapter(this);
		receiverList.setAdapter(receiverListAdapter);
		receiverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position refers to the adapter's current rows, which may be a filtered
				// subset, so the item is read from the adapter and not from allFollowings.
				onReceiverItemClick(receiverListAdapter.getItem(position)
						.getUser().getScreenName());
			}
		});

		final ProgressingDialog progressDialog = new ProgressingDialog(this);
		progressDialog.show();

		new LoadFollowingsTask(getApplicationContext(),
				new TypeReference<List<MobileUserInfo>>() {
				}, new Handler(), "all_followings_info",true) {
			@Override
			protected void onData(List<MobileUserInfo> userInfos) {
				allFollowings = userInfos;
				receiverListAdapter.setReceivers(userInfos);
				progressDialog.dismiss();
			}

		}.execute();

	}
	
	/**
	 * Before the load finishes allFollowings is null and typing changes nothing. Matching is a
	 * case-sensitive substring test, so "an" matches "Dan" but not "DAN", and an empty query
	 * matches every user and restores the full list.
	 */
	private void doSearch(CharSequence screenName){
		if(this.allFollowings!=null){
			List<MobileUserInfo> searchResultInfos=new ArrayList<MobileUserInfo>();
			for(MobileUserInfo info:allFollowings){
				if(info.getUser().getScreenName().contains(screenName)){
					searchResultInfos.add(info);
				}
			}
			this.receiverListAdapter.setReceivers(searchResultInfos);
		}
	}

	protected abstract void onReceiverItemClick(String screenName);

	protected abstract void initTopBar();

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.coverTranslucentEffect(this, skinMode);
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		findViewById(R.id.search_bar).setBackgroundResource(R.drawable.bottom_bar_bg_night);
		receiverName.setBackgroundResource(R.drawable.search_inputbox_bg_night);
		receiverName.setTextColor(getResources().getColor(R.color.color_12));
		receiverName.setHintTextColor(getResources().getColor(R.color.color_9));
	}

}
