/*
 * Encodes bitmaps as JPEG at quality 90, either as raw bytes or as Base64 without line breaks, and
 * scales them down to fit a box. compressBase64 chains these steps: it decodes the text to a
 * bitmap, shrinks it with compressBitMap and re-encodes it through bitmap2Base64.
 */
package com.lorritor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts and shrinks the photos that are sent to the server.
 */
public class BitmapUtil {

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static String bitmap2Base64(Bitmap bitmap) {
        return Base64.encodeToString(bitmap2Bytes(bitmap), Base64.NO_WRAP);
    }

    /**
     * Scales the bitmap down, keeping its ratio, until it fits maxWidth by maxHeight.
     */
    public static Bitmap compressBitMap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The scale is capped at 1, so small bitmaps are never enlarged; a 2000x1000 bitmap in a
        // 1000x1000 box gets min(0.5, 1) = 0.5 and becomes 1000x500.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale == 1f) {
            return bitmap;
        }
        // Each side is kept at 1 pixel or more, since truncating a thin bitmap's side can give 0,
        // which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public static String compressBase64(String base64, int maxWidth, int maxHeight) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Text that doesn't decode to a bitmap comes back unchanged instead of failing.
        return bitmap == null ? base64 : bitmap2Base64(compressBitMap(bitmap, maxWidth, maxHeight));
    }
}
