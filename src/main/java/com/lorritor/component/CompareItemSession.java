/*
 * Describes an image held under a session, sent with the session source type "0" and the
 * SessionType as its image type. It can pass through a Parcel, with source, sourceType and imgType
 * kept in that order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

public class CompareItemSession extends CompareItem implements Parcelable {

	/**
	 * The ordinal becomes the image type string, so PHOTO_IDENTIFICATION gives "0", PHOTO_LIVING
	 * gives "1" and PHOTO_VIDEO gives "2". Reordering or inserting constants changes the codes
	 * sent.
	 */
	public enum SessionType {
		PHOTO_IDENTIFICATION,//身份证
		PHOTO_LIVING,//活体
		PHOTO_VIDEO,//视频
	}

	protected CompareItemSession(Parcel in) {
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

	public static final Creator<CompareItemSession> CREATOR = new Creator<CompareItemSession>() {
		@Override
		public CompareItemSession createFromParcel(Parcel in) {
			return new CompareItemSession(in);
		}

		@Override
		public CompareItemSession[] newArray(int size) {
			return new CompareItemSession[size];
		}
	};

	/**
	 * Leaves source null, so only the two type codes are set.
	 */
	public CompareItemSession(SessionType sessionType) {
		super(null, CompareItemFactory.SOURCE_TYPE_SESSIONID, String.valueOf(sessionType.ordinal()));
	}

	public CompareItemSession(String sessionId, SessionType sessionType) {
		super(sessionId, CompareItemFactory.SOURCE_TYPE_SESSIONID, String.valueOf(sessionType.ordinal()));
	}

	public CompareItemSession(String source, String sourceType, String imgType) {
		super(source, sourceType, imgType);
	}

	@Override
	public String getValue() {
		return null;
	}
}
