/*
 * Request bean whose body always starts non-null, so callers fill back-side photo strings, timing
 * and failure count directly.
 */
package com.lorritor.module;

public class OcrBackBean extends BaseBean {
    public RequstBody body = new RequstBody();

    public static class RequstBody{
        public String idcard_back_photo;
        public String idcard_back_original_photo;
        public String extension_info;
        public String sdk_expend_time;
        public int sdk_fail_times;
    }
}
