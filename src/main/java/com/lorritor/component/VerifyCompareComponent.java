/*
 * Holds the inputs for a face comparison: a name and ID number that are validated together, a
 * CompareItem with the picture to compare, and a notify URL. Setters return this for chaining.
 * Unlike the other components in this package, it is not Parcelable. usable always returns true,
 * and getAuthOp returns 9.
 */
package com.lorritor.component;

import com.lorritor.api.FormatException;
import com.lorritor.util.IDCard;

/**
 * 人脸比对
 */

public class VerifyCompareComponent extends AuthComponent {

    String idName;
    String idNumber;
    CompareItem compareItem;
    String notify_url;

    @Override
    public boolean usable() {
        return true;
    }

    @Override
    public int getAuthOp() {
        return 9;
    }

    @Override
    public String getNotifyUrl() {
        return notify_url;
    }

    public VerifyCompareComponent setNotifyUrl(String notify_url) {
        this.notify_url = notify_url;
        return this;
    }


    public String getIdName() {
        return idName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    /**
     * 设置姓名和身份证号码
     *
     * @param name
     * @param number
     */
    public VerifyCompareComponent setNameAndNumber(String name, String number) throws FormatException {
        // The name check runs first, and both checks finish before any field is assigned, so a
        // thrown FormatException leaves the earlier name and number untouched. A number containing
        // ten consecutive asterisks skips IDCard.isValidate. A null number throws
        // NullPointerException from contains.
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

    /**
     * 设置比对的图片
     *
     * @param compareItem
     * @return
     */
    public VerifyCompareComponent setCompareItem(CompareItem compareItem) {
        this.compareItem = compareItem;
        return this;
    }

    public CompareItem getCompareItem() {
        return compareItem;
    }
}
