/*
 * Builds one log event, stamped with the current time in milliseconds.
 */
package com.lorritor.ulog;

import com.lorritor.module.LogBean;

/**
 * Makes a log event from its name, level and key/value pairs.
 */
public class LogBeanFactory {
    public static LogBean.BodyBean getBodyBean(String event, LogEnum.LogLevel level, String... keyValues) {
        LogBean.BodyBean bean = new LogBean.BodyBean();
        bean.event = event;
        bean.level = level.name();
        bean.time = String.valueOf(System.currentTimeMillis());
        // Arguments are read as key, value pairs; an odd last key is dropped, so ("a","1","b")
        // gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bean.params.put(keyValues[i], keyValues[i + 1]);
        }
        return bean;
    }
}
