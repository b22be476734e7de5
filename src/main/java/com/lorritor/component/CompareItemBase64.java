/*
 * Wraps a Base64 image string as a comparison item that can pass through a Parcel. The fields are
 * written and read in the order source, sourceType, imgType, and both sides must keep that order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.BitmapUtil;

public class CompareItemBase64 extends CompareItem implements Parcelable {

	protected CompareItemBase64(Parcel in) {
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

	public static final Creator<CompareItemBase64> CREATOR = new Creator<CompareItemBase64>() {
		@Override
		public CompareItemBase64 createFromParcel(Parcel in) {
			return new CompareItemBase64(in);
		}

		@Override
		public CompareItemBase64[] newArray(int size) {
			return new CompareItemBase64[size];
		}
	};

	/**
	 * Passes the raw string to the base constructor along with the type codes, then replaces
	 * source with a copy compressed to a 450 by 450 bound. The stored Base64 is therefore not the
	 * caller's input.
	 */
	public CompareItemBase64(String src) {
		super(src, CompareItemFactory.SOURCE_TYPE_BASE64, CompareItemFactory.IMG_TYPE_LIVING);
		// 压缩图片以减少内存占用
		source = BitmapUtil.compressBase64(src, 450, 450);
	}

	public CompareItemBase64(String source, String sourceType, String imgType) {
		super(source, sourceType, imgType);
	}

	@Override
	public String getValue() {
		return null;
	}
}
