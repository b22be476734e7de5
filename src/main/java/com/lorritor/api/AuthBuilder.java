package com.lorritor.api;

/**
 * Starts a chain of steps and holds the settings the steps read.
 */
public class AuthBuilder {
    /** The verification server, such as http://127.0.0.1:8080 */
    public static String SERVER_URL;
    public static String ID_NAME;
    public static String ID_NO;
    public static String PACKAGE_SESSION_ID;
    public static String SIGN;
    public static String SIGN_TIME;
    public static String PARTNER_ORDER_NUMBER;
    public static String URL_NOTIFY;
    public static float FOCUS_SCORE_OFFSET;
}
