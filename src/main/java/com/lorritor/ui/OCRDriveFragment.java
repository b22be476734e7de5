/*
 * Scans the front and then the back of a two-sided card whose front carries a face photo, and
 * hands each side to DrivePresenter for a server check. Camera preview frames are copied into a
 * shared buffer, the worker loop in run takes the newest one, runs the static OCRDrive detector on
 * it and posts message codes to mHandler, which updates the overlay, shows tips or sends the
 * detected bitmaps to the presenter. The presenter's callbacks then move the flow from front to
 * back, end it, or re-arm detection through rescan. A manual path opens CameraPortraitActivity and
 * runs the returned photo through picFront instead. startDetect gates both the preview callback
 * and the detector listener, and mSdk is shared with onDestroy under the class lock.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.lorritor.DrivePresenter;
import com.lorritor.R;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.FormatMessage;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.ScreenAdapter;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.util.Utils;
import com.garlevel.face.DetectionInfo;
import com.garlevel.face.FaceUtil;
import com.garlevel.face.OCRDrive;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * DrivePresenter reports server results through the DriveStateListener callbacks, and run is the
 * body of the worker thread that initSdk starts.
 */
public class OCRDriveFragment extends BaseFragment implements DrivePresenter.DriveStateListener, Runnable {

    private final static String TAG = OCRDriveFragment.class.getSimpleName();
    /**
     * These two message codes carry a detected front or back from the detector listener to
     * mHandler, which starts the matching server check on the UI thread.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;
    /**
     * The field is static, so it outlives a single fragment. The worker loop and onDestroy touch
     * it under the OCRDriveFragment.class lock, so the SDK is never released in the middle of a
     * cardDet call.
     */
    private static OCRDrive mSdk;
    private final static int MSG_AUTO_FOCUS = 1;
    /**
     * This is the minimum gap of 1500 * 3 = 4500 ms between repeated dark or invalid-card tips.
     * run shortens it to 3000 ms while isFirstTips is still set.
     */
    private static final long TIP_SLIP_TIME = 1500 * 3;
    /**
     * This threshold is passed unchanged to every cardDet call.
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;
    /**
     * These message codes are posted by the worker loop and handled in initHandler. They differ
     * from OCR_FRONT, OCR_BACK and MSG_AUTO_FOCUS, so one switch can route all of them.
     */
    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;
    private Camera camera;
    private volatile boolean focusCompleted = true;
    private int cameraOrientation;
    /**
     * The frame orientation stays portrait and is passed to the SDK's getFrame when the guide
     * rectangle is computed.
     */
    private int mFrameOrientation = ORIENTATION_PORTRAIT;
    /**
     * This holds a Surface.ROTATION_* constant captured in initSdk. openCamera maps it to degrees
     * for the display orientation.
     */
    private int rotation;
    private FrameLayout previewFrame;
    /**
     * The camera's lifetime follows the preview surface. A new surface clears isRelease and opens
     * the camera, and a destroyed one closes it. onConfigBack calls surfaceCreated directly to
     * reopen the camera on the existing surface.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isRelease = false;
            initCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };
    private SurfaceView surfaceView;
    private RelativeLayout toolBar;
    private RelativeLayout.LayoutParams tipsLayoutParams;
    private OverlayView mOverlay;
    private Size cameraSize;
    /**
     * These are UI-thread receivers for the worker's results. The worker never calls them itself;
     * it posts EdgeUpdate or CardDetected and the handler invokes them with the shared dInfo.
     */
    private ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onEdgeUpdate(DetectionInfo info) {
            info.detected();
            mOverlay.setDetectionInfo(info);
        }

        @Override
        public void onCardDetected(DetectionInfo info) {
            // Both flags only move from false to true here, so once a side has been seen it stays
            // recorded for the fragment's life.
            if (!hasFront && info.isHasFront) {
                hasFront = true;
            }
            if (!hasBack && info.isHasBack) {
                hasBack = true;
            }
        }

