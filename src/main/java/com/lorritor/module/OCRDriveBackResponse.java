/*
 * Adds six private strings from a driving-licence back-side recognition to the status fields
 * inherited from BaseResponse. Each string is reached only through its own getter and setter, and
 * none is checked or derived from another. toString prints them with the inherited errorcode,
 * message, success and session_id.
 */
package com.lorritor.module;

public class OCRDriveBackResponse extends BaseResponse {
    /**
     * Declared apart from the other five fields, but it behaves the same way: a private string set
     * and read only through its accessors.
     */
    private String bar_code_no;

    public String getBar_code_no() {
        return bar_code_no;
    }

    public String getDriving_id() {
        return driving_id;
    }

    public String getDriving_name() {
        return driving_name;
    }

    /**
     * drving_id is a field separate from driving_id, so this getter and getDriving_id return
     * independent values, and setting one leaves the other unchanged.
     */
    public String getDrving_id() {
        return drving_id;
    }

    public String getFile_no() {
        return file_no;
    }

    public String getRecord() {
        return record;
    }

    public void setBar_code_no(String bar_code_no) {
        this.bar_code_no = bar_code_no;
    }

    public void setDriving_id(String driving_id) {
        this.driving_id = driving_id;
    }

    public void setDriving_name(String driving_name) {
        this.driving_name = driving_name;
    }

    public void setDrving_id(String drving_id) {
        this.drving_id = drving_id;
    }

    public void setFile_no(String file_no) {
        this.file_no = file_no;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    private String file_no;
    private String driving_id;
    private String record;
    private String driving_name;
    private String drving_id;

    @Override
    public String toString() {
        // Fields print in a different order from their declarations, with both id fields listed
        // under their own names.
        return "OCRDriveBackResponse{" +
                "record='" + record + '\'' +
                ", driving_name='" + driving_name + '\'' +
                ", drving_id='" + drving_id + '\'' +
                ", bar_code_no='" + bar_code_no + '\'' +
                ", file_no='" + file_no + '\'' +
                ", driving_id='" + driving_id + '\'' +
                ", errorcode='" + errorcode + '\'' +
                ", message='" + message + '\'' +
                ", success='" + success + '\'' +
                ", session_id='" + session_id + '\'' +
                '}';
    }
}
