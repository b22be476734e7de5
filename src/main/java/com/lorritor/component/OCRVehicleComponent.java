/*
 * Stores capture options for an OCR step as a parcelable AuthComponent: a notify URL and the
 * manual-capture flag declared here, plus the single-front, vibrate, flashlight and album flags
 * inherited from AuthComponent. Fluent setters return this. writeToParcel writes one string then
 * five ints, and the private constructor reads them back in that order. usable is always true, and
 * getAuthOp returns 11.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRVehicleComponent extends AuthComponent implements Parcelable {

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
    public OCRVehicleComponent isManualOCR(boolean isManualOCR) {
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
     * Before any setter runs, isManualOCR is true and notify_url is null.
     */
    public OCRVehicleComponent() {
    }

    /**
     * The read order must match writeToParcel line for line; swapping two of the int reads would
     * silently exchange those flags. A flag is true only when the stored int equals 1.
     */
    private OCRVehicleComponent(Parcel in) {
        this.notify_url = in.readString();
        this.isManualOCR = in.readInt() == 1;
        this.isSingleFront = in.readInt() == 1;
        this.isOpenVibrate = in.readInt() == 1;
        this.isOpenFlashlight = in.readInt() == 1;
        this.isOpenLocalAlbum = in.readInt() == 1;
    }

    /**
     * Android looks up this static CREATOR to unparcel the class. It is also the only route to the
     * private Parcel constructor.
     */
    public static final Creator<OCRVehicleComponent> CREATOR = new Creator<OCRVehicleComponent>() {
        @Override
        public OCRVehicleComponent createFromParcel(Parcel in) {
            return new OCRVehicleComponent(in);
        }

        @Override
        public OCRVehicleComponent[] newArray(int size) {
            return new OCRVehicleComponent[size];
        }
    };

    @Override
    public boolean usable() {
        return true;
    }

    @Override
    public int getAuthOp() {
        // Returns 11, while the otherwise identical OCRDriveComponent returns 10. This constant is
        // the only behaviour in which the two classes differ.
        return 11;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public OCRVehicleComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    /**
     * 是否允许震动提示
     * @param isOpenVibrate
     * @return
     */
    public OCRVehicleComponent isOpenVibrate(boolean isOpenVibrate) {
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
    public OCRVehicleComponent isOpenFlashlight(boolean isOpenFlashlight) {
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
    public OCRVehicleComponent isOpenLocalAlbum(boolean isOpenLocalAlbum) {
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
    public OCRVehicleComponent isSingleFront(boolean isSingleFront) {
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
     * The layout is one string followed by five ints, with 1 for true and 0 for false. Any change
     * here must be made in the same place in the Parcel constructor.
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
