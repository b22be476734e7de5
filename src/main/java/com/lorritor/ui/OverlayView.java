/*
 * Draws a guide box over a camera preview, with a translucent gradient fill, a rounded outline,
 * highlighted edges and an optional moving scan-line bitmap. setCameraPreviewRect is expected
 * before setGuideAndRotation, because the gradient and path for version 1 are built only when a
 * preview rect is already set; onDraw draws nothing until both rects exist. A MoveThread started
 * in the constructor advances laserLineTop every 16 ms. onDraw then draws the line, wraps its
 * position into the guide and schedules the next partial redraw. release() stops that thread.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorritor.R;
import com.garlevel.face.DetectionInfo;

import java.lang.ref.WeakReference;

public class OverlayView extends View {

    /**
     * onDraw tests these values: version 1 draws the fill, outline, edge highlights and scan line,
     * while version 2 draws only the scan line.
     */
    public static final int VERSION_1 = 1001;
    public static final int VERSION_2 = 1002;

    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Indexed by (rotation / 90) % 4, so 0 gives TOP_BOTTOM, 90 gives LEFT_RIGHT, 180 gives
     * BOTTOM_TOP, 270 gives RIGHT_LEFT, and 360 wraps back to TOP_BOTTOM.
     */
    private static final GradientDrawable.Orientation[] GRADIENT_ORIENTATIONS = {GradientDrawable.Orientation.TOP_BOTTOM,
            GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.RIGHT_LEFT};
    private static final int GUIDE_STROKE_WIDTH = 4;
    private static final int POINT_SIZE = 6;

    /**
     * 默认的扫描线高度
     */
    private static final int DEFAULT_LASER_LINE_HEIGHT = 5;
    /**
     * Starts as 5 dp in pixels, then drawLaserLine overwrites it with 1.3 times the bitmap height;
     * moveLaserSpeed uses it as the wrap threshold.
     */
    private int laserLineHeight;

    /**
     * 扫描线每次移动的距离（单位：像素）
     */
    private long laserMoveSpeed;
    /**
     * Zero means not yet computed; moveLaserSpeed fills it in once from the speed and the guide
     * height.
     */
    private long animationDelay;

    /**
     * 扫描线移动的y轴位置
     */
    private volatile int laserLineTop;

    /**
     * 扫描线图片资源
     */
    private int laserLineResId;
    /**
     * When laserLineResId is nonzero the bitmap is decoded again on every draw; otherwise the
     * default is decoded once and then reused.
     */
    private Bitmap laserLineBitmap;

    /**
     * 扫描线的 {@link LinearGradient} 线性渐变
     */
    private LinearGradient mLaserLineGradient;
    /**
     * 扫描线范围
     */
    private Rect laserRect;

    /**
     * 是否在扫描
     */
    private boolean isScanning = false;

    private boolean isLaserLine = false;

    /**
     * Each instance starts its own thread; its release() stops that thread only.
     */
    private MoveThread thread;

    private int version = VERSION_1;

    /**
     * Shared by the outline, highlight and scan-line drawing, so each use sets its own style,
     * width and color first.
     */
    private final Paint mGuidePaint;

    /**
     * Holds the view only weakly, so the thread does not keep it reachable. It only moves the
     * position; redraws and wrapping happen on the UI thread in moveLaserSpeed.
     */
    static class MoveThread extends Thread {
        private WeakReference<OverlayView> reference;
        /** Cleared by the release() of the view that started this thread. */
        private volatile boolean isRunning = true;

        MoveThread(OverlayView view) {
            reference = new WeakReference<>(view);
        }

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                try {
                    Thread.sleep(16);
                    // If the view has been collected, the update is skipped but the loop keeps
                    // sleeping until isRunning is cleared.
                    if (reference == null || reference.get() == null) continue;
                    OverlayView view = reference.get();
                    // laserMoveSpeed is a long, so the compound assignment casts the sum back to
                    // int; at 7 px per 16 ms the line moves about 437 px per second.
                    view.laserLineTop += view.laserMoveSpeed;
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop ends solely through isRunning.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Truncates toward zero, e.g. 3.5 dp at density 2.0 gives 7, and at density 1.5 gives 5.25,
     * which becomes 5.
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    private void drawLaserLine(Canvas canvas) {

        if (isScanning) {
            // Horizontal inset on each side, e.g. a guide 500 px tall gives 20 px.
            int margin = mGuide.height() / 25;

            if (laserLineResId != 0) {
                laserLineBitmap = BitmapFactory.decodeResource(getResources(), laserLineResId);
            }
            // 如果没有设置扫描线资源，使用默认样式
            if (null == laserLineBitmap) {
                laserLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udcredit_scan_line);
            }
            // 绘制扫描线
            if (laserLineBitmap != null) {
                // A bitmap 20 px tall gives a line band 26 px tall.
                laserLineHeight = (int) (laserLineBitmap.getHeight() * 1.3f);
                laserRect.left = mGuide.left + margin;
                laserRect.top = laserLineTop;
                laserRect.right = mGuide.right - margin;
                laserRect.bottom = laserLineTop + laserLineHeight;
                // A null source rect scales the whole bitmap into laserRect, from laserLineTop
                // down by laserLineHeight.
                canvas.drawBitmap(laserLineBitmap, null, laserRect, mGuidePaint);
            }
        } else {
            // When not scanning, a transparent rect is drawn, which leaves nothing visible but
            // changes the shared paint's style and color.
            mGuidePaint.setStyle(Paint.Style.STROKE);
            mGuidePaint.setColor(Color.TRANSPARENT);
            canvas.drawRect(mGuide.left, laserLineTop, mGuide.right, laserLineTop + laserLineHeight, mGuidePaint);
        }

    }

    /**
     * Builds a new RectF from int bounds for each drawArc call.
     */
    private RectF getRectF(int left, int top, int right, int bottom) {
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

    /**
     * 识别框区域
     */
    private Rect mGuide;

    private GradientDrawable mGradientDrawable;

    private Path mLockedBackgroundPath;
    /**
     * Both background paints get the same color in the constructor; onDraw picks one per frame.
     */
    private final Paint mLockedBackgroundPaint;
    private final Paint mBackgroundPaint;

    /**
     * Only tested for null, as a gate for onDraw and for building the gradient in
     * setGuideAndRotation.
     */
    private Rect mCameraPreviewRect;

    private RectF mRectF;

    private DetectionInfo mDetectionInfo;
    private int guideEdgeColor;
    private int guideEdgeLightColor;
    /**
     * onDraw clears this after one frame drawn with the locked paint.
     */
    private boolean isCheck;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideEdgeColor = ContextCompat.getColor(context, R.color.ocr_guideLayer_color);
        guideEdgeLightColor = ContextCompat.getColor(context, R.color.ocr_guideLayer_highlight_color);
        int backgroundColor = ContextCompat.getColor(context, R.color.ocr_video_backgroundColor);
        mLockedBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLockedBackgroundPaint.clearShadowLayer();
        mLockedBackgroundPaint.setStyle(Paint.Style.FILL);
        mLockedBackgroundPaint.setColor(backgroundColor);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.clearShadowLayer();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(backgroundColor);
        // Kept as a float, e.g. 36 px at density 3.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics());

        laserMoveSpeed = dp2px(context, 3.5f);
        laserLineHeight = dp2px(context, DEFAULT_LASER_LINE_HEIGHT);
        laserRect = new Rect();

        thread = new MoveThread(this);
        thread.setName("MoveThread");
        // Each instance starts its own thread here, which runs until release() is called.
        thread.start();
    }

    /**
     * Corner flags: index 0 is left-top, 1 is top-right, 2 is right-bottom and 3 is bottom-left,
     * each true only when both adjacent edges are true. In linesEdges, 0 is top, 1 right, 2 bottom
     * and 3 left.
     */
    private boolean[] arcsEdges;

    private boolean[] linesEdges;
    private float mRadius;

    /**
     * A position of 0 is treated as unset and jumps to the guide top. Once the line's top reaches
     * bottom minus its height it wraps, e.g. with top 200, bottom 900 and height 26, any value of
     * 874 or more resets to 200.
     */
    private void moveLaserSpeed() {

        if (laserLineTop == 0) {
            laserLineTop = mGuide.top;
        }
        if (laserLineTop >= mGuide.bottom - laserLineHeight) {
            laserLineTop = mGuide.top;
        }

        if (animationDelay == 0) {
            // E.g. speed 7 px over a guide 700 px tall gives 7000 / 700 = 10 ms.
            animationDelay = (int) (laserMoveSpeed * 1000f / (mGuide.bottom - mGuide.top));
        }

        // A redraw is scheduled only while scanning, so when scanning stops the line holds still
        // until something else invalidates the view.
        if (isScanning) {
            // 只刷新扫描框的内容，其他地方不刷新
            postInvalidateDelayed(animationDelay, mGuide.left - 6, mGuide.top - 6, mGuide.right + 6, mGuide.bottom + 6);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 如果还没设置识别范围或者画布范围，直接返回
        if (mGuide == null || mCameraPreviewRect == null) return;
        if (version == VERSION_1) {
            // 画布的默认背景色
            mGradientDrawable.draw(canvas);
            // The locked paint is used for a single frame, then isCheck falls back to false.
            if (mDetectionInfo != null && isCheck) {
                canvas.drawPath(mLockedBackgroundPath, mLockedBackgroundPaint);
                isCheck = false;
            } else {
                canvas.drawPath(mLockedBackgroundPath, mBackgroundPaint);
            }

            mGuidePaint.clearShadowLayer();
            mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
            mGuidePaint.setColor(guideEdgeColor);
            mGuidePaint.setStyle(Paint.Style.STROKE);
            // The full outline is drawn in the base color first; the highlighted edges are then
            // drawn over it.
            canvas.drawRoundRect(mRectF, mRadius, mRadius, mGuidePaint);

            mGuidePaint.clearShadowLayer();
            mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
            mGuidePaint.setColor(guideEdgeLightColor);
            // Each true edge draws its straight part plus 45 degrees of both adjacent corner arcs,
            // with angles running clockwise from 3 o'clock. Top draws 225 to 270 at the top-left
            // corner and left draws 180 to 225, so two adjacent true edges complete the 90 degree
            // corner.
            if (mDetectionInfo != null) {
                if (mDetectionInfo.topEdge) {
                    canvas.drawLine(mGuide.left + mRadius, mGuide.top, mGuide.right - mRadius, mGuide.top, mGuidePaint);
                    // The radius is cast before doubling, so a radius of 31.5 gives a 62 px arc
                    // box.
                    canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2), 225f, 45f, false, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2), 270f, 45f, false, mGuidePaint);
                }

                if (mDetectionInfo.bottomEdge) {
                    canvas.drawLine(mGuide.left + mRadius, mGuide.bottom, mGuide.right - mRadius, mGuide.bottom, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom), 90f, 45f, false, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom), 45f, 45f, false, mGuidePaint);
                }

                if (mDetectionInfo.leftEdge) {
                    canvas.drawLine(mGuide.left, mGuide.top + mRadius, mGuide.left, mGuide.bottom - mRadius, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2), 180f, 45f, false, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom), 135f, 45f, false, mGuidePaint);
                }

                if (mDetectionInfo.rightEdge) {
                    canvas.drawLine(mGuide.right, mGuide.top + mRadius, mGuide.right, mGuide.bottom - mRadius, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2), 315f, 45f, false, mGuidePaint);
                    canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom), 0f, 45f, false, mGuidePaint);
                }
            }

            if (isLaserLine) {
                drawLaserLine(canvas);
                moveLaserSpeed();
            }
        }

        if (version == VERSION_2) {
            mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
            mGuidePaint.setStyle(Paint.Style.STROKE);
            mGuidePaint.setColor(Color.WHITE);
            if (isLaserLine) {
                drawLaserLine(canvas);
                moveLaserSpeed();
            }
        }

    }

    /**
     * This stops this view's move loop. It does not interrupt the thread, so the thread ends after
     * at most one more sleep.
     */
    public void release() {
        // Setting the field to null makes a second call do nothing.
        if (thread != null) {
            thread.isRunning = false;
            thread = null;
        }
    }

    public void setDetectionInfo(DetectionInfo detectionInfo) {
        // A null value is ignored, so the last detection stays shown. arcsEdges and linesEdges are
        // filled here, but onDraw reads mDetectionInfo directly.
        if (detectionInfo == null) return;

        mDetectionInfo = detectionInfo;

        if (arcsEdges == null) arcsEdges = new boolean[4];
        // True only when both the left and the top edge are detected.
        arcsEdges[0] = mDetectionInfo.leftEdge && mDetectionInfo.topEdge;
        arcsEdges[1] = mDetectionInfo.topEdge && mDetectionInfo.rightEdge;
        arcsEdges[2] = mDetectionInfo.rightEdge && mDetectionInfo.bottomEdge;
        arcsEdges[3] = mDetectionInfo.bottomEdge && mDetectionInfo.leftEdge;

        if (linesEdges == null) linesEdges = new boolean[4];
        linesEdges[0] = mDetectionInfo.topEdge;
        linesEdges[1] = mDetectionInfo.rightEdge;
        linesEdges[2] = mDetectionInfo.bottomEdge;
        linesEdges[3] = mDetectionInfo.leftEdge;

        invalidate();
    }

    /**
     * Stores the rect without redrawing.
     */
    public void setCameraPreviewRect(Rect rect) {
        mCameraPreviewRect = rect;
    }

    public void setGuideAndRotation(Rect guide, int rotation) {
        mGuide = guide;
        // The outline rect is rebuilt on every call to match the new guide.
        mRectF = new RectF(mGuide.left, mGuide.top, mGuide.right, mGuide.bottom);
        if (mCameraPreviewRect != null) {
            final GradientDrawable.Orientation orientation = GRADIENT_ORIENTATIONS[(rotation / 90) % GRADIENT_ORIENTATIONS.length];
            mGradientDrawable = new GradientDrawable(orientation, new int[]{Color.WHITE, Color.BLACK});
            mGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            mGradientDrawable.setBounds(mGuide);
            mGradientDrawable.setCornerRadius(mRadius);
            //设置画布背景色透明度
            mGradientDrawable.setAlpha(80);
            mLockedBackgroundPath = new Path();
        }

        // Created only once, so its width comes from the first guide passed in.
        if (null == mLaserLineGradient) {
            mLaserLineGradient = new LinearGradient(0, 0, mGuide.width(), 0,
                    // 设置渐变颜色
                    new int[]{Color.parseColor("#b4b4b6"), Color.parseColor("#ffffff"), Color.parseColor("#b4b4b6")},
                    // 设置渐变点位置
                    new float[]{0, 0.5f, 1f},
                    // 超出范围时沿用边缘颜色
                    Shader.TileMode.CLAMP);
        }

        invalidate();
    }

    /**
     * 设置是否有扫描线
     */
    public void setLaserLine(boolean isLaserLine) {
        // Takes effect on the next draw, since this does not invalidate.
        this.isLaserLine = isLaserLine;
    }

    /**
     * 设置扫描线图标
     */
    public void setLaserLineResId(int laserLineResId) {
        // The next drawLaserLine call decodes this resource.
        this.laserLineResId = laserLineResId;
    }

    /**
     * 外部修改扫描事件
     */
    public void setScanning(boolean isScanning) {
        // Invalidating restarts the draw-and-schedule loop when scanning is turned on.
        this.isScanning = isScanning;
        invalidate();
    }

    public void setVersion(int version) {
        // Takes effect on the next draw, since this does not invalidate.
        this.version = version;
    }
}
