/*
 * Stores the settings for a document OCR capture step as an AuthComponent that Android can carry
 * inside a Parcel. Callers set options through chained setters that each return this, and read
 * them back through the getters. writeToParcel and the Parcel constructor move thirteen values in
 * one fixed order. Those values include the vibrate, flashlight, album and single-front flags,
 * which this class does not declare and which come from AuthComponent. usable always reports true,
 * and getAuthOp reports 0.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRComponent extends AuthComponent implements Parcelable {


    /**
     * Android uses this required static CREATOR to rebuild instances: createFromParcel hands the
     * Parcel to the protected constructor, and newArray only allocates a typed array of the
     * requested size.
     */
    public static final Parcelable.Creator<OCRComponent> CREATOR = new Parcelable.Creator<OCRComponent>() {
        @Override
        public OCRComponent createFromParcel(Parcel source) {
            return new OCRComponent(source);
        }

        @Override
        public OCRComponent[] newArray(int size) {
            return new OCRComponent[size];
        }
    };

    /**
     * 是否校验证件过期，默认true
     */
    private boolean vilidateExpired = true;

    /**
     * 是否可编辑修改身份证信息,默认false
     */
    private boolean canEditIDNumber;

    /**
     * 清晰度等级
     */
    private int clarityLevel;


    /**
     * 拍照模式，是否手动还是自动进入，默认true
     */
    private boolean isManualOCR = true;

    /**
     * 识别成功后是否需要再次确认,默认关闭
     */
    private boolean showConfirm;

    /**
     * 回调地址
     */
    private String notify_url;

    /**
     * 扩展信息
     */
    private String extensionInfo;

    /**
     * 是否手动操作
     */
    private boolean handable;

    /**
     * 扫描的清晰值
     */
    private float clarityValue;

    /**
     * 是否校验证件过期，默认true
     *
     * @param vilidateExpired
     * @return
     */
    public OCRComponent setVilidateExpired(boolean vilidateExpired) {
        this.vilidateExpired = vilidateExpired;
        return this;
    }

    /**
     * 是否可编辑修改身份证信息,默认false
     *
     * @param canEditIDNumber
     * @return
     */
    public OCRComponent canEditIDNumber(boolean canEditIDNumber) {
        this.canEditIDNumber = canEditIDNumber;
        return this;
    }

    /**
     * 识别成功后是否需要再次确认,默认关闭
     *
     * @param showConfirm
     * @return
     */
    public OCRComponent showConfirm(boolean showConfirm) {
        this.showConfirm = showConfirm;
        return this;
    }

    /**
     * 设置清晰度等级
     *
     * @param level
     * @return
     */
    public OCRComponent clarityLevel(int level) {
        this.clarityLevel = level;
        return this;

    }

    /**
     * 设置清晰度的值
     *
     * @param value
     * @return
     */
    private OCRComponent clarityValue(float value) {
        this.clarityValue = value;
        return this;

    }


    /**
     * 拍照模式，是否手动还是自动进入，默认true
     *
     * @param isManualOCR
     * @return
     */
    public OCRComponent isManualOCR(boolean isManualOCR) {
        this.isManualOCR = isManualOCR;
        return this;
    }

    /**
     * 拍照模式，是否手动进入，默认true
     *
     * @return
     */
    public boolean isManualOCR() {
        return isManualOCR;
    }

    /**
     * 获取清晰度等级
     *
     * @return
     */
    public int getClarityLevel() {
        return clarityLevel;
    }


    /**
     * 是否可编辑修改身份证信息
     *
     * @return
     */
    public boolean canEditIDNumber() {
        return canEditIDNumber;
    }

    /**
     * 获取清晰度的值
     *
     * @return
     */
    public float getClarityValue() {
        return clarityValue;
    }

    public boolean isVilidateExpired() {
        return vilidateExpired;
    }

    public boolean isShowConfirm() {
        return showConfirm;
    }

    /**
     * A new instance starts with vilidateExpired and isManualOCR true, set by their field
     * initializers. Every other field of this class is false, 0 or null until a setter runs.
     */
    public OCRComponent() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Moving, adding or dropping a
     * line on either side shifts every later read: for example, swapping the two readString calls
     * would put the notify URL into extensionInfo. Each boolean is one byte, and any non-zero byte
     * means true. The field initializers run first, so the parcelled values replace the true
     * defaults of vilidateExpired and isManualOCR.
     */
    protected OCRComponent(Parcel in) {
        this.vilidateExpired = in.readByte() != 0;
        this.handable = in.readByte() != 0;
        this.extensionInfo = in.readString();
        this.notify_url = in.readString();
        this.showConfirm = in.readByte() != 0;
        this.clarityLevel = in.readInt();
        this.clarityValue = in.readFloat();
        this.isSingleFront = in.readByte() != 0;
        this.canEditIDNumber = in.readByte() != 0;
        this.isOpenVibrate = in.readByte() != 0;
        this.isOpenFlashlight = in.readByte() != 0;
        this.isOpenLocalAlbum = in.readByte() != 0;
        this.isManualOCR = in.readByte() != 0;
    }

    /**
     * Returns true whatever has or has not been set on this instance.
     */
    @Override
    public boolean usable() {
        return true;
    }

    /**
     * Each of the five component classes in this package returns its own constant: 0 here, 10 for
     * OCRDriveComponent, 11 for OCRVehicleComponent, 9 for VerifyCompareComponent and 1 for
     * VerifyComponent.
     */
    @Override
    public int getAuthOp() {
        return 0;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    public boolean isHandable() {
        return handable;
    }


    /**
     * Returns this so it can be chained with the other setters. Whatever is stored here, including
     * null, is what getNotifyUrl returns and what writeToParcel writes.
     */
    public OCRComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    /**
     * 是否允许震动提示
     *
     * @param isOpenVibrate
     * @return
     */
    public OCRComponent isOpenVibrate(boolean isOpenVibrate) {
        this.isOpenVibrate = isOpenVibrate;
        return this;
    }

    /**
     * 是否允许震动提示
     *
     * @return
     */
    public boolean isOpenVibrate() {
        return isOpenVibrate;
    }


    /**
     * 是否允许打开闪光灯
     *
     * @param isOpenFlashlight
     * @return
     */
    public OCRComponent isOpenFlashlight(boolean isOpenFlashlight) {
        this.isOpenFlashlight = isOpenFlashlight;
        return this;
    }

    /**
     * 是否打开闪光灯
     *
     * @return
     */
    public boolean isOpenFlashlight() {
        return isOpenFlashlight;
    }

    /**
     * 是否允许打开相册
     *
     * @param isOpenLocalAlbum
     * @return
     */
    public OCRComponent isOpenLocalAlbum(boolean isOpenLocalAlbum) {
        this.isOpenLocalAlbum = isOpenLocalAlbum;
        return this;
    }

    /**
     * 是否允许打开相册
     *
     * @return
     */
    public boolean isOpenLocalAlbum() {
        return isOpenLocalAlbum;
    }


    /**
     * 只拍摄证件正面
     *
     * @param isSingleFront
     * @return
     */
    public OCRComponent isSingleFront(boolean isSingleFront) {
        this.isSingleFront = isSingleFront;
        return this;
    }

    /**
     * 拍摄证件正面
     *
     * @return
     */
    public boolean isSingleFront() {
        return isSingleFront;
    }


    /**
     * Nothing written here is a file descriptor, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Booleans go out as single bytes, 1 or 0, and strings go through writeString, which also
     * accepts null. This order is the contract the Parcel constructor follows. For example,
     * clarityLevel is written as an int directly before clarityValue as a float, so changing
     * either type here needs the matching read changed too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.vilidateExpired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.handable ? (byte) 1 : (byte) 0);
        dest.writeString(this.extensionInfo);
        dest.writeString(this.notify_url);
        dest.writeByte(this.showConfirm ? (byte) 1 : (byte) 0);
        dest.writeInt(this.clarityLevel);
        dest.writeFloat(this.clarityValue);
        dest.writeByte(this.isSingleFront ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canEditIDNumber ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOpenVibrate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOpenFlashlight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOpenLocalAlbum ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isManualOCR ? (byte) 1 : (byte) 0);
    }
}
