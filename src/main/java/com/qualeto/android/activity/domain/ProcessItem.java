package com.qualeto.android.activity.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of an offline download. toString gives the form that ModuleConfig parses back
 * into a map key, so neither value may contain ',', '=' or ']'.
 */
public class ProcessItem implements Parcelable {
	private String channelId;
	private String name;

	public static final Parcelable.Creator<ProcessItem> CREATOR = new Creator<ProcessItem>() {

		@Override
		public ProcessItem createFromParcel(Parcel source) {
			return new ProcessItem(source.readString(), source.readString());
		}

		@Override
		public ProcessItem[] newArray(int size) {
			return new ProcessItem[size];
		}
	};

	public ProcessItem(String channelId, String name) {
		this.channelId = channelId;
		this.name = name;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(channelId);
		dest.writeString(name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProcessItem other = (ProcessItem) obj;
		return (channelId == null ? other.channelId == null : channelId.equals(other.channelId))
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public String toString() {
		return "ProcessItem[channelId=" + channelId + ", name=" + name + "]";
	}
}