        @Override
        public void onFirstFrame(int frameOrientation) {

        }
    };
    /**
     * A frame is forwarded only while auto-detection is armed and no timeout dialog is open. Any
     * exception from copying the frame is printed and the frame is dropped, so the preview keeps
     * running.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (startDetect && !detectTimeout && data != null && data.length > 1) {
                try {
                    onPreviewBack(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private TextView tvFrontAndBackTips;
    private View vTips;
    private View vDetecting;
    private TextView tvTipLongTime;

    /**
     * Disabling the buttons also marks recognition as in progress. While that flag is set,
     * agreeChange leaves startDetect alone, so toggling consent cannot restart detection during a
     * server check.
     */
    private void enableButton(boolean enable) {
        isRecognition = !enable;
        mIbHelp.setEnabled(enable);
        mIbHelp.setClickable(enable);
        photoBtn.setClickable(enable);
        photoBtn.setEnabled(enable);
    }


    /**
     * The default is -1. onCreate replaces it with the value stored under CAMERA_SIZE_CONFIG, and
     * onConfigBack replaces it with the server's value.
     */
    private int cameraConfig = -1;
    private ImageButton mIbHelp;
    /**
     * The preview callback and the detector listener read this flag, while UI callbacks write it,
     * so it is volatile to keep every thread on the current value.
     */
    private volatile boolean startDetect = true;

    /**
     * Binds the views and wires the flash, help and photo buttons. It then forces the consent
     * layout to show and finally builds the preview layers. initLayout must come last because it
     * reads tv_flash, photoBtn and tvRight, which are found here.
     */
    private void findView(View view) {
        previewFrame = (FrameLayout) view.findViewById(R.id.udcredit_preview_drive);
        tvFrontAndBackTips = (TextView) view.findViewById(R.id.udcredit_tv_front_back_tips_drive);
        vTips = view.findViewById(R.id.udcredit_layout_tips_drive);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_drive);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_drive);
        tvTipLongTime = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_drive);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        layout_agree_top = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout_top);
        layout_agree_top_tip = (LinearLayout) view.findViewById(R.id.udcredit_agree_layout_top_tip);
        layout_agree_bottom = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout);
        checkBoxTop = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box_top);
        layout_flash = (RelativeLayout) view.findViewById(R.id.udcredit_flash_layout);
        tv_flash_tip = (TextView) view.findViewById(R.id.udcredit_tv_ocr_flash_tip);
        tv_flash = (TextView) view.findViewById(R.id.udcredit_tv_ocr_flash);

        tv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlash(camera, tv_flash);
            }
        });

        updateIcon(tv_flash);
        showScannerTip(tv_flash_tip, 10, true);
        mIbHelp = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });
        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_drive);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick();
            }
        });
        photoBtn.setText(getResources().getString(R.string.super_go_to_take_photo));
        // The host is told to show the consent area and is marked as initialised before showAgree
        // runs, so the agree layout is visible from the start.
        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        showAgree(view, true, true);

        initLayout();
    }

    private OCRDriveComponent mOcrComponent;
    private DrivePresenter drivePresenter;
    private DetectionInfo dInfo;
    private TextView tvRight;
    private CheckBox checkBox;
    private RelativeLayout layout_agree_top;
    private LinearLayout layout_agree_top_tip;
    private RelativeLayout layout_agree_bottom;

    private CheckBox checkBoxTop;
    private TextView photoBtn;
    private Handler mHandler;
    /**
     * This is true while the front side is expected. switchBackCard turns it false, and it maps to
     * SDK type 0 for front and 1 for back in rescan and onInitCamera.
     */
    private boolean isScanningFront = true;
    /**
     * Only the first camera failure offers the permission dialog. Any later failure ends the flow
     * with an error response to the host.
     */
    private boolean firstCameraFail = true;

    /**
     * This holds the newest preview frame. The preview callback writes it and the worker reads it,
     * both under threadLock. It is allocated once with the first frame's length.
     */
    private byte[] temp;
    /**
     * isFirstTips and tipsTime throttle the dark and invalid-card tips that run posts, so the same
     * tip does not fire on every frame.
     */
    private boolean isFirstTips = true;
    private long tipsTime;
    /**
     * This is the worker's own copy of the frame. cardDet works on it while the preview callback
     * keeps overwriting temp.
     */
    private byte[] dataBuffer;
    private long focusStartedAt;


    private long expendTimeStart = 0;

    public long getExpendTime() {
        return new Date().getTime() - expendTimeStart;
    }

    private boolean hasFront = false;
    private boolean hasBack = false;

    /**
     * The component travels in the arguments bundle under the key "component", which onCreate
     * reads back, so it survives the fragment being recreated.
     */
    public static OCRDriveFragment newInstance(OCRDriveComponent component) {
        OCRDriveFragment fragment = new OCRDriveFragment();
        Bundle args = new Bundle();
        args.putParcelable("component", component);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after the back side succeeds. Clearing every handler message also drops any pending
     * autofocus request and the long-wait task before the presenter is stopped.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        drivePresenter.stop();
    }

    /**
     * Ends a front-only flow. It matches showFloatBack but also hides the preview surface.
     */
    private void scannerFinish() {
        tvTipLongTime.setVisibility(View.GONE);
        surfaceView.setVisibility(View.INVISIBLE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        drivePresenter.stop();
    }

    /**
     * This records whether the current check came from the photo path or from live detection. It
     * is used only to tag log entries as "manual" or "ocr".
     */
    private boolean isManual = false;
    /**
     * This blocks a second launch of the photo activity while one is open. onResume and
     * agreeChange(true) clear it.
     */
    private boolean opCamera = false;


    /**
     * Receives the photo from CameraPortraitActivity. A bitmap is turned into bytes and checked
     * through picFront, while null only re-enables the photo button. In both cases autofocus is
     * requested again after 1 s and the static callback slot is released.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(final Bitmap bitmap) {
            if (bitmap != null) {
                byte[] datas = Utils.bitmap2Bytes(bitmap);
                picFront(datas);
            } else {
                photoBtn.setClickable(true);
                photoBtn.setEnabled(true);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.submitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    /**
     * The photo path needs live detection, no photo activity already open, an existing view, and
     * the consent box visible and checked. Otherwise a toast asks for consent. The camera is
     * closed before launch so the photo activity can open it, and request code 99 is matched in
     * onActivityResult.
     */
    private void photoBtnClick() {
        if (startDetect && !opCamera && getView() != null) {
            CheckBox agreeBox = (CheckBox) getView().findViewById(R.id.udcredit_agree_check_box);
            if (agreeBox != null && agreeBox.getVisibility() == View.VISIBLE && agreeBox.isChecked()) {
                opCamera = true;
                photoBtn.setEnabled(false);
                photoBtn.setClickable(false);
                closeCamera();
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                intent.putExtra("support_album", mOcrComponent.isOpenLocalAlbum());
                intent.putExtra("camera_component", 10);
                intent.putExtra("camera_sub_title", getResources().getString(R.string.super_drive_photo_tip));
                intent.putExtra("camera_title", getResources().getString(
                        isScanningFront ? R.string.super_drive_front : R.string.super_drive_back));
                startActivityForResult(intent, 99);
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Stops auto-detection and sends a manual photo for checking. For the front it looks for a
     * face crop in up to two tries, each confirmed by a second search inside the crop, and falls
     * back to the whole photo. For the back it replaces bmBack. Any exception is only printed.
     */
    private void picFront(byte[] data) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            startDetect = false;
            isManual = true;
            hideAgree = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"),
                    LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);
            if (isScanningFront) {
                // This decodes a second, separate bitmap from the same bytes, so bmFront is not
                // the object handed to checkFront.
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                FaceUtil.init(getActivity());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                ULog.i(TAG, "width " + width + " height " + height);
                // 先在图片右半部分查找人脸
                Rect faceRect = new Rect(width / 2, 0, width, height);
                Bitmap faceBitmap = FaceUtil.findFaceInBitmap(bitmap, faceRect);
                if (faceBitmap != null) {
                    // A crop is kept only if a face is found again inside it; otherwise it is
                    // dropped, so the next try or the fallback runs.
                    Bitmap checkBitmap = FaceUtil.findFaceInBitmap(faceBitmap,
                            new Rect(0, 0, faceBitmap.getWidth(), faceBitmap.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg",
                            "noHead", "times", "2"), 0);
                    if (checkBitmap == null) {
                        faceBitmap = null;
                    }
                }
                if (faceBitmap == null) {
                    // The second try uses the overload that takes 180, over the same right-half
                    // area.
                    faceBitmap = FaceUtil.findFaceInBitmap(bitmap, 180, faceRect);
                }
                if (faceBitmap != null) {
                    Bitmap checkBitmap = FaceUtil.findFaceInBitmap(faceBitmap,
                            new Rect(0, 0, faceBitmap.getWidth(), faceBitmap.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg",
                            "noHead", "times", "2"), 0);
                    if (checkBitmap == null) {
                        faceBitmap = null;
                    }
                }
                if (faceBitmap == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg",
                            "noHead"), 0);
                    // When neither try yields a confirmed face, the whole photo is sent as the
                    // face image.
                    faceBitmap = bitmap;
                }
                hideAgreeLayout(10);
                tvTipLongTime.setVisibility(View.GONE);
                drivePresenter.checkFront(bitmap, faceBitmap);
                isRecognition = true;
            } else {
                // Only the latest back photo is kept, so the previous bitmap is recycled before
                // the reference is replaced.
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = bitmap;
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                isRecognition = true;
                drivePresenter.checkBack(bitmap);
            }
            // The overlay's scan line stops while the server check runs. rescan turns it back on.
            mOverlay.setScanning(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is the shared-preferences key for the camera config that onCreate loads and
     * onConfigBack saves.
     */
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";

    /**
     * frameIndex counts frames from the preview callback, and threadIndex is the count the worker
     * last consumed. The worker runs detection only while frameIndex is ahead.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;

    /**
     * This lock guards the handoff of temp and threadIndex between the preview callback and the
     * worker loop.
     */
    private final Object threadLock = new Object();

    /**
     * Set once the worker has loaded the model. initSdk and onDestroy release the SDK only when it
     * is true.
     */
    public boolean isOcrInitialize = false;


    private Bitmap bmFront;
    private Bitmap bmBack;

    private void gotoHelp() {
        String url = "https://static.helpcenter.example/id/idsafeOcrHelpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title)));

    }

    private TextView tv_flash;
    private TextView tv_flash_tip;

    private RelativeLayout layout_flash;
    /**
     * Re-arms auto-detection for the side in isScanningFront. It also restarts the tip clock at
     * now and clears isFirstTips, so later tips wait the full 4500 ms.
     */
    private void rescan() {
        startDetect = true;
        mOverlay.setScanning(true);
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
        mSdk.setType((isScanningFront ? 0 : 1));
    }

    private ObjectAnimator rotateAnimator;
    private View vBottom;
    private boolean isRecognition = false; //是否是识别中

    /**
     * The no-argument Handler binds to the looper of the calling thread, the UI thread in
     * onCreate. That makes every message from the worker and the detector listener run on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OCR_FRONT:
                        hideAgreeLayout(10);
                        isManual = false;
                        hideAgree = true;
                        ULog.i(TAG, " start front server check");
                        // detSuccess stores both bitmaps in dInfo before it posts OCR_FRONT, so
                        // they are ready when this runs.
                        drivePresenter.checkFront(dInfo.frontBitmap, dInfo.frontFaceBitmap);
                        mOverlay.setScanning(false);
                        break;
                    case OCR_BACK:
                        isScanningFront = false;
                        isManual = false;
                        drivePresenter.checkBack(bmBack);
                        mOverlay.setScanning(false);
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                    case ImageToDark:
                        // The dark tip is shown only while still detecting, so a tip queued just
                        // before a card was taken is dropped.
                        if (startDetect)
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        break;
                    case ImageToBright:
                        ULog.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    case InvalidCard:
                        if (isScanningFront)
                            showTipMessage(getStringSafely(R.string.super_ocr_drive_first));
                        else
                            showTipMessage(getStringSafely(R.string.super_ocr_drive_second));
                        break;
                    // Each message triggers one autofocus pass, and mAutoFocusCallback reports
                    // when it ends. Exceptions from the camera are printed and ignored.
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called by the SDK when a card side is accepted. Once startDetect is false, further hits are
     * ignored, so only the first hit per scan reaches mHandler. Clearing startDetect afterwards
     * also stops new frames at the preview callback. It returns true in every case.
     */
    OCRDrive.OcrDetListener ocrDetListener = new OCRDrive.OcrDetListener() {

        @Override
        public boolean detSuccess(int type, final Bitmap cardBmp, Bitmap faceBaseBmp, float faceAngleX, float faceAngleY, float faceAngleZ) {
            // The side comes from dInfo.cardType, not from the type argument. Any value other than
            // 0 or 1 falls through and hands nothing off.
            switch (dInfo.cardType) {
                case 0:
                    if (!startDetect) {
                        return true;
                    }
                    dInfo.frontBitmap = cardBmp;
                    dInfo.frontFaceBitmap = faceBaseBmp;
                    bmFront = cardBmp;
                    mHandler.sendEmptyMessage(OCR_FRONT);
                    startDetect = false;
                    break;
                case 1:
                    if (!startDetect) {
                        return true;
                    }
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = cardBmp;
                    mHandler.sendEmptyMessage(OCR_BACK);
                    startDetect = false;
                    break;
            }
            return true;
        }

        @Override
        public void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY) {

        }

    };


    /**
     * Stacks the preview surface, the mask and the overlay in drawing order inside previewFrame.
     * The surface callback is added after both overlays exist, because opening and closing the
     * camera touch mOverlay and mOverlayMask.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());
        mOverlayMask = new OverlayMaskView(mHost, null);
        mOverlayMask.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlayMask.isBlackBackground();
        mOverlayMask.startDetecting(false);
        previewFrame.addView(mOverlayMask);
        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.setLaserLine(true);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        surfaceView.getHolder().addCallback(mSurfaceCallback);
        // The manual card-entry button is offered only when the component allows manual OCR;
        // otherwise the right button is cleared.
        if (mOcrComponent.isManualOCR()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(drivePresenter.getCardInfo());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }

        tv_flash.setVisibility(mOcrComponent.isOpenFlashlight() ? View.VISIBLE : View.GONE);
        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);
        // The screen starts with consent already granted, so scanning begins as soon as the camera
        // is up.
        agreeChange(true);
    }

    /**
     * Keeps both consent checkboxes in step. While no recognition is in progress, consent turns
     * auto-detection on or off. Granting consent shows the scanning UI and clears opCamera.
     * Withdrawing it hides the controls, stops the overlays and clears the drawn edges.
     */
    @Override
    public void agreeChange(boolean agree) {
        checkBox.setChecked(agree);
        checkBoxTop.setChecked(agree);
        if (!isRecognition) {
            startDetect = agree;
        }
        if (agree) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            layout_agree_top_tip.setVisibility(View.INVISIBLE);
            showAgreeAnimator(layout_agree_top, layout_agree_bottom, layout_flash);
            mOverlay.setScanning(true);
            mOverlayMask.startDetecting(true);
        } else {
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            layout_agree_bottom.setVisibility(View.INVISIBLE);
            layout_agree_top.setVisibility(View.VISIBLE);
            layout_flash.setVisibility(View.INVISIBLE);
            layout_agree_top_tip.setVisibility(View.VISIBLE);
            mOverlay.setScanning(false);
            mOverlayMask.startDetecting(false);
            // A fresh DetectionInfo replaces the old one, so the overlay no longer draws the last
            // detected edges.
            if (dInfo != null) {
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
            mHost.processing = false;
            ULog.i(TAG, "agree change process end ");
        }
    }

    /**
     * Shows a tip for 1500 ms. The help button is re-enabled so the user can open help while the
     * tip is up.
     */
    private void showTipMessage(final String msg) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(msg);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 1500);
            }
        }, 1);
    }

    /**
     * Resets the per-screen log counters, reads the component and builds the presenter. It loads
     * the stored camera config, where the default -1 is stored as the string "-1", then starts the
     * SDK with its worker thread and creates the handler.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasAllEdgeCount = 0;
        hasEdgeCount = 0;
        hideAgree = false;
        mOcrComponent = getArguments().getParcelable("component");
        drivePresenter = new DrivePresenter(this, mHost, mOcrComponent);
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG,
                String.valueOf(cameraConfig)));
        drivePresenter.init();
        initSdk();
        initHandler();
    }


    /**
     * Releases an SDK left in the static field if it was initialised, then creates a new one and a
     * fresh DetectionInfo. isRunning is set before the thread starts, so the worker's loop is live
     * when it begins.
     */
    private void initSdk() {
        if (mSdk != null) {
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }
        // This reads the activity's display rotation, so it needs the fragment to be attached.
        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCRDrive();
        dInfo = new DetectionInfo();
        isRunning = true;
        new Thread(this).start();


        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg",
                "into"), 1, isScanningFront);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_ocr_drive, container, false);
        ScreenAdapter.setup(mHost.getApplication());
        ScreenAdapter.match(mHost.getApplicationContext(), 720f, 1, 0);
        findView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.ocr_drive_title));
        toolBar = (RelativeLayout) view.findViewById(R.id.udcredit_toolbar_ocr_drive);
        toolBar.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(toolBar);
        initAnimation();
    }

    /**
     * Builds an endless 800 ms linear spin of the help button. startAnimation runs it after
     * failures and long waits, and onResume stops it.
     */
    private void initAnimation() {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0.0f, 360.0f);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    public void startAnimation() {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    /**
     * The spin is ended and cancelled only if it was started, and then the button's normal image
     * is restored.
     */
    public void stopAnimation() {
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Recycles the card bitmaps held in dInfo and the fields and nulls each reference, so the null
     * checks skip them on any later pass.
     */
    @Override
    public void onDestroyView() {
        mIbHelp.setLayerType(View.LAYER_TYPE_NONE, null);
        if (dInfo != null) {
            if (dInfo.frontBitmap != null) {
                dInfo.frontBitmap.recycle();
                dInfo.frontBitmap = null;
            }
            if (dInfo.backBitmap != null) {
                dInfo.backBitmap.recycle();
                dInfo.backBitmap = null;
            }
            if (dInfo.frontFaceBitmap != null) {
                dInfo.frontFaceBitmap.recycle();
                dInfo.frontFaceBitmap = null;
            }
        }
        if (bmFront != null) {
            bmFront.recycle();
            bmFront = null;
        }
        if (bmBack != null) {
            bmBack.recycle();
            bmBack = null;
        }
        super.onDestroyView();

    }

    /**
     * Stops the worker loop, then releases the SDK under the class lock so no cardDet call is
     * running. Nulling mHandler makes the worker return at its handler check. The presenter and
     * overlay are released last.
     */
    @Override
    public void onDestroy() {
        ToastUtil.cancel();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg",
                "finish"), isScanningFront);
        LogEngine.submitOcr();
        isRunning = false;
        // The worker loads and uses mSdk under this lock, so it is not released under it.
        synchronized (OCRDriveFragment.class) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                if (isOcrInitialize) {
                    mSdk.release();
                    isOcrInitialize = false;
                }
                mSdk = null;
            }
        }
        // This drops any pending autofocus, long-wait task or worker message before the handler is
        // discarded.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        drivePresenter.release();
        if (mOverlay != null) {
            mOverlay.release();
        }
        super.onDestroy();
    }

    /**
     * This is 10 s. onWaiting adds 5 s for the long-wait dialog, and showTipLongTimeBack uses it
     * as its delay.
     */
    private static final long TIP_COUNT_DOWN_TIME = 1000 * 10;
    /**
     * Runs when a server check takes too long. It stops the presenter's timer, offers to rescan or
     * quit, and spins the help button.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    drivePresenter.resetTimer(0);
                    drivePresenter.cancelTimer();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
    }


    /**
     * When the presenter starts waiting, the buttons are disabled and the long-wait task is
     * scheduled after 10000 * 1 + 5000 = 15000 ms. When waiting ends, every handler message is
     * cleared, which cancels that task along with any pending autofocus.
     */
    @Override
    public void onWaiting(boolean isStart) {
        enableButton(false);
        if (isStart) {
            Runnable task = getLongTask();
            mHandler.postDelayed(task, TIP_COUNT_DOWN_TIME * 1 + 5000);
            vTips.setVisibility(View.INVISIBLE);
            vDetecting.setVisibility(View.VISIBLE);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            vTips.setVisibility(View.VISIBLE);
            vDetecting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. One button hides the waiting view and
     * rescans, and the other finishes the host. A timeout entry tagged with the path type is
     * logged first.
     */
    private void showLongTimeDialog(final String msg) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null)
            return;
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg",
                "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                rescan();
            }
        });

        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });

        timeoutDialog = builder.show();
    }


    /**
     * After 10 s on the back side, shows a reminder for 3 s. It does nothing if the front is still
     * being scanned or a tip is already visible.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanningFront || tvTipLongTime.isShown()) {
                    return;
                }
                tvTipLongTime.setText(R.string.super_tip_long_time);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }, TIP_COUNT_DOWN_TIME * 1);
    }

    /**
     * The host can switch auto-detection on or off directly, bypassing the recognition check in
     * agreeChange.
     */
    @Override
    public void onDetectChange(boolean enable) {
        super.onDetectChange(enable);
        startDetect = enable;
    }


    /**
     * Counts the frame and reports the first one. It then copies the frame into temp under
     * threadLock. temp keeps the first frame's length, so a longer frame makes arraycopy throw,
     * which onPreviewFrame catches.
     */
    private void onPreviewBack(byte[] data) {
        frameIndex++;
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFrameOrientation = ORIENTATION_PORTRAIT;
            if (scanCallBack != null) {
                scanCallBack.onFirstFrame(mFrameOrientation);
            }
        }
        synchronized (threadLock) {
            if (temp == null) {
                temp = new byte[data.length];
            }
            System.arraycopy(data, 0, temp, 0, data.length);
        }
    }

    /**
     * Rotates a YUV420 frame with interleaved two-byte chroma, as the camera's default preview
     * layout uses, by 180 degrees. The Y plane is copied in reverse, and chroma pairs are copied
     * in reverse order with each pair's two bytes kept in order. For 4x2, Y bytes 0..7 become
     * 7..0, then chroma bytes (10, 11) are copied before (8, 9).
     */
    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        // Y takes width*height bytes and chroma half as many. For 1440x1080 that is 1555200 +
        // 777600 = 2332800 bytes.
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        // 倒序复制UV数据，每两个字节为一组
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (; i >= imageWidth * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    /**
     * Sorts the supported sizes widest first and returns the first with an exact 4:3 ratio. For
     * 1440x1080, 1440*3 = 4320 and 1080*4 = 4320, so it matches. It returns null when no size is
     * 4:3.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters camPara) {
        List<Camera.Size> sizes = camPara.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        return null;
    }


    /**
     * Opens the camera, lays out the preview and requests autofocus after 1.5 s. On any failure
     * the camera is closed and the error logged. The first failure shows the permission dialog,
     * and a later one toasts and sends an AUTHORITY_FAILD response with code -1 to the host.
     */
    void initCamera(SurfaceHolder surfaceHolder) {
        try {
            openCamera(surfaceHolder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg",
                    e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(android.Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse rs = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, rs.toJson());
            }
        }
    }


    /**
     * The first permission request also asks for phone state. Later requests ask only for storage
     * and camera.
     */
    private int permissionTimes = 0;

    private void openCamera(SurfaceHolder surfaceHolder) throws Exception {
        if (permissionTimes == 0) {
            permissionTimes++;
            // When requestPermission returns true, opening stops here without a camera, and
            // setCameraParameter then returns early because cameraSize is still null.
            if (PermissionTool.requestPermission(this, new String[]{
                    android.Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, PERMISSION_REQUEST_CODE))
                return;
        } else {
            if (PermissionTool.requestPermission(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, PERMISSION_REQUEST_CODE))
                return;
        }
        // An already open camera is kept as it is.
        if (camera != null)
            return;
        surfaceHolder.setKeepScreenOn(true);
        int rotation = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        camera = Utils.openCamera(false, cameraInfo);
        if (camera == null || !isHasPermission(camera)) {
            throw new Exception("no camera");
        }
        camera.setPreviewDisplay(surfaceHolder);
        switch (this.rotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        // The display orientation is the sensor orientation minus the screen rotation, kept in
        // 0..359. A sensor at 90 gives 90 with the screen at 0 and 0 with the screen at 90.
        int displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = getPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setZoom(0);
        camera.setParameters(parameters);
        // The chosen preview size is stored for the worker's cardDet calls and for laying out the
        // preview.
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        cameraSize = new Size(mPreviewWidth, mPreviewHeight);
        cameraOrientation = cameraInfo.orientation;
        camera.setPreviewCallback(mPreviewCallback);
        Camera.Parameters params = camera.getParameters();
        int previewFormat = params.getPreviewFormat();
        int pixelBits = ImageFormat.getBitsPerPixel(previewFormat);
        // Integer division gives pixelBits / 8 = 1 for a 12-bit format. At 1440x1080 that makes
        // bufferSize 1555200 and the buffer 4665600 bytes.
        int bufferSize = size.width * size.height * (pixelBits / 8);
        byte[] buffer = new byte[3 * bufferSize];
        camera.setParameters(params);
        camera.addCallbackBuffer(buffer);
        camera.startPreview();
    }

    private OverlayMaskView mOverlayMask;
    private boolean isRunning = false;


    /**
     * Reapplies the tips layout computed in setCameraParameter, clears opCamera and isOn, and
     * stops the help-button spin.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tipsLayoutParams != null) {
            vTips.setLayoutParams(tipsLayoutParams);
        }
        opCamera = false;
        isOn = false;
        stopAnimation();
    }

    private AlertDialog timeoutDialog;

    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }


    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Stops scanning and marks the camera released. The autofocus and preview callbacks are
     * cleared before stopPreview and release, so no callbacks arrive on a released camera. The
     * finally block nulls the field even if release throws.
     */
    void closeCamera() {
        isOn = true;
        onFlash(camera, tv_flash);
        mOverlay.setScanning(false);
        isRelease = true;
        try {
            if (camera != null) {
                camera.autoFocus(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            camera = null;
        }
    }

    /**
     * Sizes the surface to the preview's aspect ratio, has the SDK compute the guide rectangle,
     * and positions the tips, detecting and bottom views around it. It then restarts preview and
     * scanning and builds the focus and metering areas. It returns early if no camera size is
     * known yet.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null)
            return;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The preview is rotated to portrait, so height is width times width/height. A
        // 1080-pixel-wide surface with a 1440x1080 preview becomes 1080 * 1440 / 1080 = 1440 tall.
        int previewHeight = surfaceView.getWidth() * cameraSize.width
                / cameraSize.height;
        lp.height = previewHeight;
        surfaceView.setLayoutParams(lp);

        // The detection region starts a tenth of the way down and is three quarters tall. With a
        // preview height of 1080 that is top 108 and height 810.
        int top = mPreviewHeight / 10;
        int roiHeight = mPreviewHeight * 3 / 4;
        Rect guideRect = new Rect();
        mSdk.setRoi(0, top, mPreviewHeight, roiHeight);
        mSdk.getFrame(previewHeight, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, guideRect);
        mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
        mOverlay.setGuideAndRotation(guideRect, rotation);
        mOverlayMask.setGuideAndRotation(guideRect);

        int[] loc = new int[2];
        toolBar.getLocationOnScreen(loc);
        RelativeLayout.LayoutParams detectingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The detecting view reaches from below the toolbar to the guide's bottom plus roiHeight /
        // 12, which is 67 pixels when roiHeight is 810.
        detectingLayoutParams.height = (guideRect.bottom - loc[1] - toolBar.getHeight()) + (roiHeight / 12);
        vDetecting.setLayoutParams(detectingLayoutParams);

        tipsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsLayoutParams.height = (guideRect.bottom - loc[1] - toolBar.getHeight()) + (roiHeight / 12);
        tipsLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        vTips.setLayoutParams(tipsLayoutParams);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom area starts that same 67 pixels below the guide's bottom.
        bottomLayoutParams.topMargin = guideRect.bottom + (roiHeight / 12);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vBottom.setLayoutParams(bottomLayoutParams);

        // Preview is restarted and agreeChange(true) turns scanning back on once the layout
        // matches the new guide.
        camera.startPreview();
        agreeChange(true);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        meteringRect.top = guideRect.top;
        meteringRect.bottom = guideRect.bottom;
        meteringRect.left = guideRect.left;
        meteringRect.right = guideRect.right;

        // The focus area is a 60-pixel square, centred across the screen and on the guide's
        // vertical middle.
        focusRect.left = (screenWidth / 2) - 30;
        focusRect.right = (screenWidth / 2) + 30;
        focusRect.top = guideRect.top + guideRect.height() / 2 - 30;
        focusRect.bottom = guideRect.top + guideRect.height() / 2 + 30;

        focusAreas.clear();
        focusAreas.addAll(Utils.getFocusAreas(camera, focusRect,
                lp.width, lp.height));

        meteringAreas.clear();
        meteringAreas.addAll(Utils.getMeteringAreas(camera, meteringRect,
                lp.width, lp.height));

        camera.getParameters().setFocusAreas(focusAreas);
        camera.getParameters().setMeteringAreas(meteringAreas);

    }

    /**
     * If the photo activity (request 99) returns without RESULT_OK, the photo button is
     * re-enabled. A successful photo instead arrives through the static callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULog.i(TAG, " onActivityResult resultCode " + resultCode + " requestCode " + requestCode);
        if (requestCode == 99 && resultCode != Activity.RESULT_OK) {
            photoBtn.setEnabled(true);
            photoBtn.setClickable(true);
        }
    }


    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            //如果成功了，我们就不停的对焦了
            focusCompleted = true;
            // A failure from cancelAutoFocus is only printed, so the callback always completes.
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private boolean mFirstPreviewFrame = true;

    /**
     * Sets detectTimeout, which stops preview frames from reaching the detector while the dialog
     * is open. On OK, presenter state 3 clears it and rescans, and state 5 finishes the host. Any
     * other state only dismisses the dialog and leaves frames blocked.
     */
    private void showTipsDialog(final String msg) {
        if (isAdded()) {
            detectTimeout = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
            builder.setCancelable(false);
            builder.setTitle(msg);
            builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (drivePresenter.getState() == 3) {
                        detectTimeout = false;
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE);
                        rescan();
                    } else if (drivePresenter.getState() == 5) {
                        mHost.finish();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * These hooks are invoked on the UI thread by mHandler with the shared DetectionInfo.
     */
    static interface ScanCallBack {
        void onEdgeUpdate(DetectionInfo info);

        void onCardDetected(DetectionInfo info);

        void onFirstFrame(int frameOrientation);
    }


    /**
     * Re-enables the buttons and, while attached, vibrates, logs the failure and shows a tip. Code
     * "900002" uses the network-error text, other codes are formatted from the response, and a
     * null response gets no tip. The presenter timer is reset and detection re-armed. The help
     * button spins even when detached.
     */
    @Override
    public void onUploadFailed(BaseResponse rs) {
        enableButton(true);
        if (isAdded()) {
            vibratePhone(mOcrComponent.isOpenVibrate());
            if (rs != null) {
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg",
                        rs.getRet_msg(), "ret_code", rs.getRet_code()), isScanningFront);
            }
            if (rs != null && rs.getRet_code().equals("900002")) {
                String msg = FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error));
                showTipMessage(msg);
            } else if (rs != null) {
                String msg = FormatMessage.getInstance().formatMessage(rs);
                showTipMessage(msg);
            }
            drivePresenter.resetTimer(0);
            rescan();
        }
        startAnimation();

    }

    private volatile boolean detectTimeout = false;

    /**
     * The result is used only while the fragment is attached, visible and still on the front. On
     * success the manual-entry button is removed and the flow either ends for front-only use or
     * moves to the back. On failure a coded tip is shown, with "500003" shown as 410004, and
     * detection is re-armed.
     */
    @Override
    public void onFrontSend(BaseResponse rs) {
        enableButton(true);
        if (isAdded() && isVisible() && isScanningFront) {
            vibratePhone(mOcrComponent.isOpenVibrate());
            try {
                if (rs.isSuccess()) {
                    mHost.cancelRightButton(tvRight);
                    if (mOcrComponent.isSingleFront()) {
                        scannerFinish();
                    } else {
                        switchBackCard();
                    }
                } else {
                    startAnimation();
                    if ("500003".equals(rs.getRet_code())) {
                        showTipMessage("410004:" + getStringSafely(R.string.super_detect_failed));
                    } else {
                        showTipMessage(rs.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    }
                    DebugLog.e(rs.getRet_msg());
                    rescan();
                }
                if (!rs.isSuccess()) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg",
                            "identifyFailed", "retMsg", "identifyFailed", "ret_code", rs.getRet_code(),
                            "type", isManual ? "manual" : "ocr"), isScanningFront);
                }
                if (!rs.isSuccess()) {
                    rescan();
                }
                hideLongTimeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Unlike onFrontSend, this runs whether or not the fragment is attached. On success the
     * preview is hidden and scanning stopped. On failure presenter state 3 opens a blocking
     * dialog, while other states show a coded tip: state 5 and "500003" map to 410003, and
     * "410006" shows the server's message.
     */
    @Override
    public void onBackSend(BaseResponse rs) {
        enableButton(true);
        vibratePhone(mOcrComponent.isOpenVibrate());
        if (rs.isSuccess()) {
            surfaceView.setVisibility(View.INVISIBLE);
            showFloatBack();
        } else {
            showScannerTip(tv_flash_tip, 10, false);
            startAnimation();
            rescan();
            if (drivePresenter.getState() == 3) {
                showTipsDialog(getStringSafely(R.string.super_ocr_drive_second_failed));
            } else {
                if (drivePresenter.getState() == 5) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                } else if (rs.getRet_code().equals("410006")) {
                    showTipMessage(rs.getRet_code() + ":" + rs.getRet_msg());
                } else if ("500003".equals(rs.getRet_code())) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(rs.getRet_msg());
                } else {
                    showTipMessage(rs.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                }
                rescan();
            }
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg",
                    "identifyFailed", "retMsg", "identifyFailed", "ret_code", rs.getRet_code(),
                    "type", isManual ? "manual" : "ocr"), isScanningFront);
        }

        hideLongTimeDialog();
    }

    /**
     * A server camera config that differs from the stored one is saved to shared preferences, the
     * preview margin is reset and the camera is closed and, if it was open, opened again as a new
     * surface opens it. A non-numeric value throws and is ignored by the catch.
     */
    @Override
    public void onConfigBack(BaseResponse rs) {
        try {
            // The value is read from the "configValue" field of the response JSON. A missing field
            // yields an empty string and changes nothing.
            String configValue = new JSONObject(rs.toJson()).optString("configValue");
            if (!TextUtils.isEmpty(configValue)) {
                Integer config = Integer.valueOf(configValue);
                if (config.intValue() != cameraConfig) {
                    cameraConfig = config;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                    layoutParams.topMargin = 0;
                    previewFrame.setLayoutParams(layoutParams);
                    boolean open = camera != null;
                    closeCamera();
                    if (open) {
                        mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                    }
                    rescan();
                    Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(config));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Flips to the back before rescan, so the SDK is set to type 1. It schedules the back-side
     * reminder and an autofocus after 1 s, then submits the front's logs and opens a new init
     * entry for the back.
     */
    private void switchBackCard() {
        isScanningFront = false;
        startDetect = true;
        rescan();
        showTipLongTimeBack();
        showScannerSuccessTip(tv_flash_tip, 10);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg",
                "into"), 1, isScanningFront);
    }

    /**
     * Loads the detection model on the worker thread and records the load time. It must finish
     * before the loop calls cardDet, which is why run calls it first. onDestroy waits on the lock
     * while the model loads; once it has cleared mSdk nothing is loaded.
     */
    void onInitCamera() {
        long startTime = System.currentTimeMillis();
        synchronized (OCRDriveFragment.class) {
            if (mSdk == null) {
                return;
            }
            mSdk.init(getActivity());
            mSdk.setOcrDetListener(ocrDetListener);
            mSdk.setType((isScanningFront ? 0 : 1));
            isOcrInitialize = true;
        }
        ULog.i(TAG, "initModel time " + (System.currentTimeMillis() - startTime) + "ms");
    }


    /**
     * Loads the model, then loops until isRunning is cleared. It sleeps 10 ms when no new frame
     * has arrived; otherwise it copies the newest frame, runs cardDet and posts results to the
     * handler. Frames that arrive during one cardDet call are collapsed, so with frameIndex 7 and
     * threadIndex 4 only frame 7's data is processed.
     */
    @Override
    public void run() {
        ULog.i(TAG, "run step 1");
        onInitCamera();
        ULog.i(TAG, "run step 2");
        while (isRunning) {
            if (threadIndex >= frameIndex || temp == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                synchronized (threadLock) {
                    if (temp != null && temp.length > 0) {
                        if (dataBuffer == null) {
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    threadIndex = frameIndex;
                }
                // mSdk is static and set to null in onDestroy, under this lock; this check ends the
                // thread if the fragment was destroyed, and no cardDet runs on a released SDK.
                boolean isValid = false;
                synchronized (OCRDriveFragment.class) {
                    if (mSdk == null)
                        return;
                    // Frames from a camera reporting orientation 270 are rotated 180 degrees
                    // before detection. Other orientations are passed as they are.
                    if (cameraOrientation == 270) {
                        isValid = mSdk.cardDet(rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight),
                                mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    } else {
                        isValid = mSdk.cardDet(dataBuffer, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    }
                }
                // onDestroy sets mHandler to null; returning here ends the worker thread instead
                // of posting into a dead fragment. It is read once, so it cannot turn null between
                // this check and a post.
                Handler handler = mHandler;
                if (handler == null) {
                    return;
                }
                if (scanCallBack != null) {
                    // An edge update is posted for every processed frame. The handler reads the
                    // same dInfo object the worker keeps writing.
                    handler.sendEmptyMessage(EdgeUpdate);
                }
                // The number of visible edges is logged only for the first frame that shows any,
                // since hasEdgeCount is reset only in onCreate.
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                    int count = 0;
                    if (dInfo.topEdge) {
                        count++;
                    }
                    if (dInfo.bottomEdge) {
                        count++;
                    }
                    if (dInfo.rightEdge) {
                        count++;
                    }
                    if (dInfo.leftEdge) {
                        count++;
                    }
                    if (hasEdgeCount == 0) {
                        hasEdgeCount++;
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", "" + count), true, isScanningFront);
                    }
                }
                // The tip gap is 4500 ms by default and 3000 ms before the first tip.
                long tipSlipTime = TIP_SLIP_TIME;
                if (dInfo.detected()) {
                    if (hasAllEdgeCount == 0) {
                        hasAllEdgeCount++;
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg",
                                "allEdge"), true, isScanningFront);
                        LogEngine.submitOcr();
                    }
                    if (isFirstTips) {
                        tipSlipTime = 3000;
                    }
                    if (dInfo.lightType == 1) {
                        ULog.i("亮度正常");

                    } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {

                        // The dark or unfocused tip needs the clock already running, so the first
                        // such frame only starts it. With tipsTime set by rescan at t and a 4500
                        // ms gap, a dark frame at t+2000 shows nothing and one at t+4600 posts
                        // ImageToDark.
                        if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= tipSlipTime) {
                            isFirstTips = false;
                            tipsTime =
                                    System.currentTimeMillis();
                            handler.sendEmptyMessage(ImageToDark);
                        } else {
                            if (tipsTime == 0)
                                tipsTime = System.currentTimeMillis();
                        }
                    } else if (!isValid) {
                        // The invalid-card tip fires at once when the clock has not started yet,
                        // then at most once per gap.
                        if (tipsTime == 0 || System.currentTimeMillis() - tipsTime >= tipSlipTime) {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();
                            handler.sendEmptyMessage(InvalidCard);
                        } else {
                            if (tipsTime == 0)
                                tipsTime = System.currentTimeMillis();
                        }
                    }
                }
                // When the detector reports the card is out of focus, focusing is requested on the
                // centre square computed in setCameraParameter.
                if (dInfo.isNeedFocus) {
                    focusOnRect(camera, focusRect);
                }
            }
        }
    }


}
