/*
 * Holds one article's id, title, like count, two comment counts and the logged-in user's like
 * flag, and moves them between components as a Parcelable. Several constructors fill it from
 * mobile model types, each chaining down to the MobileItem constructor for id and title. The
 * counts and like flag stay mutable so they can be updated after a like or comment. equals and
 * hashCode cover all six fields.
 */
package com.qualeto.android.activity.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;

import org.apache.commons.lang.BooleanUtils;

public class ArticleInfo implements Parcelable {
	private String itemId;
	private String title;
	private long numUsersLikeIt;
	private long numUsersCommentIt;
	private long numWeiboCommentIt;
	private boolean likedByLoginUser;

	/**
	 * Reads fields in exactly the order writeToParcel writes them: two strings, three longs, then
	 * an int where 1 means liked. Changing either side alone shifts every later field.
	 */
	public static final Parcelable.Creator<ArticleInfo> CREATOR = new Creator<ArticleInfo>() {

		@Override
		public ArticleInfo createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so these reads happen in parcel order.
			return new ArticleInfo(source.readString(), source.readString(), source.readLong(), source.readLong(),
					source.readLong(), source.readInt() == 1);
		}

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
	};

	/**
	 * Leaves both strings null, all counts zero and the like flag false.
	 */
	public ArticleInfo() {
	}

	public ArticleInfo(String itemId, String title, long numUsersLikeIt, long numUsersCommentIt, long numWeiboCommentIt,
			boolean likedByLoginUser) {
		this.itemId = itemId;
		this.title = title;
		this.numUsersLikeIt = numUsersLikeIt;
		this.numUsersCommentIt = numUsersCommentIt;
		this.numWeiboCommentIt = numWeiboCommentIt;
		this.likedByLoginUser = likedByLoginUser;
	}

	/**
	 * Sets only id and title; the counts stay zero and the like flag false.
	 */
	public ArticleInfo(MobileItem item) {
		itemId = item.getId();
		title = item.getMetadata();
	}

	/**
	 * The counts come from the article's item info and the like flag from the article itself.
	 */
	public ArticleInfo(MobileArticle article) {
		this(article.getItemInfo().getItem());
		MobileItemInfo itemInfo = article.getItemInfo();
		numUsersLikeIt = itemInfo.getNumUsersLikeIt();
		numUsersCommentIt = itemInfo.getNumUsersCommentIt();
		numWeiboCommentIt = itemInfo.getNumWeiboCommentIt();
		likedByLoginUser = article.isLikedByLoginUser();
	}

	/**
	 * Takes the same path as the MobileArticle constructor, using the article carried by the
	 * update.
	 */
	public ArticleInfo(MobileUpdateInfo updateInfo) {
		this(updateInfo.getArticle());
	}

	/**
	 * This source carries no like flag, so it is set to false.
	 */
	public ArticleInfo(MobileItemInfo itemInfo) {
		this(itemInfo.getItem());
		numUsersLikeIt = itemInfo.getNumUsersLikeIt();
		numUsersCommentIt = itemInfo.getNumUsersCommentIt();
		numWeiboCommentIt = itemInfo.getNumWeiboCommentIt();
		likedByLoginUser = false;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public void setNumUsersLikeIt(long numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}

	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}

	public void setNumUsersCommentIt(long numUsersCommentIt) {
		this.numUsersCommentIt = numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}

	public void setNumWeiboCommentIt(long numWeiboCommentIt) {
		this.numWeiboCommentIt = numWeiboCommentIt;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	public void setLikedByLoginUser(boolean liked) {
		this.likedByLoginUser = liked;
	}

	/**
	 * With numUsersCommentIt 3 and numWeiboCommentIt 5, the total is 8.
	 */
	public long getNumComments() {
		return numUsersCommentIt + numWeiboCommentIt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemId);
		dest.writeString(title);
		dest.writeLong(numUsersLikeIt);
		dest.writeLong(numUsersCommentIt);
		dest.writeLong(numWeiboCommentIt);
		// BooleanUtils.toInteger maps true to 1 and false to 0, which matches the == 1 test in
		// CREATOR.
		dest.writeInt(BooleanUtils.toInteger(likedByLoginUser));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses, and each long below is folded the
		// way Long.hashCode does it.
		result = prime * result + (likedByLoginUser ? 1231 : 1237);
		result = prime * result + (int) (numUsersCommentIt ^ (numUsersCommentIt >>> 32));
		result = prime * result + (int) (numUsersLikeIt ^ (numUsersLikeIt >>> 32));
		result = prime * result + (int) (numWeiboCommentIt ^ (numWeiboCommentIt >>> 32));
		result = prime * result + ((title != null) ? title.hashCode() : 0);
		return result;
	}

	/**
	 * Two instances with the same itemId are unequal once any count or the like flag differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ArticleInfo other = (ArticleInfo) obj;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId)) {
			return false;
		}
		if (likedByLoginUser != other.likedByLoginUser) {
			return false;
		}
		if (numUsersCommentIt != other.numUsersCommentIt) {
			return false;
		}
		if (numUsersLikeIt != other.numUsersLikeIt) {
			return false;
		}
		if (numWeiboCommentIt != other.numWeiboCommentIt) {
			return false;
		}
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ArticleInfo [itemId=" + itemId + ", title=" + title + ", numUsersLikeIt=" + numUsersLikeIt
				+ ", numUsersCommentIt=" + numUsersCommentIt + ", numWeiboCommentIt=" + numWeiboCommentIt
				+ ", likedByLoginUser=" + likedByLoginUser + "]";
	}
}
