package com.lorritor.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of log events as it is sent to the server.
 */
public class LogBean extends BaseBean {
    public List<BodyBean> body = new ArrayList<>();

    public static class BodyBean {
        public String event;
        public String level;
        public String time;
        public String type;
        /**
         * LinkedHashMap keeps params in insertion order in the serialised JSON.
         */
        public Map<String, String> params = new LinkedHashMap<>();
    }
}
