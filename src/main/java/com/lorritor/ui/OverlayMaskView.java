/*
 * Draws the overlay on the camera view that marks where the ID card should go. Nothing is drawn
 * until setGuideAndRotation provides the guide rectangle. After that, setVersion picks the style,
 * startDetecting switches between the prompt state and the scanning state, and setCardType picks
 * the silhouette drawn inside the guide. Version 1 covers the view with a solid color and can cut
 * a rounded window where the guide is. Version 2 draws white rounded corner brackets around the
 * guide. Every setter calls invalidate, so each change is redrawn.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorritor.R;

public class OverlayMaskView extends View {
    private static final String TAG = OverlayMaskView.class.getSimpleName();
    /**
     * Chooses the silhouette: CARD_BACK draws the emblem image, CARD_FRONT the avatar image, and
     * CARD_OTHER draws nothing.
     */
    public static final int  CARD_OTHER = -1;
    public static final int  CARD_FRONT = 0;
    public static final int  CARD_BACK = 1;

    /**
     * Only these two values draw a backdrop; any other version draws only the card silhouette.
     */
    public static final int  VERSION_1 = 1001;
    public static final int  VERSION_2 = 1002;

    private int guideFrameBackgroundColor, guideVideoBackgroundColor;
    private Paint forePaint, backPaint, paint;
    private Rect backgroundRect, mGuide;
    private RectF mRectF;
    private float mRadius;
    private int emblem_margin_top;
    private int emblem_margin_left;
    private int avatar_margin_top;
    private int avatar_margin_left;
    private Bitmap emblemBitmap;
    private Bitmap avatarBitmap;
    public int cardType = CARD_OTHER;
    private boolean isBlack;
    private Paint mTextPaint;
    private boolean startDetect = false;
    private String text;
    private Rect bounds;
    private int version = VERSION_1;
    private RectF arcRectF;
    private Path path;
    private float mArcRadius;
    private float mOffset;

    public OverlayMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        text = getResources().getString(R.string.super_no_agree);

        int guideLayerColor = ContextCompat.getColor(context, R.color.ocr_guideLayer_color);
        guideFrameBackgroundColor = ContextCompat.getColor(context, R.color.ocr_video_backgroundColor);
        guideVideoBackgroundColor = ContextCompat.getColor(context, R.color.ocr_videoStream_backgroundColor);
        // Corner radius of 12dp. The arc box is twice that and the bracket leg 1.5 times that, so
        // at density 2 these are 24px, 48px and 36px.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics());
        backgroundRect = new Rect();
        forePaint = new Paint();
        forePaint.setAntiAlias(true);
        forePaint.setColor(guideLayerColor);
        // With XOR, wherever this opaque shape overlaps opaque pixels already in the layer, both
        // are cleared, which cuts the guide out of the dark rectangle.
        forePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(guideFrameBackgroundColor);
        backPaint.setStyle(Paint.Style.FILL);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(guideVideoBackgroundColor);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.ocr_needtoagree_titleColor));
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.ocr_needtoagree_fontSize));
        bounds = new Rect();

        arcRectF = new RectF();
        path = new Path();
        mArcRadius = mRadius * 2;
        mOffset = mRadius * 1.5f;

        // Both silhouettes are decoded once here and reused on every draw; setGuideAndRotation
        // also reads their sizes.
        emblemBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udcredit_img_idcard_back);
        avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udcredit_img_idcard_front);
    }

    /**
     * Turns on the dark backdrop with the cut-out window in version 1. Nothing in this view turns
     * it off again.
     */
    public void isBlackBackground(){
        isBlack = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mGuide == null) return;

        if (version == VERSION_1) {
            // Version 1 first fills the whole view with the frame color.
            canvas.drawColor(guideFrameBackgroundColor);
            if (isBlack) {
                // The separate layer keeps the XOR limited to the dark rectangle, so the frame
                // color underneath is not cleared; restoring the layer then composites the result.
                int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
                canvas.drawRect(backgroundRect, backPaint);
                canvas.drawRoundRect(mRectF, mRadius, mRadius, forePaint);
                canvas.restoreToCount(saveCount);
            }

            // Before scanning, the guide is filled with the video background color and the prompt
            // is drawn. drawText places the baseline at the center minus half the text height, so
            // for a guide with top 100, height 200 and text height 40 the baseline is at y=180.
            if (!startDetect) {
                paint.setColor(guideVideoBackgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(mRectF, mRadius, mRadius, paint);
                mTextPaint.getTextBounds(text, 0, text.length(), bounds);
                int textLeft = mGuide.left + mGuide.width() / 2 - bounds.width() / 2;
                int textTop = mGuide.top + mGuide.height() / 2 - bounds.height() / 2;
                canvas.drawText(text, textLeft, textTop, mTextPaint);
            } else {
                // While scanning, the guide is drawn with the XOR paint instead of being filled.
                canvas.drawRoundRect(mRectF, mRadius, mRadius, forePaint);
            }
        }

        if (version == VERSION_2) {
            if (!startDetect) {
                canvas.drawColor(guideVideoBackgroundColor);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }

            // Switches forePaint to a 5px white stroke with round caps. The XOR mode and color set
            // in the constructor are not restored afterwards.
            forePaint.reset();
            forePaint.setAntiAlias(true);
            forePaint.setColor(Color.WHITE);
            forePaint.setStyle(Paint.Style.STROKE);
            forePaint.setStrokeCap(Paint.Cap.ROUND);
            forePaint.setStrokeWidth(5);

            // rebuild the corner path on every draw
            path.reset();
            // Each corner is a line that starts mOffset in along one edge, a quarter arc of radius
            // mRadius inside a box of side mArcRadius, and a line that ends mOffset in along the
            // other edge. At density 2 the top-left corner runs from y=top+36 to top+24, arcs to
            // x=left+24, then runs on to left+36.
            arcRectF.left = mGuide.left;
            arcRectF.top = mGuide.top;
            arcRectF.right = mGuide.left + mArcRadius;
            arcRectF.bottom = mGuide.top + mArcRadius;
            path.moveTo(mGuide.left, mGuide.top + mOffset);
            path.arcTo(arcRectF, 180f, 90f, false);
            path.lineTo(mGuide.left + mOffset, mGuide.top);

            // Top-right corner: the arc starts at 270° and sweeps clockwise down the right edge.
            arcRectF.left = mGuide.right - mArcRadius;
            arcRectF.top = mGuide.top;
            arcRectF.right = mGuide.right;
            arcRectF.bottom = mGuide.top + mArcRadius;
            path.moveTo(mGuide.right - mOffset, mGuide.top);
            path.arcTo(arcRectF, 270f, 90f, false);
            path.lineTo(mGuide.right, mGuide.top + mOffset);

            // Bottom-right corner, with the arc starting at 0°.
            arcRectF.left = mGuide.right - mArcRadius;
            arcRectF.top = mGuide.bottom - mArcRadius;
            arcRectF.right = mGuide.right;
            arcRectF.bottom = mGuide.bottom;
            path.moveTo(mGuide.right, mGuide.bottom - mOffset);
            path.arcTo(arcRectF, 0f, 90f, false);
            path.lineTo(mGuide.right - mOffset, mGuide.bottom);

            // Bottom-left corner, with the arc starting at 90°.
            arcRectF.left = mGuide.left;
            arcRectF.top = mGuide.bottom - mArcRadius;
            arcRectF.right = mGuide.left + mArcRadius;
            arcRectF.bottom = mGuide.bottom;
            path.moveTo(mGuide.left + mOffset, mGuide.bottom);
            path.arcTo(arcRectF, 90f, 90f, false);
            path.lineTo(mGuide.left, mGuide.bottom - mOffset);
            canvas.drawPath(path, forePaint);

            // In version 2 the text baseline sits exactly on the guide's vertical center.
            if (!startDetect) {
                mTextPaint.getTextBounds(text, 0, text.length(), bounds);
                int textLeft = mGuide.left + mGuide.width() / 2 - bounds.width() / 2;
                int textTop = mGuide.top + mGuide.height() / 2;
                canvas.drawText(text, textLeft, textTop, mTextPaint);
            }
        }

        // The card's silhouette goes over the backdrop of either version.
        if (cardType == CARD_BACK) {
            // The silhouette is drawn with paint, so that paint's alpha also applies to the
            // bitmap.
            canvas.drawBitmap(emblemBitmap, emblem_margin_left, emblem_margin_top, paint);
        } else if (cardType == CARD_FRONT) {
            canvas.drawBitmap(avatarBitmap, avatar_margin_left, avatar_margin_top, paint);
        }
    }

    public void setCardType(int type) {
        this.cardType = type;
        invalidate();
    }

    /**
     * Besides storing the guide, this sizes backgroundRect to the view's current width and height,
     * so calling it before layout leaves that rectangle empty. The emblem is placed a third of its
     * own size in from the guide's top-left corner. The avatar is placed so its right edge sits
     * 0.15 of its width inside the guide's right edge: with right 900 and width 200, it spans 670
     * to 870.
     */
    public void setGuideAndRotation(Rect guide) {
        this.mGuide = guide;
        mRectF = new RectF(this.mGuide.left, this.mGuide.top, this.mGuide.right, this.mGuide.bottom);
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        backgroundRect.right = getWidth();
        backgroundRect.bottom = getHeight();

        emblem_margin_top = this.mGuide.top + emblemBitmap.getHeight() / 3;
        emblem_margin_left = this.mGuide.left + emblemBitmap.getWidth() / 3;

        avatar_margin_top = this.mGuide.top + avatarBitmap.getHeight() / 3;
        avatar_margin_left = (int)(this.mGuide.right - avatarBitmap.getWidth() * 1.15);
        invalidate();
    }

    public void setVersion(int version) {
        this.version = version;
        invalidate();
    }

    /**
     * true shows the scanning state; false shows the filled prompt state with its text.
     */
    public void startDetecting(boolean start) {
        startDetect = start;
        invalidate();
    }
}
