/*
 * Bundles a user, their details, two follow flags, groups and prompts into one object. After
 * construction, the only value that can change is the following flag, through setFollowing.
 */
package com.qualeto.android.activity.domain;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

public class UserDetailInfo {
	private MobileUser user;
	private MobileUserDetail userDetail;
	/**
	 * The flags are boxed Booleans, so each may be null as well as true or false, and unboxing a
	 * null throws.
	 */
	private Boolean following;
	private Boolean followed;
	private List<MobileUserGroup> groups;
	private List<MobilePrompt> prompts;

	/**
	 * This package-private constructor leaves every field null.
	 */
	UserDetailInfo() {
	}

	public UserDetailInfo(MobileUser user, MobileUserDetail userDetail, Boolean following, Boolean followed, List<MobileUserGroup> groups, List<MobilePrompt> prompts) {
		this.user = user;
		this.userDetail = userDetail;
		this.following = following;
		this.followed = followed;
		this.groups = groups;
		this.prompts = prompts;
	}

	public MobileUser getUser() {
		return user;
	}

	public MobileUserDetail getUserDetail() {
		return userDetail;
	}

	public void setFollowing(Boolean isFollowing) {
		this.following = isFollowing;
	}

	public Boolean getFollowing() {
		return following;
	}

	public Boolean getFollowed() {
		return followed;
	}

	public List<MobileUserGroup> getGroups() {
		return groups;
	}

	public List<MobilePrompt> getPrompts() {
		return prompts;
	}

	@Override
	public String toString() {
		return "UserDetailInfo [user=" + user + ", userDetail=" + userDetail + ", following=" + following
				+ ", followed=" + followed + ", groups=" + groups + ", prompts=" + prompts + "]";
	}

}
