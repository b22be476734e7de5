/*
 * Adds twelve private strings from a driving-licence front-side recognition to the status fields
 * inherited from BaseResponse, each with its own getter and setter. The only mapping rule is the
 * Gson SerializedName annotation on classType. It makes Gson read and write that field under the
 * JSON key "class", which cannot be a Java field name because it is a reserved word. Gson works on
 * the fields themselves, so where the fields sit relative to the accessors has no effect. toString
 * lists every value, including the inherited status fields, in one log line.
 */
package com.lorritor.module;

import com.google.gson.annotations.SerializedName;

public class OCRDriveFontResponse extends BaseResponse {
    private String address;

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDriving_front_photo() {
        return driving_front_photo;
    }

    public String getDriving_id() {
        return driving_id;
    }

    public String getDriving_name() {
        return driving_name;
    }

    public String getDriving_portrait_photo() {
        return driving_portrait_photo;
    }

    public String getGender() {
        return gender;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public String getNationality() {
        return nationality;
    }

    public String getValid_date() {
        return valid_date;
    }

    public String getValid_for() {
        return valid_for;
    }

    public String getValid_from() {
        return valid_from;
    }

    /**
     * Returns the value that Gson fills from the JSON key "class". The accessor names start with a
     * lowercase c after get/set, unlike the other accessors.
     */
    public String getclassType() {
        return classType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDriving_front_photo(String driving_front_photo) {
        this.driving_front_photo = driving_front_photo;
    }

    public void setDriving_id(String driving_id) {
        this.driving_id = driving_id;
    }

    public void setDriving_name(String driving_name) {
        this.driving_name = driving_name;
    }

    public void setDriving_portrait_photo(String driving_portrait_photo) {
        this.driving_portrait_photo = driving_portrait_photo;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIssue_date(String issue_date) {
        this.issue_date = issue_date;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setValid_date(String valid_date) {
        this.valid_date = valid_date;
    }

    public void setValid_for(String valid_for) {
        this.valid_for = valid_for;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    /**
     * The parameter is named class_type but writes classType; the JSON key is still "class",
     * because that comes from the annotation on the field and not from this method.
     */
    public void setclassType(String class_type) {
        this.classType = class_type;
    }

    /**
     * These fields are declared after the accessors, which does not matter to Gson since it
     * reflects over fields rather than calling getters.
     */
    private String birthday;
    private String valid_date;
    private String gender;
    private String issue_date;
    private String driving_name;
    private String nationality;
    private String valid_from;
    /**
     * Without this annotation Gson would expect the key "classType", and the JSON value under
     * "class" would be silently left null.
     */
    @SerializedName("class")
    private String classType;
    private String valid_for;
    private String driving_portrait_photo;
    private String driving_id;
    private String driving_front_photo;

    @Override
    public String toString() {
        // classType is printed under its Java name, not "class", so log output differs from the
        // JSON key.
        return "OCRDriveFontResponse{" +
                "birthday='" + birthday + '\'' +
                ", valid_date='" + valid_date + '\'' +
                ", address='" + address + '\'' +
                ", gender='" + gender + '\'' +
                ", nationality='" + nationality + '\'' +
                ", issue_date='" + issue_date + '\'' +
                ", driving_name='" + driving_name + '\'' +
                ", valid_from='" + valid_from + '\'' +
                ", classType='" + classType + '\'' +
                ", valid_for='" + valid_for + '\'' +
                ", driving_front_photo='" + driving_front_photo + '\'' +
                ", driving_portrait_photo='" + driving_portrait_photo + '\'' +
                ", driving_id='" + driving_id + '\'' +
                ", errorcode='" + errorcode + '\'' +
                ", message='" + message + '\'' +
                ", success='" + success + '\'' +
                ", session_id='" + session_id + '\'' +
                '}';
    }
}
