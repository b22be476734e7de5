/*
 * Configures the liveness-check node under op code 2. It sets which action types to use and how
 * many, voice prompts, single mode, a safety mode that defaults to the high mode, a notify URL and
 * vibration. The setters return this for chaining, and the whole setup can be passed on through a
 * Parcel.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.FVSdk;

import java.util.ArrayList;

/**
 * 活体检测业务节点
 */
public class LivingComponent extends AuthComponent implements Parcelable {
	
	private ArrayList<FVSdk.FVLivingType> livingTypeArray; 
	private int livingCount;
	public boolean isOpenLivenessVoice = false;//是否开启无动作语音提示，默认不开启
	private boolean isSingle = false;
	private FVSdk.FVSafeMode FV_SAFE_MODE = FVSdk.FVSafeMode.FVSafeHighMode;//活体的严格模式，默认为高安全模式
	private String notify_url;

	@Override
	public boolean usable() {
		return true;
	}

	@Override
	public int getAuthOp() {
		return 2;
	}

	public ArrayList<FVSdk.FVLivingType> getLivingTypeArray() {
		return livingTypeArray;
	}

	/**
	 * Stores the list as given and clamps the count to its size. For example, a list of 3 types
	 * with a count of 5 leaves livingCount at 3, while a count of 2 stays 2. A null list keeps the
	 * count unchanged.
	 */
	public LivingComponent setLivingTypeArray(ArrayList<FVSdk.FVLivingType> living, int livingCount) {
		this.livingTypeArray = living;
		this.livingCount = livingCount;
		if (living != null) {
			if (living.size() < livingCount) {
				this.livingCount = living.size();
			}
		}
		return this;
	}

	public int getLivingCount() {
		return livingCount;
	}

	private boolean isOpenLivenessVoice() {
		return isOpenLivenessVoice;
	}

	public LivingComponent isOpenLivenessVoice(boolean isOpenLivenessVoice) {
		this.isOpenLivenessVoice = isOpenLivenessVoice;
		return this;
	}

	public FVSdk.FVSafeMode getFV_SAFE_MODE() {
		return FV_SAFE_MODE;
	}

	public LivingComponent setFV_SAFE_MODE(FVSdk.FVSafeMode FV_SAFE_MODE) {
		this.FV_SAFE_MODE = FV_SAFE_MODE;
		return this;
	}

	@Override
	public String getNotifyUrl() {
		return notify_url;
	}

	public LivingComponent setNotifyUrl(String url) {
		this.notify_url = url;
		return this;
	}

	public LivingComponent setSingle(boolean single) {
		isSingle = single;
		return this;
	}

	public boolean isSingle() {
		return isSingle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the contract with the Parcel constructor below. A null safe mode is
	 * written as -1, and otherwise the mode is written as its ordinal, so reordering FVSafeMode
	 * changes how stored values read back. isOpenVibrate from the base class is included, but the
	 * other base flags and the next-node link are not.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.livingTypeArray);
		dest.writeInt(this.livingCount);
		dest.writeByte(this.isOpenLivenessVoice ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isSingle ? (byte) 1 : (byte) 0);
		dest.writeInt(this.FV_SAFE_MODE == null ? -1 : this.FV_SAFE_MODE.ordinal());
		dest.writeString(this.notify_url);
		dest.writeByte(this.isOpenVibrate ? (byte) 1 : (byte) 0);
	}

	public LivingComponent() {
	}

	/**
	 * Starts from a fresh list that readList fills, then maps -1 back to a null safe mode and any
	 * other value to that FVSafeMode ordinal.
	 */
	protected LivingComponent(Parcel in) {
		this.livingTypeArray = new ArrayList<FVSdk.FVLivingType>();
		in.readList(this.livingTypeArray, FVSdk.FVLivingType.class.getClassLoader());
		this.livingCount = in.readInt();
		this.isOpenLivenessVoice = in.readByte() != 0;
		this.isSingle = in.readByte() != 0;
		int tmpFV_SAFE_MODE = in.readInt();
		this.FV_SAFE_MODE = tmpFV_SAFE_MODE == -1 ? null : FVSdk.FVSafeMode.values()[tmpFV_SAFE_MODE];
		this.notify_url = in.readString();
		this.isOpenVibrate = in.readByte() != 0;
	}

	public boolean isOpenVibrate() {
		return isOpenVibrate;
	}

	public LivingComponent isOpenVibrate(boolean openVibrate) {
		isOpenVibrate = openVibrate;
		return this;
	}

	public static final Parcelable.Creator<LivingComponent> CREATOR = new Parcelable.Creator<LivingComponent>() {
		@Override
		public LivingComponent createFromParcel(Parcel source) {
			return new LivingComponent(source);
		}

		@Override
		public LivingComponent[] newArray(int size) {
			return new LivingComponent[size];
		}
	};
}
