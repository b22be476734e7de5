/*
 * The liveness submission: every field is a string, and Gson writes them inside a "body" object.
 */
package com.lorritor.module;

/**
 * Request bean of the liveness submission.
 */
public class SuperBean extends BaseBean {
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String living_photo;
        public String action_history;
        public String action_photo;
        public String sdk_expend_time;
        public String expend_time;
        public String fail_times;
    }
}
