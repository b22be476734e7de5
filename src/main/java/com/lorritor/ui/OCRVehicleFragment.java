/*
 * Runs a live camera scan of a vehicle document's front and then, unless the component is set to
 * single-front, its back. The camera preview callback copies each frame into a shared buffer. A
 * worker thread started by initSdk loads the detection engine, copies the newest frame, runs
 * cardDet on it and posts edge, lighting and invalid-card messages to a main-thread Handler. When
 * the engine's listener reports a hit, the captured bitmap goes to VehiclePresenter for upload,
 * and the presenter callbacks then advance to the back side, finish, or call rescan to re-arm
 * detection. A manual path through CameraPortraitActivity feeds the same uploads; the startDetect
 * flag gates the whole pipeline, and a class-level lock orders engine load, detection and release
 * between the worker and onDestroy.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.VehiclePresenter;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRVehicleComponent;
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
import com.garlevel.face.OCRVehicle;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Runnable so that run() can serve as the body of the worker thread started in initSdk;
 * the fragment is the thread's only target.
 */
public class OCRVehicleFragment extends BaseFragment implements Runnable {
    private static final String TAG = OCRVehicleFragment.class.getSimpleName();
    /**
     * Handler message that calls camera.autoFocus on the main thread; it is posted 1000 or 1500 ms
     * after the camera is opened or the side changes.
     */
    private static final int MSG_AUTO_FOCUS = 1;
    /**
     * OCR_FRONT and OCR_BACK are posted by the detection listener once it has taken a bitmap; the
     * Handler then hands that bitmap to the presenter for upload.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;
    /**
     * Static, so one engine is shared by any instances; onInitCamera, run and onDestroy touch it
     * only while holding the OCRVehicleFragment.class lock.
     */
    private static OCRVehicle mSdk;
    /**
     * Minimum gap in milliseconds between two lighting or invalid-card tips from the worker loop.
     */
    private static final long TIP_SLIP_TIME = 4500;
    /**
     * Passed unchanged as the last argument of every cardDet call.
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;

    private Handler mHandler;
    private RelativeLayout toolBar;
    private View vDetecting, vTips, vBottom;
    private ObjectAnimator rotateAnimator;

    private SurfaceView surfaceView;
    private OverlayView mOverlay;
    private OverlayMaskView mOverlayMask;
    private RelativeLayout layout_flash, layout_agree_top, layout_agree_bottom;
    private LinearLayout layout_agree_top_tip;

    private Camera camera;
    private Size cameraSize;
    private volatile boolean focusCompleted = true;

    /**
     * Gates the pipeline: frames are copied and analysed only while it is true. The listener
     * clears it on the first hit so later hits during the upload are dropped; rescan,
     * onDetectChange and agreeChange set it again.
     */
    private volatile boolean startDetect = true;
    /**
     * While true, the preview callback drops every frame; showTipsDialog sets it and only that
     * dialog's retry branch clears it.
     */
    private volatile boolean detectTimeout = false;

    /**
     * temp receives the newest preview frame under threadLock. dataBuffer is the worker's private
     * copy, so cardDet reads a stable frame while new frames overwrite temp; both are sized from
     * the first frame they see.
     */
    private byte[] temp;
    private byte[] dataBuffer;
    private int cameraOrientation;

    /**
     * frameIndex counts delivered frames and threadIndex records the count at the worker's last
     * copy. The worker runs only when frameIndex is ahead, so each pass takes the newest frame and
     * intermediate frames are skipped; for example, frames 5 to 8 arriving during one cardDet call
     * yield a single pass on frame 8.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    /**
     * Guards temp and threadIndex between the preview callback and the worker loop.
     */
    private final Object threadLock = new Object();
    /**
     * Filled in by cardDet on the worker and read on the main thread by the overlay and the
     * listener; its cardType picks the listener branch.
     */
    private DetectionInfo dInfo;
    private Bitmap bmFront;
    private Bitmap bmBack;
    /**
     * Time of the last tip or rescan. Zero means no tip has been timed yet, which lets the first
     * tip through at once.
     */
    private long tipsTime;
    /**
     * Selects engine type 0 or 1 in rescan and onInitCamera, the manual capture title, and the
     * side flag on every log entry.
     */
    private boolean isScanningFront = true;
    private TextView tv_flash, tv_flash_tip;
    /**
     * The first camera-open failure falls back to the permission dialog; a second one ends the
     * flow with an authority error.
     */
    private boolean firstCameraFail = true;
    private boolean mFirstPreviewFrame = true;
    private AlertDialog timeoutDialog;
    private boolean isRunning = false;
    /**
     * Counts openCamera calls that requested permissions. The first request also asks for phone
     * state, while later ones ask only for storage and camera.
     */
    private int permissionTimes = 0;

    private boolean isFirstTips = true;

    OCRVehicle.OcrDetListener ocrDetListener = new OCRVehicle.OcrDetListener() {
        @Override
        public void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY) {

        }

