package com.lorritor.module;

/**
 * A photo of a compare step as it is sent to the server.
 */
public class CompareBean {

    /**
     * Gson uses the field names as JSON keys, so renaming a field changes the key sent.
     */
    public static class ComparePhoto {
        public String img_file;
        public String img_file_source;
        public String img_file_type;
    }
}
