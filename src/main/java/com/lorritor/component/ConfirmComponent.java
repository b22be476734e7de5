/*
 * Carries the name and ID number for a two-factor check under op code 4, plus a notify URL and
 * flags for editing and single mode, and can be sent through a Parcel. The name and number setters
 * return nothing, while setNotifUrl returns this for chaining.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 姓名身份证二要素确认业务节点
 */
public class ConfirmComponent extends AuthComponent implements Parcelable {
	/**
	 * 身份证号码
	 */
	private String idNumber;
	/**
	 * 真实姓名
	 */
	private String idName;
	private String notif_url;
	/**
	 * 读取数据后是否可编辑
	 */
	private boolean isEditable = false;

	private boolean isSingle = false;

	@Override
	public int getAuthOp() {
		return 4;
	}

	@Override
	public boolean usable() {
		return true;
	}


	/**
	 * getNotifUrl and getNotifyUrl both read this same field, so either one sees the value set
	 * here.
	 */
	public ConfirmComponent setNotifUrl(String notifyUrl) {
		this.notif_url = notifyUrl;
		return this;
	}

	public String getNotifUrl() {
		return notif_url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the two strings, then the URL, then the two flags as one byte each, with 1 for true.
	 * The Parcel constructor reads them back in the same order, so both must change together. The
	 * base-class link and option flags are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.idNumber);
		dest.writeString(this.idName);
		dest.writeString(this.notif_url);
		dest.writeByte(this.isEditable ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isSingle ? (byte) 1 : (byte) 0);
	}

	public ConfirmComponent() {
	}

	protected ConfirmComponent(Parcel in) {
		this.idNumber = in.readString();
		this.idName = in.readString();
		this.notif_url = in.readString();
		this.isEditable = in.readByte() != 0;
		this.isSingle = in.readByte() != 0;
	}

	public static final Parcelable.Creator<ConfirmComponent> CREATOR = new Parcelable.Creator<ConfirmComponent>() {
		@Override
		public ConfirmComponent createFromParcel(Parcel source) {
			return new ConfirmComponent(source);
		}

		@Override
		public ConfirmComponent[] newArray(int size) {
			return new ConfirmComponent[size];
		}
	};

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public String getIdName() {
		return idName;
	}

	@Override
	public String getNotifyUrl() {
		return notif_url;
	}

	public void isEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void isSingle(boolean single) {
		isSingle = single;
	}

	public boolean isSingle() {
		return isSingle;
	}
}
