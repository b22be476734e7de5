/*
 * Runs a live bank-card scan: a SurfaceView callback opens the camera, each preview frame is
 * copied into a shared buffer, and a worker thread started in initSdk loads the OCRBank model and
 * runs cardDet on the newest frame. The worker reports to the main thread through mHandler
 * messages, which update the overlay, show tips and, on a detection, hand the card bitmap to
 * bankPresenter. Results return through mPresenterView, which rescans, shows errors or a timeout
 * dialog. A manual path takes a photo through CameraPortraitActivity instead. onCreate must run
 * first, since initLayout reads mOcrComponent.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.lorritor.R;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRBankComponent;
import com.lorritor.j;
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
import com.garlevel.face.OCRBank;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OCRBankFragment extends BaseFragment implements Runnable {

    private static final String TAG = OCRBankFragment.class.getSimpleName();
    /**
     * Message codes handled in handleMessage; OCR_FRONT is posted by detSuccess once a card has
     * been detected.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;
    /**
     * Passed as the last argument to every cardDet call made by the worker loop.
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;
    /**
     * Posted 1500 ms after initCamera and 1000 ms after the manual capture callback, each time
     * triggering one autoFocus call.
     */
    private static final int MSG_AUTO_FOCUS = 1;
    /**
     * Minimum gap in milliseconds between repeated dark or invalid-card tips once the first tip
     * has been shown; before that the worker uses 3000.
     */
    private static final long TIP_SLIP_TIME = 4500;
    /**
     * Codes the worker posts to mHandler; they differ from MSG_AUTO_FOCUS and the OCR codes so one
     * switch can dispatch all of them.
     */
    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;
    /**
     * Static, so it is shared by every instance and initSdk replaces whatever instance came
     * before. onInitCamera, run and onDestroy touch it only while holding the
     * OCRBankFragment.class lock.
     */
    private static OCRBank mSdk;
    private Handler mHandler;
    private RelativeLayout.LayoutParams tipsLayoutParams;
    private SurfaceView surfaceView;
    private FrameLayout previewFrame;
    private RelativeLayout toolBar;
    private ImageButton mIbHelp;
    private Camera camera;
    private Size cameraSize;
    private TextView tvFrontAndBackTips;
    private TextView tvTipLongTime;
    private TextView photoBtn;
    /**
     * Written on the main thread and read by the preview callback; while false no frames are
     * copied, so the worker only sleeps.
     */
    private volatile boolean startDetect = true;
    /**
     * Set while the tips dialog is open; the preview callback drops frames as long as it is true.
     */
    private volatile boolean detectTimeout = false;
    private boolean isScanningFront = true;
    private int rotation;
    private DetectionInfo dInfo;
    private OverlayView mOverlay;
    private OverlayMaskView mOverlayMask;
    private View vTips;
    private View vDetecting;
    private View vBottom;
    /**
     * The first camera failure shows the permission dialog; any later failure ends the flow with
     * an authority error.
     */
    private boolean firstCameraFail = true;
    private boolean mFirstPreviewFrame = true;
    private int mFrameOrientation = ORIENTATION_PORTRAIT;
    private int cameraOrientation;
    private boolean isRunning = false;
    private TextView tvRight;
    /**
     * Read from shared preferences in onCreate with -1 as the stored default; onConfigBack
     * compares new values against it.
     */
    private int cameraConfig = -1;
    /**
     * Latest preview frame, written by the camera callback and read by the worker, both under
     * threadLock. It is allocated at the first frame's length and then overwritten, so the worker
     * only ever sees the newest frame.
     */
    private byte[] temp;
    /**
     * frameIndex counts frames copied into temp and threadIndex records the count the worker last
     * consumed. The worker acts only when threadIndex is below frameIndex, so each frame is
     * processed at most once.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int permissionTimes = 0;
    /**
     * Worker-owned copy of temp, so cardDet can run outside threadLock while the camera keeps
     * overwriting temp.
     */
    private byte[] dataBuffer;
    private Bitmap bmFront;

    private Bitmap bmBack;

    private j bankPresenter;
    private OCRBankComponent mOcrComponent;
    /**
     * isFirstTips picks the 3000 ms first-tip delay; tipsTime is the time of the last tip or
     * rescan, and 0 means none yet.
     */
    private boolean isFirstTips = true;
    private long tipsTime;
    private boolean hasFront = false;
    private boolean hasBack = false;
    /**
     * Decides whether timeout and failure logs record the type "manual" or "ocr".
     */
    private boolean isManual = false;
    private AlertDialog timeoutDialog;
    private CheckBox checkBox;
    private CheckBox checkBoxTop;
    private RelativeLayout layout_agree_top;
    private RelativeLayout layout_agree_bottom;
    private LinearLayout layout_agree_top_tip;
    private RelativeLayout layout_flash;
    private TextView tv_flash;
    /**
     * Blocks a second launch of the manual camera; onResume and agreeChange(true) clear it.
     */
    private boolean opCamera = false;
    private long expendTimeStart = 0;
    private ObjectAnimator rotateAnimator;
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";

    /**
     * Runs on the main thread, invoked through CardDetected and EdgeUpdate messages. It latches
     * hasFront and hasBack once either flag is seen, and forwards each edge update to the overlay.
     */
    private ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onCardDetected(DetectionInfo info) {
            if (!hasFront && info.isHasFront) {
                hasFront = true;
            }
            if (!hasBack && info.isHasBack) {
                hasBack = true;
            }
        }

        @Override
        public void onFirstFrame(int index) {
        }

        @Override
        public void onEdgeUpdate(DetectionInfo info) {
            mOverlay.setDetectionInfo(info);
        }
    };
    /**
     * Guards temp and threadIndex between the camera callback and the worker.
     */
    private final Object threadLock = new Object();
    /**
     * isOcrInitialize is true once mSdk.init has finished, and release is called only then.
     * isRecognition is true while an image is out for recognition; it stops detSuccess from
     * sending a second image and keeps agreeChange from turning detection back on.
     */
    public boolean isOcrInitialize = false;
    public boolean isRecognition = false;

    /**
     * Disabling the buttons also marks recognition as in progress, and enabling them clears that
     * mark.
     */
    private void enableButton(boolean enable) {
        isRecognition = !enable;
        mIbHelp.setEnabled(enable);
        mIbHelp.setClickable(enable);
        photoBtn.setClickable(enable);
        photoBtn.setEnabled(enable);
    }

    /**
     * Callbacks the worker's messages deliver on the main thread; each receives the shared dInfo
     * as it is at the moment the message runs.
     */
    interface ScanCallBack {
        void onCardDetected(DetectionInfo info);

        void onFirstFrame(int index);

        void onEdgeUpdate(DetectionInfo info);
    }

    public OCRBankFragment() {
    }

    /**
     * Binds the views and wires the flash, help and photo clicks, then shows the agreement layout
     * and builds the preview stack. It runs from onCreateView, after onCreate has set
     * mOcrComponent, which initLayout reads.
     */
    private void findView(View view) {
        previewFrame = view.findViewById(R.id.udcredit_preview_bank);
        tvFrontAndBackTips = view.findViewById(R.id.udcredit_tv_front_back_tips_bank);
        vTips = view.findViewById(R.id.udcredit_layout_tips_bank);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_bank);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_bank);
        tvTipLongTime = view.findViewById(R.id.udcredit_tv_tip_long_time_bank);
        tvRight = view.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = view.findViewById(R.id.udcredit_agree_check_box);
        layout_agree_top = view.findViewById(R.id.udcredit_agree_layout_top_bank);
        layout_agree_bottom = view.findViewById(R.id.udcredit_agree_layout);
        layout_agree_top_tip = view.findViewById(R.id.udcredit_agree_layout_top_tip);
        layout_flash = view.findViewById(R.id.udcredit_flash_layout_bank);
        checkBoxTop = view.findViewById(R.id.udcredit_agree_check_box_top);
        tv_flash = view.findViewById(R.id.udcredit_tv_ocr_flash);
        TextView tv_flash_tip = view.findViewById(R.id.udcredit_tv_ocr_flash_tip);
        showScannerTip(tv_flash_tip, 12, true);
        tv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlash(camera, tv_flash);
            }
        });
        updateIcon(tv_flash);

        mIbHelp = view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });
        photoBtn = view.findViewById(R.id.udcredit_photo_btn_bank);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick(v);
            }
        });

        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        showAgree(view, true, true);
        initLayout();
    }

    /**
     * Hides the preview and drops every pending handler message, including the 15-second long
     * task, before calling bankPresenter.e().
     */
    private void finishOCR() {
        surfaceView.setVisibility(View.INVISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        bankPresenter.e();
    }

    /**
     * Runnable that onWaiting(true) posts 15000 ms ahead. If no result removes it first, it calls
     * bankPresenter.a(0L) and a(), shows the timeout dialog and starts the help icon spinning. The
     * mHost check skips all of this once the host is gone.
     */
    private Runnable getLongTask() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    bankPresenter.a(0L);
                    bankPresenter.a();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
        return task;
    }

    private void gotoHelp() {
        // The current time in milliseconds is appended as a query value, so each opening requests
        // a different address.
        String url = "https://help.example/ocr/helpCenter.html?time=" + new Date().getTime();
        Intent intent = WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title));
        startActivity(intent);
    }

    /**
     * Spins the help button from 0 to 360 degrees every 800 ms, at constant speed and with no end,
     * until stopAnimation ends it. startAnimation starts it after failures and timeouts.
     */
    private void initAnimation() {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0,
                360);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Created on the thread that runs onCreate, so messages sent from the worker run on the
        // main thread, where the views may be touched.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Sends one autoFocus request; mAutoFocusCallback cancels it once focus
                    // succeeds.
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The dark tip appears only while detection is active, so a message still
                    // queued after a pause shows nothing.
                    case ImageToDark:
                        if (startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }
                        break;
                    case ImageToBright:
                        Log.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    // Both cases read the shared dInfo, which the worker may already have refilled
                    // with a later frame.
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    // The tip text depends on which side of the card is being scanned.
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_ocr_bank_first));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_ocr_bank_second));
                        }
                        break;
                    // Hides the agreement views, marks the scan automatic and passes the bitmap
                    // stored by detSuccess to bankPresenter.a, then stops the scanning animation.
                    case OCR_FRONT:
                        hideAgreeLayout(12);
                        isManual = false;
                        hideAgree = true;
                        bankPresenter.a(dInfo.frontBitmap);
                        mOverlay.setScanning(false);
                        break;
                    // Switches scanning to the back side.
                    case OCR_BACK:
                        isScanningFront = false;
                        isManual = false;
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Stacks the surface, the mask and then the overlay, so each later view draws above the one
     * before it. The holder callback added last makes surfaceCreated call initCamera, which lays
     * out the overlays built here.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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

        // With manual entry enabled, the right toolbar button opens card entry using
        // bankPresenter.c(); otherwise the button is cleared.
        if (mOcrComponent.isManualOCR()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(bankPresenter.c());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }

        tv_flash.setVisibility(mOcrComponent.isOpenFlashlight() ? View.VISIBLE : View.GONE);
        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);
        // Starts detection at once, with agreement treated as given.
        agreeChange(true);
    }

    /**
     * Releases any earlier static instance, but only if it finished init, and then creates a new
     * one. The display rotation captured here is used later by openCamera and setCameraParameter.
     * The thread started here runs run(), which loads the model before reading frames.
     */
    private void initSdk() {
        if (mSdk != null) {
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }

        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCRBank();
        dInfo = new DetectionInfo();
        isRunning = true;
        Thread thread = new Thread(this);
        thread.start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * The component travels in the arguments bundle under "component", and onCreate reads it back
     * from there.
     */
    public static OCRBankFragment newInstance(OCRBankComponent ocrComponent) {
        OCRBankFragment fragment = new OCRBankFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", ocrComponent);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Runs from the camera preview callback. It counts the frame and copies it into temp under
     * threadLock, which is the only link between camera frames and the worker.
     */
    private void onPreviewBack(byte[] bytes) {

        frameIndex++;

        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFrameOrientation = ORIENTATION_PORTRAIT;
            if (scanCallBack != null) {
                // Reports the orientation constant on the very first frame only; the current
                // callback ignores it.
                scanCallBack.onFirstFrame(mFrameOrientation);
            }
        }

        synchronized (threadLock) {
            if (temp == null) {
                temp = new byte[bytes.length];
            }
            System.arraycopy(bytes, 0, temp, 0, bytes.length);
        }
    }

    /**
     * The first call asks for four permissions, including phone state; later calls ask for three.
     * When requestPermission returns true the method returns without opening anything, and
     * onPermissionSucceed re-enters through initCamera. In that case initCamera still calls
     * setCameraParameter, which returns at once because cameraSize is still null.
     */
    private void openCamera(SurfaceHolder holder) throws Exception {

        if (permissionTimes == 0) {
            permissionTimes += 1;
            if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else {
            if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        }

        // An already open camera is kept; a second open would fail while this process holds it.
        if (camera != null) return;
        holder.setKeepScreenOn(true);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        camera = Utils.openCamera(false, cameraInfo);
        // Throwing here sends control to initCamera's catch, which closes the camera and shows the
        // failure UI.
        if (camera == null || !isHasPermission(camera)) {
            throw new Exception("no camera");
        }
        camera.setPreviewDisplay(holder);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulo. A sensor at 90 with
        // ROTATION_0 gives (90 - 0 + 360) % 360 = 90; a sensor at 270 with ROTATION_90 gives (270
        // - 90 + 360) % 360 = 180.
        int orientation = (cameraInfo.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(orientation);
        Camera.Parameters parameters = camera.getParameters();

        // When no supported size is exactly 4:3 this is null, and the next line throws into
        // initCamera's failure path.
        Camera.Size bestPreviewSize = getPreviewSize(parameters);

        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        parameters.setZoom(0);
        camera.setParameters(parameters);

        // mPreviewWidth and mPreviewHeight are the dimensions the worker passes to cardDet and the
        // rotation helper.
        mPreviewWidth = bestPreviewSize.width;
        mPreviewHeight = bestPreviewSize.height;
        cameraSize = new Size(mPreviewWidth, mPreviewHeight);
        cameraOrientation = cameraInfo.orientation;
        camera.setPreviewCallback(mPreviewCallback);
        Camera.Parameters appliedParameters = camera.getParameters();
        // Integer division truncates: a 12-bit format such as NV21 gives 12 / 8 = 1. For 1280x960
        // the buffer is then 1280 * 960 * 1 * 3 = 3,686,400 bytes, more than the 1,843,200 one
        // NV21 frame needs.
        int bytesPerPixel = android.graphics.ImageFormat.getBitsPerPixel(appliedParameters.getPreviewFormat()) / 8;
        byte[] buffer = new byte[bestPreviewSize.width * bestPreviewSize.height * bytesPerPixel * 3];
        camera.setParameters(appliedParameters);
        camera.addCallbackBuffer(buffer);
        camera.startPreview();
    }

    /**
     * Acts only while detection is active and no manual camera is pending, and only when the
     * agreement box is visible and checked; otherwise it shows the no-agreement toast. The live
     * camera is closed before launch so the capture activity can open it. The static callback is
     * registered before starting, and request code 99 is matched in onActivityResult.
     */
    private void photoBtnClick(View view) {
        if (startDetect && !opCamera) {
            if (getView() != null) {
                CheckBox checkBox = getView().findViewById(R.id.udcredit_agree_check_box);
                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) {
                    opCamera = true;
                    photoBtn.setEnabled(false);
                    photoBtn.setClickable(false);
                    closeCamera();
                    CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                    Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                    intent.putExtra("isFront", isScanningFront);
                    intent.putExtra("support_album", mOcrComponent.isOpenLocalAlbum());
                    intent.putExtra("camera_component", 12);
                    intent.putExtra("camera_sub_title", getResources().getString(R.string.super_bank_photo_tip));
                    intent.putExtra("camera_title", isScanningFront ? getResources().getString(R.string.super_bank_front) : getResources().getString(R.string.super_bank_back));
                    startActivityForResult(intent, 99);
                } else {
                    ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Stops automatic detection and marks the scan manual. For the front side it hides the tips,
     * sends the decoded bitmap to bankPresenter.a and marks recognition in progress. For the back
     * side only the flags and the log entry change.
     */
    private void picFront(byte[] data) {
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            startDetect = false;
            isManual = true;
            hideAgree = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);

            if (isScanningFront) {
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                hideAgreeLayout(12);
                tvTipLongTime.setVisibility(View.GONE);
                bankPresenter.a(bmp);
                isRecognition = true;
                mOverlay.setScanning(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registered on mSdk in onInitCamera. On a success it stops frame intake and, if nothing is
     * being recognized, stores one Bitmap.createBitmap result in dInfo for the OCR_FRONT handler
     * and another in bmFront, then posts OCR_FRONT. The isRecognition gate lets only the first
     * success through until recognition ends.
     */
    OCRBank.OcrDetListener ocrDetListener = new OCRBank.OcrDetListener() {
        @Override
        public void detSuccessScore(float blur, float angleZ, float angleY) {

        }

        @Override
        public boolean detSuccess(Bitmap bitmap, float angleX, float angleY, float angleZ) {
            startDetect = false;
            if (isRecognition == false) {
                isRecognition = true;
                dInfo.frontBitmap = Bitmap.createBitmap(bitmap);
                bmFront = Bitmap.createBitmap(bitmap);
                mHandler.sendEmptyMessage(OCR_FRONT);
            }

            return true;
        }
    };

    /**
     * Re-opens frame intake and the overlay animation. Because tipsTime is set to now and
     * isFirstTips to false, the next dark or invalid-card tip waits the full TIP_SLIP_TIME.
     */
    private void rescan() {
        startDetect = true;
        mOverlay.setScanning(true);
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
    }

    /**
     * Rotates an NV21-style frame by 180 degrees: the width*height luma bytes are copied in
     * reverse, and the interleaved chroma bytes are reversed by pairs, keeping the order within
     * each pair. For a 4x2 frame, luma bytes 7..0 fill dst[0..7]; then dst[8]=src[10],
     * dst[9]=src[11], dst[10]=src[8], dst[11]=src[9]. src must hold at least width*height*3/2
     * bytes.
     */
    private static byte[] rotateYUV420Degree180(byte[] src, int imageWidth, int imageHeight) {
        byte[] dst = new byte[imageWidth * imageHeight * 3 / 2];
        int dstIndex = 0;
        for (int srcIndex = imageWidth * imageHeight - 1; srcIndex >= 0; srcIndex--) {
            dst[dstIndex] = src[srcIndex];
            dstIndex++;
        }
        for (int srcIndex = (imageWidth * imageHeight * 3 / 2) - 1; srcIndex >= imageWidth * imageHeight; srcIndex -= 2) {
            dst[dstIndex++] = src[srcIndex - 1];
            dst[dstIndex++] = src[srcIndex];
        }
        return dst;
    }

    /**
     * Hides the long-time tip and drops pending handler work, including the 15-second task, before
     * bankPresenter.e().
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        bankPresenter.e();
    }

    /**
     * The help button is re-enabled even if the host is gone. The dialog cannot be dismissed by
     * touching outside it: "rescan" restores the tips view and resumes detection, while the other
     * button finishes the activity. The dialog is kept so hideLongTimeDialog can close it once a
     * result arrives.
     */
    private void showLongTimeDialog(String content) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mHost);
        dialog.setCancelable(false);
        dialog.setTitle(content);
        dialog.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                rescan();
            }
        });
        dialog.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        timeoutDialog = dialog.show();

    }

    /**
     * Posting through the view lets this run from any main-thread caller after the current frame.
     * The text then shows for 1500 ms before it is hidden.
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
     * Setting detectTimeout makes the preview callback drop frames while the dialog is open. On
     * OK, a bankPresenter.d() of 3 clears the flag and rescans, and 5 finishes the activity; any
     * other value leaves the flag set.
     */
    private void showTipsDialog(String content) {
        if (isAdded()) {
            detectTimeout = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mHost);
            dialog.setCancelable(false);
            dialog.setTitle(content);
            dialog.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (bankPresenter.d() == 3) {
                        detectTimeout = false;
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE);
                        rescan();
                    } else if (bankPresenter.d() == 5) {
                        mHost.finish();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Keeps both check boxes in step. Detection follows the agreement only while nothing is being
     * recognized. On withdrawal it shows the agreement prompts and replaces dInfo with a fresh
     * instance, so the overlay loses its edges and the worker fills the new object from then on.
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
            mOverlay.setScanning(true);
            mOverlayMask.startDetecting(true);
            showAgreeAnimator(layout_agree_top, layout_agree_bottom, layout_flash);
        } else {
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            layout_flash.setVisibility(View.INVISIBLE);
            layout_agree_top.setVisibility(View.VISIBLE);
            layout_agree_bottom.setVisibility(View.INVISIBLE);
            layout_agree_top_tip.setVisibility(View.VISIBLE);
            mOverlay.setScanning(false);
            mOverlayMask.startDetecting(false);

            if (dInfo != null) {
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
            mHost.processing = false;
            ULog.i(TAG, "agree change process end ");
        }
    }

    /**
     * isOn is set before onFlash is handed the current camera. The finally block clears camera
     * even when release throws, so a later openCamera does not return early on a dead instance.
     */
    void closeCamera() {
        isOn = true;
        onFlash(camera, tv_flash);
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
     * Sorts the supported sizes by width, widest first, and returns the first one whose ratio is
     * exactly 4:3. For example, 1920x1080 fails (5760 vs 4320) and 1280x960 passes (3840 == 3840).
     * It returns null when no size matches, and the sort reorders the list the parameters
     * returned.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o2.width - o1.width;
            }
        });

        for (Camera.Size size : sizes) {
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        return null;
    }

    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * Opens the camera, lays out the guide and overlays, then schedules autofocus in 1500 ms. On
     * the first failure it shows the camera permission dialog; on any later one it shows a toast
     * and returns AUTHORITY_FAILD to the host through optionBack.
     */
    void initCamera(SurfaceHolder holder) {
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse result = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(Activity.RESULT_OK, result.toJson());
            }
        }
    }

    /**
     * A returned bitmap is converted to bytes and handled by picFront; a null bitmap just
     * re-enables the photo button. Either way autofocus is scheduled, the manual log is submitted
     * and the static callback is released.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bmp) {
            if (bmp != null) {
                byte[] data = Utils.bitmap2Bytes(bmp);
                picFront(data);
            } else {
                photoBtn.setEnabled(true);
                photoBtn.setClickable(true);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.submitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULog.i(TAG, " onActivityResult resultCode " + resultCode + " requestCode " + requestCode);
        // A cancelled or failed capture re-enables the photo button; a successful one leaves that
        // to the callback.
        if (requestCode == 99 && resultCode != Activity.RESULT_OK) {
            photoBtn.setEnabled(true);
            photoBtn.setClickable(true);
        }
    }

    /**
     * Resets the once-per-scan log counters, reads the component, builds the presenter and loads
     * the stored camera configuration. It then starts the worker through initSdk before creating
     * mHandler. The worker reads mHandler only after a preview frame has arrived, and frames need
     * the surface that onCreateView sets up later.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasAllEdgeCount = 0;
        hasEdgeCount = 0;
        hideAgree = false;
        mOcrComponent = getArguments().getParcelable("component");
        bankPresenter = new j(mPresenterView, mHost);
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));
        bankPresenter.b();
        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, applies screen scaling, then binds the views.
        View root = inflater.inflate(R.layout.udcredit_fragment_ocr_bank, container, false);
        ScreenAdapter.setup(mHost.getApplication());
        ScreenAdapter.match(mHost.getApplicationContext(), 720, 1, 0);
        findView(root);
        return root;
    }

    /**
     * The flag is cleared before the lock so the worker's loop ends. mHandler is nulled after
     * release, and the worker checks it before every post. Presenter cleanup and the overlay
     * release follow.
     */
    @Override
    public void onDestroy() {
        ToastUtil.cancel();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), isScanningFront);
        LogEngine.submitOcr();
        isRunning = false;
        // The worker loads and uses mSdk under this lock, so it is not released under it.
        synchronized (OCRBankFragment.class) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                if (isOcrInitialize) {
                    mSdk.release();
                    isOcrInitialize = false;
                }
                mSdk = null;
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        bankPresenter.f();
        if (mOverlay != null) {
            mOverlay.release();
        }
        super.onDestroy();
    }

    /**
     * Recycles every bitmap this fragment kept. dInfo.frontBitmap and bmFront come from separate
     * createBitmap calls, and each is recycled and cleared on its own.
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

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Lets the base class toggle frame intake directly.
     */
    @Override
    public void onDetectChange(boolean change) {
        super.onDetectChange(change);
        startDetect = change;
    }

    /**
     * Called only from run() on the worker thread, before the frame loop starts. The model load
     * can be slow, which is why it stays off the main thread.
     */
    void onInitCamera() {

        long initStartTime = System.currentTimeMillis();
        // onDestroy() waits on the lock while the model loads; once it has cleared mSdk nothing
        // is loaded.
        synchronized (OCRBankFragment.class) {
            if (mSdk == null) {
                return;
            }
            mSdk.init(getActivity());
            mSdk.setOcrDetListener(ocrDetListener);
            isOcrInitialize = true;
        }
        ULog.i(TAG, "init model time " + (System.currentTimeMillis() - initStartTime) + "ms");
    }

    /**
     * Permission was granted after an early return in openCamera, so opening starts again on the
     * existing surface.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Reapplies the tips layout that setCameraParameter computed. It also clears the manual-camera
     * guard and the flash flag and stops the help spin.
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

    /**
     * mIbHelp is bound in findView, which runs in onCreateView before this method, so the animator
     * built here has its target.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.ocr_bank_title));

        toolBar = view.findViewById(R.id.udcredit_toolbar_ocr_bank);

        toolBar.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(toolBar);
        initAnimation();
    }

    /**
     * Worker loop: it loads the model, then repeatedly takes the newest frame, runs cardDet and
     * posts the results to the main thread. With no new frame it sleeps 10 ms.
     */
    @Override
    public void run() {
        ULog.i(TAG, "run step 1");
        onInitCamera();
        ULog.i(TAG, "run step 2");
        while (isRunning) {
            // This check runs outside the lock as a cheap test; temp is checked again inside.
            if (threadIndex < frameIndex && temp != null) {
                synchronized (threadLock) {
                    if (temp != null && temp.length > 0) {
                        if (dataBuffer == null) {
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    // Marks every frame seen so far as consumed. With frameIndex 5 and threadIndex
                    // 2, a single cardDet handles frame 5, and frames 3 and 4 are never processed.
                    threadIndex = frameIndex;
                }

                // If mSdk was cleared by onDestroy() or initSdk(), the worker thread ends here for
                // good. onDestroy() clears it under this lock, never during a cardDet.
                boolean result;
                synchronized (OCRBankFragment.class) {
                    if (mSdk == null) {
                        return;
                    }

                    // A sensor mounted at 270 degrees delivers frames upside down relative to 90,
                    // so they are rotated 180 degrees first.
                    if (cameraOrientation == 270) {
                        result = mSdk.cardDet(rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight), mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    } else {
                        result = mSdk.cardDet(dataBuffer, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    }
                }

                // mHandler is nulled in onDestroy(); returning here ends the thread instead of
                // posting to a dead handler. It is read once, so it cannot turn null between this
                // check and a post.
                Handler handler = mHandler;
                if (handler == null) {
                    return;
                }
                // The overlay gets one edge update for each processed frame.
                if (scanCallBack != null) {
                    handler.sendEmptyMessage(EdgeUpdate);
                }

                // Counts the card edges found; only the first frame with any edge is logged for
                // each fragment, since hasEdgeCount is reset only in onCreate.
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                    int edgeCount = 0;
                    if (dInfo.topEdge) {
                        edgeCount++;
                    }
                    if (dInfo.bottomEdge) {
                        edgeCount++;
                    }
                    if (dInfo.rightEdge) {
                        edgeCount++;
                    }
                    if (dInfo.leftEdge) {
                        edgeCount++;
                    }
                    if (hasEdgeCount == 0) {
                        hasEdgeCount++;
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", edgeCount + ""), true, isScanningFront);
                    }

                }

                // Once all edges are found, a single "allEdge" entry is logged and submitted. The
                // tip delay is 3000 ms until the first tip and TIP_SLIP_TIME after it.
                if (dInfo.detected()) {
                    if (hasAllEdgeCount == 0) {
                        hasAllEdgeCount++;
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                        LogEngine.submitOcr();
                    }
                    long delayMillis = isFirstTips ? 3000 : TIP_SLIP_TIME;
                    if (dInfo.lightType == 1) {
                        ULog.i("light is normal ");
                    } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {//图片过暗或不清晰
                        // A dark or blurry frame needs a nonzero tipsTime; the first such frame
                        // only stamps it. For example, a first dark frame at t=10000 sets
                        // tipsTime, later frames stay silent, and the first frame at or after
                        // 13000 posts ImageToDark and stamps again.
                        if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= delayMillis) {
                            isFirstTips = false;
                            handler.sendEmptyMessage(ImageToDark);
                            tipsTime = System.currentTimeMillis();
                        } else {
                            if (tipsTime == 0) {
                                tipsTime = System.currentTimeMillis();
                            }
                        }
                    } else if (!result) {//卡面错误
                        // Unlike the dark case, an unset tipsTime lets an invalid-card tip post at
                        // once.
                        if (tipsTime == 0 || System.currentTimeMillis() - tipsTime >= delayMillis) {
                            isFirstTips = false;
                            handler.sendEmptyMessage(InvalidCard);
                            tipsTime = System.currentTimeMillis();
                        } else {
                            if (tipsTime == 0) {
                                tipsTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // Focus is driven from the worker thread, on the rectangle setCameraParameter
                // placed at the guide's centre.
                if (dInfo.isNeedFocus) {
                    focusOnRect(camera, focusRect);
                }

            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Presenter callbacks. Each one re-enables or disables the buttons, then updates the scan
     * state, tips and timeout dialog according to the response.
     */
    private j.a_2 mPresenterView = new j.a_2() {

        @Override
        public void onFrontSend(BaseResponse result) {
            enableButton(true);
            // Acts only while attached, visible and scanning the front. Success removes the manual
            // button and ends the scan; failure shows the code with the detection-failed text,
            // where 500003 is shown as 410004, then spins the help icon and rescans.
            if (isAdded() && isVisible() && isScanningFront) {
                vibratePhone(mOcrComponent.isOpenVibrate());
                try {
                    if (result.isSuccess()) {
                        mHost.cancelRightButton(tvRight);
                        finishOCR();
                    } else {
                        if ("500003".equals(result.getRet_code())) {
                            //未检测到证件
                            showTipMessage("410004:" + getStringSafely(R.string.super_detect_failed));
                            DebugLog.e(result.getRet_msg());
                            startAnimation();
                        } else {
                            showTipMessage(result.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                            DebugLog.e(result.getRet_msg());
                            startAnimation();
                        }
                        rescan();

                    }
                    if (!result.isSuccess()) {
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed",
                                                "ret_code", result.getRet_code(), "type", isManual ? "manual" : "ocr"),
                                isScanningFront);
                    }
                    if (!result.isSuccess())
                        rescan();
                    // Any result closes the timeout dialog if it is showing.
                    hideLongTimeDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWaiting(boolean isWaiting) {
            // Buttons are disabled in both cases. Waiting schedules the long task and swaps the
            // tips view for the detecting view; stopping removes every pending handler callback,
            // autofocus and tip messages included, and swaps the views back.
            enableButton(false);
            if (isWaiting) {
                Runnable task = getLongTask();
                mHandler.postDelayed(task, 15000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }


        // A changed camera configuration is persisted under CAMERA_SIZE_CONFIG and the camera is
        // closed and, if it was open, opened again as a new surface opens it. A missing
        // configValue key throws JSONException, which is caught, and nothing changes.
        @Override
        public void onConfigBack(BaseResponse result) {
            try {
                JSONObject obj = new JSONObject(result.toJson());
                String configValue = obj.getString("configValue");
                if (!TextUtils.isEmpty(configValue)) {
                    int cfg = Integer.valueOf(configValue);
                    if (cfg != cameraConfig) {
                        cameraConfig = cfg;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        // The preview frame's top margin is reset to 0 whenever the configuration
                        // changes.
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        boolean open = camera != null;
                        closeCamera();
                        if (open) {
                            // Calling the surface callback directly reopens the camera on the
                            // existing holder through initCamera.
                            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                        }
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cfg));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBackSend(BaseResponse result) {

            vibratePhone(mOcrComponent.isOpenVibrate());
            // Clears the recognition mark and re-enables the buttons. Success hides the preview
            // and ends the scan; failure spins the help icon, rescans and picks the message from
            // bankPresenter.d() and the response code.
            isRecognition = false;
            enableButton(true);
            if (result.isSuccess()) {
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                startAnimation();
                rescan();
                // A value of 3 shows the blocking tips dialog. Otherwise a toast tip is shown: 5
                // and code 500003 both show 410003, code 410006 shows the server message, and any
                // other code shows itself with the detection-failed text.
                if (bankPresenter.d() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_ocr_bank_second_failed));
                } else {
                    if (bankPresenter.d() == 5) {
                        showTipMessage("410003:" +
                                getStringSafely(R.string.super_detect_failed));
                    } else if (result.getRet_code().equals("410006")) {
                        showTipMessage(result.getRet_code() + ":" + result.getRet_msg() + "");
                    } else if ("500003".equals(result.getRet_code())) {
                        showTipMessage("410003:" +
                                getStringSafely(R.string.super_detect_failed));
                        DebugLog.e(result.getRet_msg());
                    } else {
                        showTipMessage(result.getRet_code() + ":" +
                                getStringSafely(R.string.super_detect_failed));
                    }
                    rescan();
                }
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed",
                        "ret_code", result.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
            }
            hideLongTimeDialog();
        }

        @Override
        public void onUploadFailed(BaseResponse result) {
            // With no response only the buttons and the spin are restored. Code 900002 gets the
            // network-error text; any other response is formatted by FormatMessage. Then
            // bankPresenter.a(0L) is called and scanning resumes.
            enableButton(true);
            if (isAdded()) {
                vibratePhone(mOcrComponent.isOpenVibrate());
                if (result != null) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", result.getRet_msg(), "ret_code", result.getRet_code()), isScanningFront);
                }
                if (result != null && result.getRet_code().equals("900002")) {
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));
                } else {
                    if (result != null) {
                        showTipMessage(FormatMessage.getInstance().formatMessage(result));
                    }
                }
                bankPresenter.a(0L);
                rescan();
            }
            startAnimation();
        }

        @Override
        public long getExpendTime() {
            // Milliseconds elapsed since expendTimeStart.
            return new Date().getTime() - expendTimeStart;
        }
    };

    /**
     * Returns unless openCamera has set cameraSize. The surface height is scaled to the preview
     * ratio: a surface 1080 wide with a 1280x960 preview becomes 1080 * 1280 / 960 = 1440 tall.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.height = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(layoutParams);

        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        // With a preview height of 960, top is 96 and roiHeight is 624, so setRoi receives 0, 144,
        // 960 and 624.
        int top = mPreviewHeight / 10;
        int roiHeight = (int) (mPreviewHeight * 0.65f);

        Rect frame = new Rect();
        mSdk.setRoi(0, top + (int) (mPreviewHeight * 0.05), mPreviewHeight, roiHeight);

        // frame is filled here and then drives the overlay guide, the layout heights and the focus
        // and metering rectangles below.
        mSdk.getFrame(layoutParams.height, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, frame);
        mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
        mOverlay.setGuideAndRotation(frame, rotation);
        mOverlayMask.setGuideAndRotation(frame);
        int[] location = new int[2];
        toolBar.getLocationOnScreen(location);

        RelativeLayout.LayoutParams detectingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The detecting and tips views reach from the toolbar's bottom down to the guide's bottom,
        // plus roiHeight / 12 (52 px when roiHeight is 624).
        detectingLayoutParams.height = frame.bottom - location[1] - toolBar.getHeight() + roiHeight / 12;
        vDetecting.setLayoutParams(detectingLayoutParams);
        //tips_top
        tipsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsLayoutParams.height = frame.bottom - location[1] - toolBar.getHeight() + roiHeight / 12;
        tipsLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        vTips.setLayoutParams(tipsLayoutParams);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bottomLayoutParams.topMargin = frame.bottom + roiHeight / 12;
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vBottom.setLayoutParams(bottomLayoutParams);

        if (!checkBox.isChecked()) {
            layout_agree_top.setVisibility(View.VISIBLE);
        }
        // Preview restarts once the guide is set, and agreeChange(true) turns detection on.
        camera.startPreview();
        agreeChange(true);
        meteringRect.top = frame.top;
        meteringRect.bottom = frame.bottom;
        meteringRect.left = frame.left;
        meteringRect.right = frame.right;
        // A 60x60 focus square, centred horizontally on the screen and vertically on the guide.
        focusRect.left = width / 2 - 30;
        focusRect.right = width / 2 + 30;
        focusRect.top = frame.top + frame.height() / 2 - 30;
        focusRect.bottom = frame.top + frame.height() / 2 + 30;
        focusAreas.clear();
        focusAreas.addAll(Utils.getFocusAreas(camera, focusRect, layoutParams.width, layoutParams.height));
        meteringAreas.clear();
        meteringAreas.addAll(Utils.getMeteringAreas(camera, meteringRect, layoutParams.width, layoutParams.height));
        camera.getParameters().setFocusAreas(focusAreas);
        camera.getParameters().setMeteringAreas(meteringAreas);
    }

    //自动对焦处理器
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // 如果对焦成功则取消自动对焦
            if (success) {
                // cancelAutoFocus may throw if the camera is already released; the exception is
                // only printed.
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Ties the camera's lifetime to the surface: creating the surface opens the camera and
     * destroying it closes the camera.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            initCamera(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are copied only while detection is active, no tips dialog is open and the
            // data holds more than one byte.
            if (startDetect && !detectTimeout && data != null && data.length > 1) {
                try {
                    onPreviewBack(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Switches to the alternate help icon and starts the spin unless it is already running, so
     * repeated failures never restart it.
     */
    public void startAnimation() {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    /**
     * Stops a started spin, which leaves the icon at its end angle, then restores the normal icon.
     */
    public void stopAnimation() {
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }
}
