package com.lorritor.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The camera preview of the liveness screens, clipped to a circle the size of its smaller side.
 */
public class CircleSurfaceView extends SurfaceView {

    public CircleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A centred circle of the smaller side: 1080x1920 gives a 1080 circle from y 420
                // to 1500.
                int w = view.getWidth(), h = view.getHeight(), side = Math.min(w, h);
                outline.setOval((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            }
        });
        // Needed so the outline clips the drawing, not just the shadow.
        setClipToOutline(true);
    }
}
