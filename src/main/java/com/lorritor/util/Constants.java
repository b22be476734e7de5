package com.lorritor.util;

import com.lorritor.api.AuthBuilder;

/**
 * Request addresses on the verification server the integrator set in AuthBuilder.SERVER_URL.
 */
public class Constants {

    public static String getRequestUrl(String serverNode) {
        // Node "x" gives SERVER_URL + "/x"; a SERVER_URL ending in "/" would give a double slash.
        return AuthBuilder.SERVER_URL + "/" + serverNode;
    }

    public static String getOCRRequestUrl(String serverNode) {
        return AuthBuilder.SERVER_URL + "/ocr/" + serverNode;
    }
}
