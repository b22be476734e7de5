/*
 * Draws a ring centred in the view in the frame colour, and over it an arc in the success colour
 * that starts at the top. The arc's sweep follows an animator running from 0 to 360 degrees. Each
 * animation frame stores the angle in sweep and invalidates, so onDraw repaints the arc a little
 * longer each time. setAnimatorDuration sets how long one full sweep takes.
 */
package com.lorritor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorritor.R;

/**
 * The ring over the circular preview of the liveness screens; startAnimator sweeps it round in
 * the success colour.
 */
public class CircleSurfaceViewOver extends View {

    private static final float STROKE = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float sweep;

    public CircleSurfaceViewOver(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setAnimatorDuration(long duration) {
        animator.setDuration(duration);
    }

    public void startAnimator() {
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so the side is shrunk by the full stroke width to
        // keep half of it from falling outside the view; a 200x300 view gives side 192 and an oval
        // from (4, 54) to (196, 246).
        float side = Math.min(getWidth(), getHeight()) - STROKE;
        oval.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.live_circleFrameColor));
        canvas.drawOval(oval, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.live_circleSuccessColor));
        // The arc starts at -90 degrees, which is twelve o'clock, and runs clockwise; before
        // startAnimator, sweep is 0 and no arc shows.
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
