/*
 * Holds a name and ID number for a verification step, plus a verify_type string and a notify URL,
 * and can travel inside a Parcel. setNameAndNumber validates both values before storing them, and
 * needGridPhoto turns a boolean into verify_type. The Parcel constructor reads the four strings
 * back in the order writeToParcel writes them. usable counts the component as ready either from
 * its own name and number or from AuthBuilder.PACKAGE_SESSION_ID.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.api.FormatException;
import com.lorritor.util.IDCard;

/**
 * 个人信任认证
 */
public class VerifyComponent extends AuthComponent implements Parcelable {

    String idName;
    String idNumber;

    /**
     * Holds "1" or "0" only. It starts as "1", and needGridPhoto is the one setter that changes
     * it.
     */
    String verify_type = "1"; //0是不需要格栅照 ,1是需要
    String notify_url;


    public VerifyComponent() {
    }

    /**
     * The same four-string order as writeToParcel is required. readString gives back null where
     * null was written, so an unset name is still null after the round trip.
     */
    protected VerifyComponent(Parcel in) {
        this.idName = in.readString();
        this.idNumber = in.readString();
        this.verify_type = in.readString();
        this.notify_url = in.readString();
    }

    public static final Creator<VerifyComponent> CREATOR = new Creator<VerifyComponent>() {
        @Override
        public VerifyComponent createFromParcel(Parcel in) {
            return new VerifyComponent(in);
        }

        @Override
        public VerifyComponent[] newArray(int size) {
            return new VerifyComponent[size];
        }
    };

    /**
     * && binds tighter than ||. The result is true when both name and number are non-empty, or
     * when AuthBuilder.PACKAGE_SESSION_ID is non-empty whatever the fields hold. For example, a
     * name set with an empty number and no session id gives false.
     */
    @Override
    public boolean usable() {
        return !TextUtils.isEmpty(idName) && !TextUtils.isEmpty(idNumber)
                || !TextUtils.isEmpty(AuthBuilder.PACKAGE_SESSION_ID);
    }

    @Override
    public int getAuthOp() {
        return 1;
    }


    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public VerifyComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }

    public String getIdName() {
        return idName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getVerifyType() {
        return verify_type;
    }

    /**
     * 是否需要格栅
     *
     * @param needGridPhoto 默认true
     * @return
     */
    public VerifyComponent needGridPhoto(boolean needGridPhoto) {
        // true maps to "1" and false to "0". getVerifyType returns this string, and writeToParcel
        // writes it unchanged.
        this.verify_type = needGridPhoto ? "1" : "0";
        return this;
    }

    /**
     * 设置姓名和身份证号码
     *
     * @param name
     * @param number
     */
    public VerifyComponent setNameAndNumber(String name, String number) throws FormatException {
        // Both checks run before the fields are assigned, so a FormatException leaves the previous
        // values in place. A number containing ten asterisks in a row bypasses IDCard.isValidate.
        // Passing null as the number fails at contains with NullPointerException.
        if (!IDCard.isChinaName(name)) {
            throw new FormatException("name formatException error ");
        }

        if (!number.contains("**********") && !IDCard.isValidate(number)) {
            throw new FormatException("idNumber formatException error ");
        }

        this.idName = name;
        this.idNumber = number;

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idName);
        dest.writeString(this.idNumber);
        dest.writeString(this.verify_type);
        dest.writeString(this.notify_url);
    }
}
