package com.lorritor;

/**
 * Product numbers sent in fp_info.
 */
public class ProductHelper {

    /**
     * Every request kind is a product of its own, so its number is the transcode.
     */
    public static String noProduct(String transcode) {
        // Returns its argument unchanged, null included.
        return transcode;
    }
}