        // Accepts only the first hit after detection is armed, because startDetect is cleared as
        // soon as a hit is taken. The bitmaps are kept through Bitmap.createBitmap, and the upload
        // is handed to the main thread through mHandler because it touches views. Any cardType
        // other than 0 or 1 is ignored, and the method returns true in every case.
        @Override
        public boolean detSuccess(int type, Bitmap frameBitmap, Bitmap headBitmap, float headScore, float headBlurryScore,
                                  float headQuality) {

            switch (dInfo.cardType) {
                case 0://正面

                    if (!startDetect) {
                        return true;
                    }

                    startDetect = false;

                    // The front frame is kept twice: dInfo.frontBitmap is the one uploaded by the
                    // OCR_FRONT handler, while bmFront is a separate reference that onDestroyView
                    // recycles.
                    dInfo.frontBitmap = Bitmap.createBitmap(frameBitmap);
                    dInfo.frontFaceBitmap = Bitmap.createBitmap(headBitmap);
                    bmFront = Bitmap.createBitmap(frameBitmap);

                    mHandler.sendEmptyMessage(OCR_FRONT);

                    break;
                case 1://反面

                    if (!startDetect) {
                        return true;
                    }
                    startDetect = false;

                    // Recycles the previous back frame before it is replaced, so repeated back
                    // scans do not hold on to old pixel buffers.
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = Bitmap.createBitmap(frameBitmap);

                    mHandler.sendEmptyMessage(OCR_BACK);
                    break;
            }

            return true;
        }
    };

    private int rotation;
    private FrameLayout previewFrame;
    private TextView tvFrontAndBackTips, tvTipLongTime, photoBtn;
    private CheckBox checkBox, checkBoxTop;
    private ImageView ivFloat;
    private ImageButton mIbHelp;
    private TextView tvRight;
    /**
     * Receives the manual capture from CameraPortraitActivity. A non-null bitmap is encoded to
     * bytes and uploaded through picFront; a null one only re-enables the photo button. In both
     * cases autofocus is rescheduled in 1 s, the manual logs are flushed and the static callback
     * registration is released.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bm) {
            if (bm != null) {
                byte[] data = Utils.bitmap2Bytes(bm);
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

    private boolean isManual = false;
    /**
     * Blocks a second photo-button press while the capture activity is open; onResume and
     * agreeChange(true) clear it.
     */
    private boolean opCamera = false;// gest avoid camera more disconnect
    private OCRVehicleComponent mOcrComponent;
    private VehiclePresenter vehiclePresenter;
    /**
     * Handler codes posted by the worker loop. They share one switch with MSG_AUTO_FOCUS,
     * OCR_FRONT and OCR_BACK, so all values must stay distinct.
     */
    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;

    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;

    /**
     * Runs on the main thread through the Handler. onCardDetected sets hasFront and hasBack the
     * first time either side is seen and never clears them; onEdgeUpdate pushes the latest dInfo
     * to the overlay.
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
        public void onEdgeUpdate(DetectionInfo info) {
            info.detected();
            mOverlay.setDetectionInfo(info);
        }

        @Override
        public void onFirstFrame(int frameOrientation) {
        }
    };

    private int mFrameOrientation = ORIENTATION_PORTRAIT; //第一帧的方向
    /**
     * Starts at -1 and is replaced in onCreate by the value stored under CAMERA_SIZE_CONFIG;
     * onConfigBack overwrites and stores it when the server sends a different value.
     */
    private int cameraConfig = -1;
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";
    private boolean hasFront;
    private boolean hasBack;
    private long expendTimeStart = 0;

    /**
     * The component travels as a Parcelable argument so that it survives fragment re-creation;
     * onCreate reads it back under the same key.
     */
    public static OCRVehicleFragment newInstance(OCRVehicleComponent ocrComponent) {

        Bundle args = new Bundle();
        args.putParcelable("component", ocrComponent);
        OCRVehicleFragment fragment = new OCRVehicleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order matters. Edge-log counters and the agreement flag are reset, the component is
     * read, and the presenter is built with mPresenterView, a field already set at construction.
     * The stored camera config is loaded, then the presenter starts, the engine is created and its
     * worker thread launched, and only after that is the Handler created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasEdgeCount = 0;
        hasAllEdgeCount = 0;

        hideAgree = false;
        mOcrComponent = getArguments().getParcelable("component");
        vehiclePresenter = new VehiclePresenter(mPresenterView, mHost);

        // The stored value is only ever written by onConfigBack as String.valueOf of an int. With
        // nothing stored, the default string "-1" parses back to -1.
        cameraConfig = Integer
                .valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));

        vehiclePresenter.start();
        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_ocr_vehicle, container, false);
        ScreenAdapter.setup(mHost.getApplication());
        ScreenAdapter.match(mHost.getApplicationContext(), 720, 1, 0);
        findView(view);
        return view;
    }

    /**
     * initAnimation must run after findView, because the animator targets mIbHelp, which findView
     * assigns.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.ocr_vehicle_title));
        toolBar = (RelativeLayout) view.findViewById(R.id.udcredit_toolbar_ocr_vehicle);
        toolBar.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(toolBar);
        initAnimation();
    }

    /**
     * Wires every view and click handler, shows the agreement, then calls initLayout. initLayout
     * builds the camera surface and overlays and ends with agreeChange(true), so scanning is armed
     * as soon as the view exists.
     */
    private void findView(View view) {

        previewFrame = (FrameLayout) view.findViewById(R.id.udcredit_preview_vehicle);
        tvFrontAndBackTips = (TextView) view.findViewById(R.id.udcredit_tv_front_back_tips_vehicle);
        vTips = view.findViewById(R.id.udcredit_layout_tips_vehicle);

        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_vehicle);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_vehicle);
        tvTipLongTime = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_vehicle);
        ivFloat = (ImageView) view.findViewById(R.id.udcredit_image_float_vehicle);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        layout_agree_top = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout_top_vehicle);
        layout_agree_top_tip = (LinearLayout) view.findViewById(R.id.udcredit_agree_layout_top_tip);
        layout_agree_bottom = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout);
        checkBoxTop = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box_top);

        layout_flash = (RelativeLayout) view.findViewById(R.id.udcredit_flash_layout_vehicle);
        tv_flash_tip = (TextView) view.findViewById(R.id.udcredit_tv_ocr_flash_tip);

        tv_flash = (TextView) view.findViewById(R.id.udcredit_tv_ocr_flash);
        // The value 11 is passed unchanged to showScannerTip here, to hideAgreeLayout and
        // showScannerSuccessTip, and as the capture intent's camera_component.
        showScannerTip(tv_flash_tip, 11, true);
        updateIcon(tv_flash);

        tv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlash(camera, tv_flash);
            }
        });

        //点击帮助按钮
        mIbHelp = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });

        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_vehicle);

        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick();
            }
        });
        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        showAgree(view, true, true);
        initLayout();
    }

    /**
     * Disables help and photo while an upload is pending. isRecognition mirrors !enable, so
     * agreeChange cannot flip startDetect during an upload.
     */
    private void enableButton(boolean enable) {
        isRecognition = !enable;
        mIbHelp.setEnabled(enable);
        mIbHelp.setClickable(enable);
        photoBtn.setClickable(enable);
        photoBtn.setEnabled(enable);
    }

    /**
     * 跳转Help中心
     */
    private void gotoHelp() {
        String url = "https://static.help.example/id/idsafeOcrHelpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title)));
    }

    /**
     * Builds an endless 800 ms linear 0 to 360 degree spin of the help button. It is started by
     * startAnimation after failures and timeouts and stopped in onResume.
     */
    private void initAnimation() {
        //帮助按钮旋转动画
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0, 360.0f);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(-1);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * new Handler() binds to the Looper of the calling thread, which is the one running onCreate.
     * Every UI change triggered by the worker thread therefore goes through this switch.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Hides the agreement, marks the capture as automatic, uploads the frame the
                    // listener stored in dInfo, and stops the overlay's scanning animation until
                    // the next rescan.
                    case OCR_FRONT:

                        hideAgreeLayout(11);
                        isManual = false;
                        hideAgree = true;
                        vehiclePresenter.uploadFront(dInfo.frontBitmap);
                        mOverlay.setScanning(false);

                        break;
                    case OCR_BACK:
                        // Marks the flow as on the back side before uploading, so later tips, logs
                        // and rescans use back-side settings.
                        isScanningFront = false;
                        isManual = false;

                        vehiclePresenter.uploadBack(bmBack);

                        mOverlay.setScanning(false);

                        break;
                    case ImageToBright://图片过亮
                        Log.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    case ImageToDark://图片过暗

                        // The tip may arrive after a hit has already cleared startDetect; in that
                        // case it is dropped so that it does not cover the upload state.
                        if (startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }

                        break;

                    case InvalidCard:
                        // The tip text depends on which side is expected, so that the user knows
                        // which face to present.
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_ocr_vehicle_first));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_ocr_vehicle_second));
                        }
                        break;

                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;

                    case MSG_AUTO_FOCUS:
                        // The camera can be released between the post and its delivery. The null
                        // check covers a released camera, and other autoFocus failures are caught
                        // so that the Handler keeps running.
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
     * 回调
     */
    private VehiclePresenter.PresenterCallback mPresenterView = new VehiclePresenter.PresenterCallback() {

        // true schedules a timeout task 15 s later; for example, an upload started at 0 ms with no
        // answer by 15000 ms runs getLongTask. false removes every pending Handler callback and
        // message, which also drops queued autofocus and tip messages, and swaps the detecting
        // layer back to the tips layer.
        @Override
        public void onWaiting(boolean isWaiting) {
            ULog.i(TAG, " ");
            isRecognition = true;
            enableButton(false);

            if (isWaiting) {
                //优化体验
                Runnable taskRunnable = getLongTask();
                mHandler.postDelayed(taskRunnable, 15 * 1000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }

        // Milliseconds elapsed since expendTimeStart.
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        // Acts only while the fragment is attached, visible and still on the front side, so a late
        // answer that arrives after the flow moved to the back is ignored. Success either finishes
        // the scan or switches to the back; failure shows a coded tip, spins the help button,
        // rescans and logs. Any exception is caught so that a bad response cannot crash the
        // callback.
        @Override
        public void onFrontSend(BaseResponse response) {
            ULog.i(TAG, " onFrontSend " + startDetect);
            enableButton(true);
            if (isAdded() && isVisible() && isScanningFront) {
                vibratePhone(mOcrComponent.isOpenVibrate());
                try {
                    if (response.isSuccess()) {

                        mHost.cancelRightButton(tvRight);

                        if (mOcrComponent.isSingleFront()) {
                            scannerFinish();
                        } else {
                            switchBackCard();
                        }
                    } else {
                        // Code 500003 is displayed as 410004, while any other code is shown as it
                        // came back.
                        if ("500003".equals(response.getRet_code())) {
                            showTipMessage("410004:" + getStringSafely(R.string.super_detect_failed));
                            DebugLog.e(response.getRet_msg());
                            startAnimation();

                            rescan();
                        } else {
                            showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                            DebugLog.e(response.getRet_msg());
                            startAnimation();

                            rescan();
                        }
                    }

                    if (!response.isSuccess()) {
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg",
                                "identifyFailed", "ret_code", response.getRet_code(),
                                "type", isManual ? "manual" : "ocr"), isScanningFront);
                    }

                    if (!response.isSuccess()) {
                        rescan();
                    }
                    hideLongTimeDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Unlike onFrontSend, this runs without an attachment check. On success the preview is
        // hidden and the scan finishes. On failure the tip depends on the presenter state and the
        // return code, the flash tip is reset, the scan is re-armed, and the failure is logged
        // with its code and whether the capture was manual.
        @Override
        public void onBackSend(BaseResponse response) {
            ULog.i(TAG, " onBackSend " + startDetect);
            vibratePhone(mOcrComponent.isOpenVibrate());
            enableButton(true);

            if (response.isSuccess()) {
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                //识别失败 重新扫描

                startAnimation();

                showScannerTip(tv_flash_tip, 11, false);

                rescan();

                // State 3 opens a modal dialog instead of a tip. That dialog checks the state
                // again when OK is pressed, so the branch taken there depends on the state at
                // click time.
                if (vehiclePresenter.getState() == 3) {
                    //如果上传失败 可以重新上传 二次机
                    showTipsDialog(getStringSafely(R.string.super_ocr_vehicle_second_failed));

                } else {
                    // State 5 and code 500003 are both shown as 410003; code 410006 shows the
                    // server message, and any other code shows the generic failure with its code.
                    if (vehiclePresenter.getState() == 5) {

                        showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));

                    } else if (response.getRet_code().equals("410006")) {
                        showTipMessage(response.getRet_code() + ":" + response.getRet_msg() + "");

                    } else if ("500003".equals(response.getRet_code())) {

                        showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));

                        DebugLog.e(response.getRet_msg());
                    } else {
                        showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    }
                    rescan();
                }
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg",
                        "identifyFailed", "ret_code", response.getRet_code(),
                        "type", isManual ? "manual" : "ocr"), isScanningFront);
            }

            hideLongTimeDialog();
        }

        // A null response only skips the log entry and the tip. The wait time is reset to 0 and,
        // when attached, detection is re-armed; the help spin starts even when detached.
        @Override
        public void onUploadFailed(BaseResponse response) {
            vibratePhone(mOcrComponent.isOpenVibrate());
            enableButton(true);

            if (isAdded()) {
                if (response != null) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", response.getRet_msg(), "ret_code", response.getRet_code()),
                            isScanningFront);
                }

                // Code 900002 is formatted with the network-error text; every other code is
                // formatted from the response itself.
                if (response != null && response.getRet_code().equals("900002")) {
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));
                } else {
                    if (response != null) {
                        showTipMessage(FormatMessage.getInstance().formatMessage(response));
                    }
                }
                vehiclePresenter.setWaitTime(0);

                //网络错误，重新扫描
                rescan();
            }
            startAnimation();
        }

        //配置返回
        @Override
        public void onConfigBack(BaseResponse responseEntity) {
            try {
                String s = responseEntity.toJson();
                JSONObject jsonObject = new JSONObject(s);
                String configValue = jsonObject.getString("configValue");
                if (!TextUtils.isEmpty(configValue)) {
                    Integer newConfig = Integer.valueOf(configValue);
                    // newConfig is auto-unboxed for the comparison with the int, so the values are
                    // compared, not references. A changed config closes the camera, opens it
                    // again as a new surface does if it was open, and is stored for the next
                    // launch. A non-numeric value throws and is swallowed by the catch.
                    if (newConfig != cameraConfig) {
                        cameraConfig = newConfig;
                        // The preview frame's top margin is reset to 0 before the camera is
                        // reopened for the new config. The cast requires a RelativeLayout parent,
                        // and any exception lands in the catch.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        boolean open = camera != null;
                        closeCamera();
                        if (open) {
                            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                        }

                        rescan(); //重新扫描
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each call returns a new task. onWaiting(false) cancels a pending one through
     * removeCallbacksAndMessages(null). When it fires, it resets the wait time, cancels the upload
     * wait, shows the timeout dialog and spins the help button.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    //上传超时，回滚到最后状态
                    vehiclePresenter.setWaitTime(0);
                    //超时关闭上传
                    vehiclePresenter.cancelWait();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
    }

    /**
     * Does nothing when no dialog was ever shown or it is already closed, so late answers can call
     * it freely.
     */
    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * 正面扫描成功，开始扫描反面
     */
    private void switchBackCard() {

        // 切换到反面
        isScanningFront = false;
        rescan();
        showTipLongTimeBack();
        showScannerSuccessTip(tv_flash_tip, 11);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * 扫描返回
     */
    private void scannerFinish() {
        surfaceView.setVisibility(View.INVISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        vehiclePresenter.finishScan();
    }

    /**
     * Same teardown as scannerFinish except the surface hiding, which onBackSend does before
     * calling this.
     */
    private void showFloatBack() {

        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        vehiclePresenter.finishScan();
    }

    /**
     * 识别超时提示
     */
    private void showLongTimeDialog(String message) {

        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }

        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);

        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(message);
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
        // The dialog is kept so that hideLongTimeDialog can close it when a late answer still
        // arrives.
        timeoutDialog = builder.show();
    }

    /**
     * 反面扫描久未成功时的提示
     */
    private void showTipLongTimeBack() {

        tvTipLongTime.postDelayed(new Runnable() {
            public void run() {
                if (!isScanningFront && !tvTipLongTime.isShown()) {
                    tvTipLongTime.setText(R.string.super_tip_long_time);
                    tvTipLongTime.setVisibility(View.VISIBLE);
                    tvTipLongTime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTipLongTime.setVisibility(View.GONE);
                        }
                    }, 3000);
                }

            }
        }, 10 * 1000);
    }

    /**
     * 提醒
     */
    private void showTipMessage(final String message) {

        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);

        tvTipLongTime.postDelayed(new Runnable() {
            public void run() {
                tvTipLongTime.setText(message);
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
     * Returns at once when detached. While the dialog is up, detectTimeout makes the preview
     * callback drop every frame. On OK, state 3 clears the flag and rescans, and state 5 finishes
     * the host; any other state closes the dialog with frames still blocked.
     */
    private void showTipsDialog(String msg) {
        if (!isAdded()) {
            return;
        }

        detectTimeout = true; //检测超时 停止上传数据

        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                if (vehiclePresenter.getState() == 3) {
                    //如果上传失败 可以重新上传 二次机
                    detectTimeout = false;
                    dialog.cancel();
                    vDetecting.setVisibility(View.INVISIBLE);
                    vTips.setVisibility(View.VISIBLE);
                    rescan();
                } else if (vehiclePresenter.getState() == 5) {
                    // 获取结果失败
                    mHost.finish();

                }
            }
        });
        builder.show();
    }

    /**
     * 相机初始化
     *
     * @param holder holder
     */
    void initCamera(SurfaceHolder holder) {
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(),
                    "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {//第一次相机启动失败 尝试像权限申请
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(Activity.RESULT_OK, response.toJson());
            }
        }
    }

    /**
     * Request code 99 matches the capture launch in photoBtnClick. A result other than RESULT_OK
     * re-enables the photo button, since no image came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULog.i(TAG, " onActivityResult resultCode " + resultCode + " requestCode " + requestCode);
        if (requestCode == 99) {
            if (resultCode != Activity.RESULT_OK) {
                photoBtn.setEnabled(true);
                photoBtn.setClickable(true);
            }
        }
    }

    /**
     * 照相流程
     */
    private void photoBtnClick() {

        if (startDetect && !opCamera) { //识别的时候 不能点
            if (getView() == null) {
                return;
            }
            CheckBox chBox = (CheckBox) getView().findViewById(R.id.udcredit_agree_check_box);
            if (chBox != null && chBox.getVisibility() == View.VISIBLE && chBox.isChecked()) {
                opCamera = true;
                photoBtn.setEnabled(false);
                photoBtn.setClickable(false);
                closeCamera();
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                intent.putExtra("support_album", mOcrComponent.isOpenLocalAlbum());
                intent.putExtra("camera_component", 11);
                intent.putExtra("camera_sub_title", getResources().getString(R.string.super_vehicle_photo_tip));
                intent.putExtra("camera_title", isScanningFront ? getResources().getString(R.string.super_vehicle_front) : getResources().getString(R.string.super_vehicle_back));
                startActivityForResult(intent, 99);
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 上传手动照相的正面
     */
    private void picFront(byte[] data) {
        try {
            ULog.i(TAG, " change startDetect " + startDetect);
            startDetect = false;
            isManual = true;
            hideAgree = true;
            Bitmap bmanual = BitmapFactory.decodeByteArray(data, 0, data.length);

            //日志上报 手动来取
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);

            if (isScanningFront) {
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                hideAgreeLayout(11);
                tvTipLongTime.setVisibility(View.GONE);

                vehiclePresenter.uploadFront(bmanual);
                isRecognition = true;
                mOverlay.setScanning(false);
            } else {
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = bmanual;

                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                isRecognition = true;
                vehiclePresenter.uploadBack(bmanual);
                mOverlay.setScanning(false);
            }
            ULog.i(TAG, " change startDetect end " + startDetect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新开始扫描
     */
    private void rescan() {
        mOverlay.setScanning(true);
        isFirstTips = false;
        isRecognition = false;
        startDetect = true;
        ULog.i(TAG, " rescan startDetect " + startDetect);
        tipsTime = System.currentTimeMillis();
        mSdk.setType(isScanningFront ? 0 : 1);
    }

    /**
     * Clearing the focus and preview callbacks before stopPreview and release keeps any frame or
     * focus callback from reaching a released camera. The finally block nulls the field even if
     * release throws, so the next openCamera, which returns early on a non-null camera, opens a
     * fresh one.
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
     * Runs when the capture activity returns, among other times: it clears opCamera so the photo
     * button works again, and stopAnimation restores the still help icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        opCamera = false;
        isOn = false;

        stopAnimation();
    }

    /**
     * The image view is cleared before any recycling so that it never draws a recycled bitmap.
     * Each bitmap field is nulled after recycle, so a second call skips it.
     */
    @Override
    public void onDestroyView() {
        ivFloat.setImageBitmap(null);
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
    public void onDestroy() {
        //断点显示 当页面销毁的时候，不显示
        ToastUtil.cancel();

        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), isScanningFront);
        LogEngine.submitOcr();

        // Clearing isRunning stops the worker loop. It may still be inside cardDet, which it runs
        // under this lock, so release waits for it.
        isRunning = false;
        synchronized (OCRVehicleFragment.class) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                if (isOcrInitialize) {
                    mSdk.release();
                    isOcrInitialize = false;
                }
                mSdk = null;
            }
        }
        // The worker reads mHandler into a local on each pass, so nulling it here ends the loop at
        // that check.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        vehiclePresenter.release();
        if (mOverlay != null) {
            mOverlay.release();
        }
        super.onDestroy();
    }

    /**
     * Retries the whole camera setup with the current surface once permissions are granted.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Used only inside this fragment; its methods are invoked on the main thread through the
     * Handler.
     */
    interface ScanCallBack {
        void onFirstFrame(int frameOrientation);

        void onCardDetected(DetectionInfo info);

        void onEdgeUpdate(DetectionInfo info);
    }

    /**
     * Ties the camera's lifetime to the surface: it opens on creation and closes on destruction.
     * onConfigBack also calls surfaceCreated directly to reopen the camera after a config change.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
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

    /**
     * True from the moment a capture is handed to upload until enableButton(true) or rescan. While
     * set, agreeChange leaves startDetect alone.
     */
    public boolean isRecognition = false;

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Drops frames while detection is off, while the timeout dialog is blocking, and when
            // the data is null or at most one byte long.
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
     * Counts the frame, sends the first-frame notice once, and copies the bytes into temp under
     * the lock. For example, a 1280x960 NV21 frame is 1280*960*3/2 = 1843200 bytes, the size temp
     * is then allocated at.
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
     * Marks focus as done; on success, cancelAutoFocus releases the focus lock, while a failure
     * leaves it as it is.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusCompleted = true;
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Takes the value decided by the base class as is, without the isRecognition guard that
     * agreeChange applies.
     */
    @Override
    public void onDetectChange(boolean detect) {
        super.onDetectChange(detect);
        startDetect = detect;
    }

    /**
     * The help icon is swapped first. The spin starts only if it is not already running and
     * continues until stopAnimation.
     */
    public void startAnimation() {

        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);

        if (rotateAnimator != null) {
            if (!rotateAnimator.isRunning()) {
                rotateAnimator.start();
            }
        }
    }

    /**
     * The animation is ended before it is cancelled. The still icon is restored even when no
     * animator exists.
     */
    public void stopAnimation() {

        if (rotateAnimator != null) {

            if (rotateAnimator.isStarted()) {
                rotateAnimator.end();
                rotateAnimator.cancel();
            }
        }
        //切换后台 需要重置背景
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    /**
     * Keeps both agreement boxes in step. Checking records the time, clears opCamera and starts
     * the overlays. Unchecking shows the top agreement, stops the overlays, gives the overlay a
     * blank DetectionInfo so old edges disappear, and clears the host's processing flag.
     */
    @Override
    public void agreeChange(boolean checked) {

        checkBox.setChecked(checked);
        checkBoxTop.setChecked(checked);

        //识别的时候  不能手动切换
        if (!isRecognition) {
            // Detection follows the checkbox only when no captured image is waiting for an upload
            // answer.
            startDetect = checked;
        }

        if (checked) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            layout_agree_top_tip.setVisibility(View.INVISIBLE);

            showAgreeAnimator(layout_agree_top, layout_agree_bottom, layout_flash);

            mOverlay.setScanning(true);
            mOverlayMask.startDetecting(true);

        } else {
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            layout_agree_top.setVisibility(View.VISIBLE);
            layout_agree_bottom.setVisibility(View.INVISIBLE);
            layout_flash.setVisibility(View.INVISIBLE);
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
     * Reads the display rotation used for camera orientation and overlay layout, creates the
     * engine and a blank DetectionInfo, and sets isRunning before starting the thread, because the
     * loop runs only while the flag is true. The engine itself is loaded later, on the worker, in
     * onInitCamera.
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

        mSdk = new OCRVehicle();
        dInfo = new DetectionInfo();
        isRunning = true;
        new Thread(this).start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Views are stacked as surface, then mask, then overlay on top. The surface callback is
     * registered after the views are added, and surfaceCreated then opens the camera. The
     * manual-entry button appears only when manual OCR is enabled, and the photo button stays
     * INVISIBLE rather than GONE so that it keeps its layout space.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());
        mOverlayMask = new OverlayMaskView(mHost, null);
        mOverlayMask.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlayMask.isBlackBackground();
        mOverlayMask.startDetecting(false);
        previewFrame.addView(mOverlayMask);

        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.setLaserLine(true);
        mOverlay.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        surfaceView.getHolder().addCallback(mSurfaceCallback);

        if (mOcrComponent.isManualOCR()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(vehiclePresenter.getCardInfo());
                }
            });

        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }

        tv_flash.setVisibility(mOcrComponent.isOpenFlashlight() ? View.VISIBLE : View.GONE);

        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);

        agreeChange(true);
    }

    /**
     * Loads the engine, registers the hit listener and sets the side type, then sets
     * isOcrInitialize so onDestroy knows a release is needed.
     */
    void onInitCamera() {
        long t0 = System.currentTimeMillis();
        // This runs on the worker thread before the loop starts. onDestroy releases mSdk under
        // the same lock, so it waits for the load; once it has cleared mSdk nothing is loaded.
        synchronized (OCRVehicleFragment.class) {
            if (mSdk == null) {
                return;
            }
            mSdk.init(getActivity());

            mSdk.setOcrDetListener(ocrDetListener);

            mSdk.setType(!isScanningFront ? 1 : 0);// 设置识别模式，0：正面扫描，1：反面扫描
            isOcrInitialize = true;
        }

        long t1 = System.currentTimeMillis();
        ULog.i(TAG, "initModel time " + (t1 - t0) + "ms");
    }

    /**
     * True only after the engine load completes. onDestroy and initSdk call release only while it
     * is set.
     */
    public boolean isOcrInitialize = false;

    /**
     * Loads the engine, then polls: a pass runs only when a newer frame exists and detection is
     * on; otherwise the thread sleeps 10 ms. For example, at 30 frames per second, about three
     * idle sleeps fit between frames.
     */
    @Override
    public void run() {
        ULog.i(TAG, "run step 1");

        onInitCamera();

        ULog.i(TAG, "run step 2");

        while (isRunning) {
            ULog.i(TAG, "frame index " + frameIndex + " startDetect " + startDetect);
            // This first check reads without the lock to avoid taking it on idle passes; temp is
            // checked again inside the lock before the copy.
            if (threadIndex < frameIndex && temp != null && startDetect) {
                ULog.i(TAG, "thread index " + threadIndex);
                synchronized (threadLock) {
                    if (temp != null && temp.length > 0) {
                        if (dataBuffer == null) {
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    threadIndex = frameIndex;
                }

                // onDestroy nulls mSdk under this lock, and the check here ends the worker thread
                // when that happens; no cardDet runs on a released SDK.
                boolean hasEdge;
                synchronized (OCRVehicleFragment.class) {
                    if (mSdk == null) {
                        return;
                    }

                    // Frames from a camera mounted at 270 degrees are turned 180 degrees before
                    // detection; all other mounts are passed as is.
                    if (cameraOrientation == 270) {
                        byte[] bs = rotateYUV420Degree180(dataBuffer,
                                BaseFragment.mPreviewWidth, BaseFragment.mPreviewHeight);
                        hasEdge = mSdk.cardDet(bs,
                                BaseFragment.mPreviewWidth, BaseFragment.mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    } else {
                        hasEdge = mSdk.cardDet(dataBuffer,
                                BaseFragment.mPreviewWidth, BaseFragment.mPreviewHeight, dInfo, MIN_FOCUS_SCORE);

                    }
                }

                ULog.i(TAG, "cardDet edge " + hasEdge);

                // onDestroy nulls mHandler, and the loop stops here rather than posting to it. It
                // is read once, so it cannot turn null between this check and a post.
                Handler handler = mHandler;
                if (handler == null) {
                    return;
                }

                // scanCallBack is set when the fragment is built, so an EdgeUpdate is posted after
                // every analysed frame.
                if (scanCallBack != null) {//检测框

                    handler.sendEmptyMessage(EdgeUpdate);
                }
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {

                    // Counts how many of the four sides were found, from 0 to 4; for example, top
                    // and left give 2. Only the first such frame per onCreate is logged, because
                    // hasEdgeCount stays above 0 afterwards.
                    int edgeCount = 0;
                    if (dInfo.topEdge) {
                        edgeCount += 1;
                    }
                    if (dInfo.bottomEdge) {
                        edgeCount += 1;
                    }
                    if (dInfo.rightEdge) {
                        edgeCount += 1;
                    }
                    if (dInfo.leftEdge) {
                        edgeCount += 1;
                    }

                    if (hasEdgeCount == 0) {
                        hasEdgeCount += 1;

                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", edgeCount + ""), true, isScanningFront);
                    }
                }

                // The first fully detected card per onCreate is logged and flushed right away. The
                // checks after it send at most one tip per interval: lightType 1 sends none,
                // lightType -1 or a focus request sends the dark tip, and otherwise a frame
                // without an edge sends the invalid-card tip.
                if (dInfo.detected()) {

                    if (hasAllEdgeCount == 0) {
                        hasAllEdgeCount += 1;

                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                        LogEngine.submitOcr();
                    }

                    long tipTime = TIP_SLIP_TIME;
                    if (isFirstTips) {
                        tipTime = 3000;
                    }

                    if (dInfo.lightType == 1) {
                        ULog.i("light is normal");
                    } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {
                        // With tipsTime 0 the tip is sent at once. Otherwise it waits until
                        // tipTime has passed; for example, with a tip at 10000 ms, the next can go
                        // at 14500 ms.
                        if (tipsTime != 0 && System.currentTimeMillis() - tipsTime < tipTime) {
                            if (tipsTime == 0) {
                                tipsTime = System.currentTimeMillis();
                            }
                        } else {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();

                            handler.sendEmptyMessage(ImageToDark);
                        }
                    } else if (!hasEdge) {

                        if (tipsTime != 0
                                && System.currentTimeMillis() - tipsTime < tipTime) {
                            if (tipsTime == 0) {
                                tipsTime = System.currentTimeMillis();
                            }
                        } else {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();

                            handler.sendEmptyMessage(InvalidCard);
                        }
                    }
                }

                // Asks for focus on the small rectangle set up in setCameraParameter whenever the
                // engine reports a blurry frame.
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
     * Permissions are requested first, and the method returns without opening when
     * requestPermission returns true. An already open camera is left as it is. A missing camera,
     * or one that fails isHasPermission, throws so that initCamera can run its failure handling.
     */
    private void openCamera(SurfaceHolder holder) throws Exception {
        // 首次与之后的相机权限申请
        if (permissionTimes == 0) {
            permissionTimes = permissionTimes + 1;
            String[] permissionArray = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if (PermissionTool.requestPermission(this, permissionArray, PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else {
            String[] permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            if (PermissionTool.requestPermission(this, permissionArray, PERMISSION_REQUEST_CODE)) {
                return;
            }
        }

        if (camera != null) {
            return;
        }
        holder.setKeepScreenOn(true);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        camera = Utils.openCamera(false, cameraInfo);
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
            default:
                break;
        }
        // Turns the display rotation into degrees and offsets the sensor mount by it, keeping the
        // result within 0 to 359. For example, mount 90 with rotation 0 gives 90, and mount 270
        // with rotation 90 gives (270 - 90 + 360) % 360 = 180.
        int result = (cameraInfo.orientation - degrees + 360) % 360;

        camera.setDisplayOrientation(result);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = getPreviewSize(parameters);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setZoom(0);
        camera.setParameters(parameters);

        // The chosen size is published to BaseFragment statics; the worker reads them for every
        // cardDet call and setCameraParameter uses them for the ROI.
        BaseFragment.mPreviewWidth = previewSize.width;
        BaseFragment.mPreviewHeight = previewSize.height;

        cameraSize = new Size(BaseFragment.mPreviewWidth, BaseFragment.mPreviewHeight);

        cameraOrientation = cameraInfo.orientation;

        camera.setPreviewCallback(mPreviewCallback);

        Camera.Parameters cParameters = camera.getParameters();
        int previewFormat = cParameters.getPreviewFormat();
        int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
        // bitsPerPixel / 8 is integer division, so NV21's 12 bits give 1. A 1280x960 preview
        // therefore gets 1280*960*1*3 = 3686400 bytes.
        byte[] callbackBuffer = new byte[previewSize.width * previewSize.height * (bitsPerPixel / 8) * 3];

        camera.setParameters(cParameters);

        camera.addCallbackBuffer(callbackBuffer);

        camera.startPreview();
    }

    /**
     * Sorts the supported sizes by width, widest first, and returns the first exact 4:3 size, or
     * null if there is none. For example, 1920x1080 fails (1920*3 = 5760 vs 1080*4 = 4320) while
     * 1440x1080 passes (4320 = 4320).
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return size2.width - size1.width;
            }
        });
        for (Camera.Size size : previewSizes) {
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        return null;
    }

    /**
     * 摄像头图片选择旋转180度
     */
    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    /**
     * Does nothing before the first successful open. The surface height keeps the preview's aspect
     * ratio in portrait: a 720 px wide view with a 1280x960 preview gets 720*1280/960 = 960. The
     * ROI spans rows from height/10 to 3/4 of the height, 96 to 720 for a 960 preview height.
     * getFrame fills guideRect, which then places the overlays and the tip, detecting and bottom
     * layers.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.height = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(layoutParams);

        Rect guideRect = new Rect();

        int roi_y0_ = mPreviewHeight / 10;
        int roi_y1_ = mPreviewHeight * 3 / 4;
        mSdk.setRoi(0, roi_y0_, mPreviewHeight, roi_y1_);

        mSdk.getFrame(layoutParams.height, surfaceView.getWidth(), BaseFragment.mPreviewWidth,
                BaseFragment.mPreviewHeight, mFrameOrientation, guideRect);

        mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(),
                surfaceView.getBottom()));
        mOverlay.setGuideAndRotation(guideRect, rotation);
        mOverlayMask.setGuideAndRotation(guideRect);

        int[] location = new int[2];
        toolBar.getLocationOnScreen(location);

        // Height from the toolbar's bottom edge down to the guide's bottom plus an extra
        // roi_y1_/12, which is 60 px when roi_y1_ is 720.
        int detectingHeight = (guideRect.bottom - location[1] - toolBar.getHeight()) + roi_y1_ / 12;
        RelativeLayout.LayoutParams vDetectingLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        vDetectingLayoutParams.height = detectingHeight;
        vDetecting.setLayoutParams(vDetectingLayoutParams);

        RelativeLayout.LayoutParams vTipsLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        vTipsLayoutParams.height = (guideRect.bottom - location[1] - toolBar.getHeight()) + roi_y1_ / 12;

        vTipsLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        vTips.setLayoutParams(vTipsLayoutParams);

        RelativeLayout.LayoutParams vBottomLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        vBottomLayoutParams.topMargin = guideRect.bottom + roi_y1_ / 12;
        vBottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vBottom.setLayoutParams(vBottomLayoutParams);

        // Preview is started again after the layout change, and agreeChange(true) re-arms scanning
        // with the new guide in place.
        camera.startPreview();

        ULog.i(TAG, " camera start preview");

        agreeChange(true);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        meteringRect.top = guideRect.top;
        meteringRect.bottom = guideRect.bottom;
        meteringRect.left = guideRect.left;
        meteringRect.right = guideRect.right;
        // The focus rectangle is 60 px square, centred horizontally on the screen and vertically
        // on the guide. For example, a 720 px wide screen with a guide at top 200 and height 400
        // gives left 330, right 390, top 370 and bottom 430.
        focusRect.left = width / 2 - 30;
        focusRect.right = width / 2 + 30;
        focusRect.top = guideRect.top + guideRect.height() / 2 - 30;
        focusRect.bottom = guideRect.top + guideRect.height() / 2 + 30;

        focusAreas.clear();
        focusAreas.addAll(Utils.getFocusAreas(camera, focusRect, layoutParams.width, layoutParams.height));

        meteringAreas.clear();
        meteringAreas.addAll(Utils.getMeteringAreas(camera, meteringRect, layoutParams.width, layoutParams.height));

        camera.getParameters().setFocusAreas(focusAreas);
        camera.getParameters().setMeteringAreas(meteringAreas);
    }
}
