package com.lorritor.module;

/**
 * One liveness action in the action history.
 */
public class Action {
    public String action;
    /**
     * Kept as text, as it is sent. No time format is enforced here.
     */
    public String time;
}
