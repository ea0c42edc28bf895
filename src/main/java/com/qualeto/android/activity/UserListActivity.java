/*
 * Lists users who liked an item or a comment, with a screen title chosen from userListIdType.
 * startFrom is the entry point and puts the id and type into extras named "id" and
 * "userListIdType".
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.UserListIdType;
import com.qualeto.android.view.TopBar;

public class UserListActivity extends BaseUserListActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        // Any type other than ITEM_ID gets the comment title.
        topBar.setTitle(getString(userListIdType == UserListIdType.ITEM_ID ? R.string.users_like_it : R.string.users_like_comment));
    }

    public static void startFrom(Context context, String id, UserListIdType userListIdType) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("userListIdType", userListIdType);
        context.startActivity(intent);
    }
}
