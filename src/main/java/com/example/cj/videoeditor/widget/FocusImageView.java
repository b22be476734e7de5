/*
 * Shows a camera focus marker centred on a touch point, first with a "focusing" image and a show
 * animation, then switches to a success or default image and hides itself after a delay. showAt,
 * showSucceed and resetToDefault each clear every pending callback on the shared Handler before
 * posting their own hide, so only the latest call's timer survives. showAt casts its layout params
 * to RelativeLayout and centres using the current size, so the view must sit in a RelativeLayout
 * and should already be laid out.
 */
package com.example.cj.videoeditor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import in.duideren.singledog.R;

public class FocusImageView extends ImageView {
    //聚焦的图片
    private int focusImg = -1;
    //聚焦成功的图片
    private int focusSucceedImg = -1;
    //默认的图片
    private int defaultImg = -1;

    /**
     * Created with no Looper argument, so it is bound to the constructing thread's Looper, and the
     * hide runnables run on that thread.
     */
    private Handler handler;
    //聚焦显示的动画
    private Animation showAnimation;

    /**
     * Reads no attributes, so all three image IDs stay -1 until the setters run; the view starts
     * GONE.
     */
    public FocusImageView(Context context) {
        super(context);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focusview_show);
        setVisibility(View.GONE);
        handler = new Handler();
    }

    /**
     * Unlike the one-argument constructor, this does not set GONE, so the initial visibility comes
     * from the layout.
     */
    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focusview_show);
        handler = new Handler();
        //自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FocusImageView);
        // Any attribute left out of the XML falls back to -1.
        focusImg = a.getResourceId(R.styleable.FocusImageView_focus_focusing, -1);
        focusSucceedImg = a.getResourceId(R.styleable.FocusImageView_focus_success, -1);
        defaultImg = a.getResourceId(R.styleable.FocusImageView_focus_default, -1);
        // Must come after the last read, because the TypedArray cannot be used once recycled.
        a.recycle();
    }

    /**
     * 重置图标到默认状态
     */
    public void resetToDefault() {
        setImageResource(defaultImg);
        // A null token removes every pending callback on this handler, including the 3500 ms hide
        // from showAt.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * 在指定的位置显示
     */
    public void showAt(Point point) {
        // The margins place the view's centre on the point: for the point (500, 300) and a 100×80
        // view, topMargin = 300 - 40 = 260 and leftMargin = 500 - 50 = 450. Before layout, the
        // width and height are 0, so the top-left corner lands on the point instead.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.topMargin = point.y - getHeight() / 2;
        params.leftMargin = point.x - getWidth() / 2;
        setLayoutParams(params);
        //显示出来
        setVisibility(View.VISIBLE);
        setImageResource(focusImg);
        // Restarts the same Animation instance on each tap.
        startAnimation(showAnimation);
        // Hides after 3500 ms if no success or reset replaces it first. Earlier pending hides are
        // cleared here, so they cannot hide this one early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 3500);
    }

    /**
     * 显示聚焦成功的样子
     */
    public void showSucceed() {
        // Cancels the 3500 ms hide from showAt and hides 1000 ms from now instead. For example,
        // success at 800 ms hides the marker at 1800 ms.
        setImageResource(focusSucceedImg);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * 设置聚焦的图片
     */
    public void setFocusImg(int focusImg) {
        // Only stored; it shows on the next showAt.
        this.focusImg = focusImg;
    }

    /**
     * 设置聚焦成功的图片
     */
    public void setFocusSucceedImg(int focusSucceedImg) {
        // Only stored; it shows on the next showSucceed.
        this.focusSucceedImg = focusSucceedImg;
    }

}
