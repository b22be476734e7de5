/*
 * Turns a Bitmap into a Base64 comparison item that can pass through a Parcel. source, sourceType
 * and imgType are written and read back in that fixed order.
 */
package com.lorritor.component;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.BitmapUtil;

public class CompareItemBitmap extends CompareItem implements Parcelable {
	protected CompareItemBitmap(Parcel in) {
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

	public static final Creator<CompareItemBitmap> CREATOR = new Creator<CompareItemBitmap>() {
		@Override
		public CompareItemBitmap createFromParcel(Parcel in) {
			return new CompareItemBitmap(in);
		}

		@Override
		public CompareItemBitmap[] newArray(int size) {
			return new CompareItemBitmap[size];
		}
	};

	/**
	 * The base constructor gets a null source because the Bitmap must be converted first. The
	 * bitmap is then compressed to a 450 by 450 bound, encoded to Base64 and stored, so sourceType
	 * is the Base64 code "2" and imgType is the living code "1".
	 */
	public CompareItemBitmap(Bitmap src) {
		super(null, CompareItemFactory.SOURCE_TYPE_BASE64, CompareItemFactory.IMG_TYPE_LIVING);
		// 压缩图片以减少内存占用
		source = BitmapUtil.bitmap2Base64(BitmapUtil.compressBitMap(src,450,450));
	}

	public CompareItemBitmap(String source, String sourceType, String imgType) {
		super(source, sourceType, imgType);
	}

	@Override
	public String getValue() {
		return null;
	}
}
