/*
 * Points a comparison item at an image URL, tagging it with source type "1" and living image type
 * "1". The item passes through a Parcel as source, sourceType and imgType, in that order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

public class CompareItemUrl extends CompareItem implements Parcelable {

	protected CompareItemUrl(Parcel in) {
		source = in.readString();
		sourceType = in.readString();
		imgType = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(source);
		parcel.writeString(sourceType);
		parcel.writeString(imgType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CompareItemUrl> CREATOR = new Creator<CompareItemUrl>() {
		@Override
		public CompareItemUrl createFromParcel(Parcel in) {
			return new CompareItemUrl(in);
		}

		@Override
		public CompareItemUrl[] newArray(int size) {
			return new CompareItemUrl[size];
		}
	};

	public CompareItemUrl(String url) {
		super(url, CompareItemFactory.SOURCE_TYPE_URL, CompareItemFactory.IMG_TYPE_LIVING);
	}

	/**
	 * Takes all three values as given, with no URL type codes applied.
	 */
	public CompareItemUrl(String source, String sourceType, String imgType) {
		super(source, sourceType, imgType);
	}

	@Override
	public String getValue() {
		return null;
	}
}
