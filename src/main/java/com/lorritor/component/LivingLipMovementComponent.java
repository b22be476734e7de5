/*
 * Configures the lip-movement node under op code 13 with a hack level and a voice level, both 2 by
 * default, and a notify URL. The setters return this. Only the URL and the two levels cross a
 * Parcel, written and read in that order.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 唇动组件
 */
public class LivingLipMovementComponent extends AuthComponent implements Parcelable {
	private int hack_level = 2;
	private int voice_level = 2;
	private String notify_url;

	@Override
	public boolean usable() {
		return true;
	}

	@Override
	public int getAuthOp() {
		return 13;
	}

	public int getVioceLevel() {
		return voice_level;
	}

	public LivingLipMovementComponent voiceLevel(int level) {
		voice_level = level;
		return this;
	}


	public int getHackLevel() {
		return hack_level;
	}

	/**
	 * No range check is applied, so any int passed here is kept and written to the Parcel as it
	 * is.
	 */
	public LivingLipMovementComponent hackLevel(int level) {
		hack_level = level;
		return this;
	}

	@Override
	public String getNotifyUrl() {
		return notify_url;
	}

	public LivingLipMovementComponent setNotifyUrl(String notify_url) {
		this.notify_url = notify_url;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.notify_url);
		dest.writeInt(this.hack_level);
		dest.writeInt(this.voice_level);
	}

	public LivingLipMovementComponent() {
	}

	/**
	 * Must read the URL first and then the hack and voice levels, matching writeToParcel. Swapping
	 * the two ints would exchange the levels without any error.
	 */
	protected LivingLipMovementComponent(Parcel in) {
		this.notify_url = in.readString();
		this.hack_level = in.readInt();
		this.voice_level = in.readInt();
	}

	public static final Parcelable.Creator<LivingLipMovementComponent> CREATOR = new Parcelable.Creator<LivingLipMovementComponent>() {
		@Override
		public LivingLipMovementComponent createFromParcel(Parcel source) {
			return new LivingLipMovementComponent(source);
		}

		@Override
		public LivingLipMovementComponent[] newArray(int size) {
			return new LivingLipMovementComponent[size];
		}
	};
}
