/*
 * Lists users as NewFriendItem rows that show follow counts and a follow button. The followed
 * state shown for a row combines the user's stored flag with the diff set, which updateFollowed
 * toggles for each user without reloading the data. addUsers appends to the held list, while
 * setUsers replaces it with the caller's list.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter {

    public enum UserListType {
        RELATION, LIKER
    }

    private Context context;
    private List<MobileUserInfo> userInfos;
    private ImageLoader imageLoader;
    private UserListType type;
    private MobileUser loginUser;
    /**
     * Users whose follow state has been toggled locally. The lookups rely on MobileUser's equals
     * and hashCode.
     */
    private Set<MobileUser> diff;

    public UserListAdapter(Context context, UserListType type, MobileUser loginUser, ImageLoader imageLoader) {
        this.context = context;
        this.type = type;
        this.loginUser = loginUser;
        this.imageLoader = imageLoader;
        userInfos = new ArrayList<MobileUserInfo>();
        diff = new HashSet<MobileUser>();
    }

    public void addUsers(List<MobileUserInfo> userInfos) {
        // Adds to whichever list is held, which after setUsers is the caller's list.
        this.userInfos.addAll(userInfos);
        notifyDataSetChanged();
    }

    public void setUsers(List<MobileUserInfo> userInfos) {
        this.userInfos = userInfos;
        notifyDataSetChanged();
    }

    public List<MobileUserInfo> getUsers() {
        return this.userInfos;
    }

    public int getCount() {
        return userInfos.size();
    }

    public Object getItem(int position) {
        return userInfos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        NewFriendItem item = null;
        if (view == null) {
            view = View.inflate(context, R.layout.user_item, null);
            item = new NewFriendItem(view);
            view.setTag(item);
        } else {
            item = (NewFriendItem) view.getTag();
        }
        MobileUserInfo userInfo = userInfos.get(position);

        MobileUser mobileUser = userInfo.getUser();

        // the follow button is hidden for the login user and in liker lists
        item.display(context, imageLoader, mobileUser, userInfo.getDetail(),
                userInfo.isFollowed() && !diff.contains(mobileUser),
                userInfo.getUser().equals(loginUser) || type == UserListType.LIKER);

        // Applied after display, so the restyle covers the description text that display has just
        // built.
        item.updateSkins(imageLoader.skinMode());
        
        return view;
    }

    public void updateFollowed(MobileUser user) {
        // Each call flips the user's membership in diff, and the redraw then shows the new state.
        if (diff.contains(user)) {
            diff.remove(user);
        } else {
            diff.add(user);
        }
        notifyDataSetChanged();
    }
}
