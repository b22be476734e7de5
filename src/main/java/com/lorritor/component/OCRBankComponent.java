/*
 * Configures the bank-card recognition node under op code 12. It holds a notify URL, a manual-OCR
 * flag that defaults to true, and the shared vibration, flashlight and local-album switches from
 * the base class. Each toggle has a chained setter and a getter, and the settings can be sent
 * through a Parcel.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 银行卡识别业务节点
 */
public class OCRBankComponent extends AuthComponent implements Parcelable {

	private String notify_url;
	/**
	 * 自动OCR还是手动OCR
	 */
	private boolean isManualOCR = true;

	@Override
	public boolean usable() {
		return true;
	}

	@Override
	public int getAuthOp() {
		return 12;
	}

	public OCRBankComponent setNotifyUrl(String url) {
		notify_url = url;
		return this;
	}

	@Override
	public String getNotifyUrl() {
		return notify_url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the URL, then each flag as an int, 1 for true and 0 for false. The private Parcel
	 * constructor reads them in the same order and treats only 1 as true.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.notify_url);
		dest.writeInt(this.isManualOCR ? 1 : 0);
		dest.writeInt(this.isOpenVibrate ? 1 : 0);
		dest.writeInt(this.isOpenFlashlight ? 1 : 0);
		dest.writeInt(this.isOpenLocalAlbum ? 1 : 0);
	}

	public OCRBankComponent() {
	}

	private OCRBankComponent(Parcel in) {
		this.notify_url = in.readString();
		this.isManualOCR = in.readInt() == 1;
		this.isOpenVibrate = in.readInt() == 1;
		this.isOpenFlashlight = in.readInt() == 1;
		this.isOpenLocalAlbum = in.readInt() == 1;
	}

	public static final Creator<OCRBankComponent> CREATOR = new Creator<OCRBankComponent>() {
		@Override
		public OCRBankComponent createFromParcel(Parcel source) {
			return new OCRBankComponent(source);
		}

		@Override
		public OCRBankComponent[] newArray(int size) {
			return new OCRBankComponent[size];
		}
	};

	public OCRBankComponent isManualOCR(boolean isManualOCR) {
		this.isManualOCR = isManualOCR;
		return this;
	}

	public boolean isManualOCR() {
		return isManualOCR;
	}

	public OCRBankComponent isOpenVibrate(boolean openVibrate) {
		isOpenVibrate = openVibrate;
		return this;
	}

	public boolean isOpenVibrate() {
		return isOpenVibrate;
	}

	public OCRBankComponent isOpenFlashlight(boolean openFlashlight) {
		isOpenFlashlight = openFlashlight;
		return this;
	}

	public boolean isOpenFlashlight() {
		return isOpenFlashlight;
	}

	/**
	 * Replaces the base default of false for the local album.
	 */
	public OCRBankComponent isOpenLocalAlbum(boolean openLocalAlbum) {
		isOpenLocalAlbum = openLocalAlbum;
		return this;
	}

	public boolean isOpenLocalAlbum() {
		return isOpenLocalAlbum;
	}

}
