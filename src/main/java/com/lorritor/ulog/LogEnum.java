/*
 * Levels of a log event; LogBeanFactory stores the name, such as "W".
 */
package com.lorritor.ulog;

public class LogEnum {
    public enum LogLevel {
        I, W, E
    }
}
