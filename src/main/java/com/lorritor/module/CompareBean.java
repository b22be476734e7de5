package com.lorritor.module;

/**
 * Request bean of the compare steps: the two photos in body.
 */
public class CompareBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public ComparePhoto photo_a;
        public ComparePhoto photo_b;
    }

    public static class ComparePhoto {
        public String img_file;
        public String img_file_source;
        public String img_file_type;
    }
}
