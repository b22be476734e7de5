/*
 * Draws a square ring that fills with a colored arc while a ValueAnimator runs from 0 to 1.
 * onMeasure sizes the ring to the smaller measured side, builds a full-circle path and stores its
 * length; onDraw paints the frame circle, then the first value×length of that path on top. The
 * animator's listener stores each fraction and invalidates, so every frame redraws; start, stop
 * and setDuration drive it from outside.
 */
package com.lorritor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorritor.R;
import com.lorritor.util.ULog;

public class CircleAnimationView extends View{

    private static final String TAG = CircleAnimationView.class.getSimpleName();

    private ValueAnimator valueAnimator;
    private Paint mPaint;
    private Path path;
    private PathMeasure pathMeasure;
    /**
     * Current animated fraction, 0 to 1.
     */
    private float value;
    /**
     * Full circumference in pixels, recomputed in each onMeasure.
     */
    private float length;
    private int mColor;
    private int mFrameColor;
    private int mWidth;
    private int strokeWidth;
    private RectF rectF;

    public CircleAnimationView(Context context) {
        this(context, null);
    }

    public CircleAnimationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CircleAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE,null);
        // In layout preview the colors stay 0, which is fully transparent.
        if (!isInEditMode()) {
            mColor = ContextCompat.getColor(context,R.color.live_lipNumberColor);
            mFrameColor = ContextCompat.getColor(context,R.color.live_lipCircleFrameColor);
        }
        // Raw pixels, not dp; also used as the inset that keeps the ring inside the view.
        strokeWidth = 12;
        path = new Path();
        pathMeasure = new PathMeasure();
        rectF = new RectF();
        mPaint = new Paint();
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        // Linear 0 to 1 so the arc grows evenly; without setDuration the ValueAnimator default
        // duration applies.
        valueAnimator = ValueAnimator.ofFloat(0,1);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        mPaint.setColor(mFrameColor);
        // Radius mWidth/2 - strokeWidth matches the arc rect's inset, so both draw the same
        // circle; e.g. mWidth=200 gives radius 88.
        canvas.drawCircle(mWidth / 2,mWidth / 2,mWidth / 2 - strokeWidth,mPaint);
        path.reset();
        mPaint.setColor(mColor);
        // With radius 88, length is about 553; value 0.5 gives about 276 px, half the ring. The
        // reset above drops the previous frame's segment.
        pathMeasure.getSegment(0,value*length,path,true);
        canvas.drawPath(path,mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Drawing uses the top-left square of this side length.
        mWidth = Math.min(getMeasuredWidth(),getMeasuredHeight());
        ULog.i(TAG,"onMeasure: mWidth " + mWidth);
        rectF.top = strokeWidth;
        rectF.left = strokeWidth;
        rectF.right = mWidth - strokeWidth;
        rectF.bottom = mWidth - strokeWidth;
        path.reset();
        // Angle 0 is the 3 o'clock position, sweeping clockwise.
        path.addArc(rectF,0,360);
        pathMeasure.setPath(path,false);
        length = pathMeasure.getLength();
    }

    public void setDuration(long duration) {
        valueAnimator.setDuration(duration);
    }
    public void start() {
        if (valueAnimator != null) {
            // Starting restarts from 0 even if the animation is already running.
            valueAnimator.start();
        }
    }
    public void stop() {
        if (valueAnimator != null) {
            // Cancelling leaves value at its last fraction, so the partial arc stays drawn until
            // start runs again.
            valueAnimator.cancel();
        }
    }

}
