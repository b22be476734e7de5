/*
 * Request bean whose body starts non-null; callers set front-side photo strings, a hide_sensitive
 * flag string, timing and an integer failure count on it directly.
 */
package com.lorritor.module;

public class OcrFrontBean extends BaseBean {
    public RequstBody body = new RequstBody();

    public static class RequstBody{
        public String idcard_portrait_photo;
        public String idcard_front_photo;
        public String idcard_front_original_photo;
        public String extension_info;
        public String hide_sensitive;
        public String sdk_expend_time;
        public int sdk_fail_times;
    }
}
