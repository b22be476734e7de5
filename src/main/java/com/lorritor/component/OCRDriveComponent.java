/*
 * Stores capture options for an OCR step as a parcelable AuthComponent. The options are a notify
 * URL, the manual-capture flag, and the single-front, vibrate, flashlight and album flags
 * inherited from AuthComponent. Setters return this so options can be chained. writeToParcel and
 * the private Parcel constructor move the six values in one fixed order, first the string and then
 * five ints. usable always returns true, and getAuthOp reports 10.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRDriveComponent extends AuthComponent implements Parcelable{

    /**
     * 拍照模式，是否手动还是自动进入，默认true
     */
    private boolean isManualOCR = true;


    /**
     * 回调地址
     */
    private String notify_url;

    /**
     * 拍照模式，是否手动还是自动进入，默认true
     *
     * @param isManualOCR
     * @return
     */
    public OCRDriveComponent isManualOCR(boolean isManualOCR) {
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
     * isManualOCR starts true from its initializer. notify_url stays null until setNotifyUrl is
     * called.
     */
    public OCRDriveComponent() {
    }

    /**
     * Must mirror writeToParcel, reading the string and then five ints in the same order. Only the
     * int 1 reads back as true, so any other value, 2 included, becomes false. The constructor is
     * private, so only CREATOR builds instances from a Parcel.
     */
    private OCRDriveComponent(Parcel in) {
        this.notify_url = in.readString();
        this.isManualOCR = in.readInt() == 1;
        this.isSingleFront = in.readInt() == 1;
        this.isOpenVibrate = in.readInt() == 1;
        this.isOpenFlashlight = in.readInt() == 1;
        this.isOpenLocalAlbum = in.readInt() == 1;
    }

    /**
     * Parcelable requires this public static field, and it is the only caller of the private
     * Parcel constructor.
     */
    public static final Creator<OCRDriveComponent> CREATOR = new Creator<OCRDriveComponent>() {
        @Override
        public OCRDriveComponent createFromParcel(Parcel in) {
            return new OCRDriveComponent(in);
        }

        @Override
        public OCRDriveComponent[] newArray(int size) {
            return new OCRDriveComponent[size];
        }
    };

    @Override
    public boolean usable() {
        return true;
    }

    /**
     * The operation code 10 sets this component apart from OCRComponent (0) and
     * OCRVehicleComponent (11).
     */
    @Override
    public int getAuthOp() {
        return 10;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public OCRDriveComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    /**
     * 是否允许震动提示
     * @param isOpenVibrate
     * @return
     */
    public OCRDriveComponent isOpenVibrate(boolean isOpenVibrate) {
        this.isOpenVibrate = isOpenVibrate;
        return this;
    }

    /**
     * 是否允许震动提示
     * @return
     */
    public boolean isOpenVibrate() {
        return isOpenVibrate;
    }


    /**
     * 是否允许打开闪光灯
     * @param isOpenFlashlight
     * @return
     */
    public OCRDriveComponent isOpenFlashlight(boolean isOpenFlashlight) {
        this.isOpenFlashlight = isOpenFlashlight;
        return this;
    }

    /**
     * 是否打开闪光灯
     * @return
     */
    public boolean isOpenFlashlight() {
        return isOpenFlashlight;
    }


    /**
     * 是否允许打开相册
     * @param isOpenLocalAlbum
     * @return
     */
    public OCRDriveComponent isOpenLocalAlbum(boolean isOpenLocalAlbum) {
        this.isOpenLocalAlbum = isOpenLocalAlbum;
        return this;
    }

    /**
     * 是否允许打开相册
     * @return
     */
    public boolean isOpenLocalAlbum() {
        return isOpenLocalAlbum;
    }


    /**
     * 只需要人像面
     * @param isSingleFront
     * @return
     */
    public OCRDriveComponent isSingleFront(boolean isSingleFront) {
        this.isSingleFront = isSingleFront;
        return this;
    }

    /**
     * 只需要人像面
     * @return
     */
    public boolean isSingleFront() {
        return isSingleFront;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean takes a full int (1 or 0) here, rather than the single byte OCRComponent
     * writes. The two classes therefore lay out their Parcels differently and cannot read each
     * other's data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notify_url);
        dest.writeInt(this.isManualOCR ? 1 : 0);
        dest.writeInt(this.isSingleFront ? 1 : 0);
        dest.writeInt(this.isOpenVibrate ? 1 : 0);
        dest.writeInt(this.isOpenFlashlight ? 1 : 0);
        dest.writeInt(this.isOpenLocalAlbum ? 1 : 0);
    }

}
