package com.lorritor.module;

/**
 * The name and number an ID card OCR recognised.
 */
public class IDResponse extends BaseResponse {
    /**
     * The field names are the JSON keys Gson reads from the OCR answer.
     */
    public String id_name;
    public String id_number;
}
