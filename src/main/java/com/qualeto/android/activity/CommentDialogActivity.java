/*
 * Comment dialog on BaseCommentDialogActivity: after the base onCreate it hides user information,
 * and it titles the injected top bar with the comment_dialog string.
 */
package com.qualeto.android.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class CommentDialogActivity extends BaseCommentDialogActivity {
	
	@Inject
	private TopBar topBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHideUserInformation(true);
	}

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.comment_dialog));
	}
}
