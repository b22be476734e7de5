package com.lorritor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds the corners of a bitmap. corners is a mask: 1 top left, 2 top right, 4 bottom left,
 * 8 bottom right.
 */
public class BitmapFillet {

    public static Bitmap fillet(Bitmap bitmap, int radius, int corners) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // The radii run top-left, top-right, bottom-right, bottom-left, so i = 2 reads bit 8
            // and i = 3 reads bit 4.
            int corner = i < 2 ? 1 << i : 1 << (5 - i); // the path lists the corners clockwise
            // Each corner takes an x and a y radius; a corner whose bit is clear stays square.
            radii[2 * i] = radii[2 * i + 1] = (corners & corner) != 0 ? radius : 0;
        }
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radii, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source at full size, so only pixels inside the path are drawn; the
        // cut corners stay transparent.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawPath(path, paint);
        return out;
    }
}
