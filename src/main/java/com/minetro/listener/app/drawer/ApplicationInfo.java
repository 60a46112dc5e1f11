package com.minetro.listener.app.drawer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One drawer entry: an app (group "0") or a group folder (group "1"). groupID "0" means ungrouped.
 */
public class ApplicationInfo implements Parcelable {

	public String title;
	public String pack;
	public String action;
	public String color;
	public String group;
	public String groupID;
	public String iconGroup;

	public ApplicationInfo() {
	}

	private ApplicationInfo(Parcel in) {
		title = in.readString();
		pack = in.readString();
		action = in.readString();
		color = in.readString();
		group = in.readString();
		groupID = in.readString();
		iconGroup = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(pack);
		out.writeString(action);
		out.writeString(color);
		out.writeString(group);
		out.writeString(groupID);
		out.writeString(iconGroup);
	}

	public static final Parcelable.Creator<ApplicationInfo> CREATOR = new Parcelable.Creator<ApplicationInfo>() {
		public ApplicationInfo createFromParcel(Parcel in) {
			return new ApplicationInfo(in);
		}

		public ApplicationInfo[] newArray(int size) {
			return new ApplicationInfo[size];
		}
	};
}
