package com.lorritor.module;

/**
 * Request bean of the confirm step: the edited name and number.
 */
public class ConfirmBean extends BaseBean {
    /**
     * Created eagerly, so callers can set the body fields without a null check.
     */
    public RequestBody body = new RequestBody();

    public static class RequestBody {
        public String id_number;
        public String id_name;
    }
}
