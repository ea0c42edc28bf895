package com.qualeto.android.activity.domain;

import com.qualeto.model.domain.mobile.IdModel;
import com.qualeto.model.domain.mobile.MobileCollectionFolder;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

/**
 * A channel of the menu: a site category, a collection folder, or one of the two fixed channels.
 * MAIN has no id, so its items are those of every category. Equal by value.
 */
public class ReaderChannel implements IdModel {
	public static final ReaderChannel MY_LIKES = new ReaderChannel(null, "我喜欢的", ChannelType.SITE, null);
	public static final ReaderChannel MAIN = new ReaderChannel(null, "主页", ChannelType.SITE, null);

	private String id;
	private String name;
	private ChannelType type;
	private String imageUrl;

	ReaderChannel() {
	}

	private ReaderChannel(String id, String name, ChannelType type, String imageUrl) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.imageUrl = imageUrl;
	}

	public ReaderChannel(MobileSiteCategory category) {
		this(category.getId(), category.getName(), ChannelType.SITE, category.getImageUrl());
	}

	/**
	 * A folder has no id; its name serves as one.
	 */
	public ReaderChannel(MobileCollectionFolder folder) {
		this(folder.getFolderName(), folder.getFolderName(), ChannelType.USER, folder.getThumbnailUrl());
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ChannelType getType() {
		return type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReaderChannel other = (ReaderChannel) obj;
		return equal(id, other.id) && equal(name, other.name) && type == other.type
				&& equal(imageUrl, other.imageUrl);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
