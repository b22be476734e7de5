/*
 * Runs an ID-card capture screen in which camera preview frames drive the OCR SDK and each
 * recognised side is uploaded through OcrPresenter, the front first and then, unless only the
 * front is wanted, the back. The preview callback copies each frame into latestFrame under
 * threadLock and bumps frameIndex; the edge-detection loop in run() copies that frame out, calls
 * cardEdgeDetect under the OCRFragment.class lock and posts tips, while DetectThread polls
 * cardDetect for exposure state. The SDK listener stores the card bitmaps and posts OCR_FRONT or
 * OCR_BACK to a main-thread Handler, which starts the upload; the presenter callbacks then switch
 * to the back, finish, or rescan. The photo button offers a second path through
 * CameraPortraitActivity, whose result lands in picFront. onCreate must run first, since it starts
 * the worker thread and builds the Handler; the camera opens when the surface exists, and
 * onDestroy ends both loops by clearing isRunning, mSdk and mHandler.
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
import android.os.Build;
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
import com.lorritor.OcrPresenter;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRComponent;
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
import com.garlevel.face.CardInfo;
import com.garlevel.face.DetectionInfo;
import com.garlevel.face.FaceUtil;
import com.garlevel.face.OCR;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Runnable so that run() can serve as the edge-detection loop; initSdk starts it on a
 * thread named "OCR Edge Detect".
 */
public class OCRFragment extends BaseFragment implements Runnable {
    private static final String TAG = OCRFragment.class.getSimpleName();

    private OCRComponent mOcrComponent;
    private OcrPresenter mPresenter;
    /**
     * Clarity level from the component, or 10 when there is none; onCreate turns 11 and 12 into a
     * higher or lower minimum focus score, and the value is also passed to cardEdgeDetect.
     */
    private int level;
    /**
     * Server camera-size setting; -1 means nothing is known yet, and it doubles as the default
     * when the cached preference is read.
     */
    private int cameraConfig = -1;
    /**
     * Counts preview frames on the camera callback thread; a loop treats a frame as new while
     * threadIndex is below this value.
     */
    private int frameIndex = 0;
    /**
     * Set to frameIndex under threadLock once the edge loop has copied a frame, which returns both
     * worker loops to their idle sleep until the next frame arrives.
     */
    private int threadIndex = 0;
    /**
     * Static, so a later instance sees and replaces the SDK of an earlier one; the worker threads
     * and onDestroy touch it only while holding the OCRFragment.class lock.
     */
    private static OCR mSdk;
    /**
     * Filled in by cardEdgeDetect, and read back for card type, scores, edge flags and light state
     * by the listener, the Handler and the edge loop.
     */
    private DetectionInfo dInfo;
    /**
     * What codes for the Handler: the two side results share one switch with the focus, exposure
     * and tip codes declared further down, so the values must stay distinct.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;
    private Bitmap bmFront, bmBack;
    private Handler mHandler;
    private static final int MSG_AUTO_FOCUS = 1;
    private static final int MSG_EXPOSURE_TIP = 99;
    private FrameLayout previewFrame;
    private TextView tvFrontAndBackTips;
    private View vTips;
    private View vDetecting;
    private TextView tvTipLongTime;
    private TextView tvRight;
    private ImageButton mIbHelp;
    /**
     * Time of the last over-exposure tip; DetectThread posts another only after
     * EXPOSURE_TIP_SLEEP_TIME has passed.
     */
    private long exposureTipTime;
    private ObjectAnimator rotateAnimator;
    /**
     * The first call to openCamera also asks for READ_PHONE_STATE; later calls ask only for
     * storage and camera.
     */
    private int permissionTimes = 0;

    /**
     * Minimum focus scores: 45 for level 11, 25 for level 12 and 29.5 otherwise, with 35 used as a
     * relaxed level-11 value after a long wait.
     */
    private static final float CLARITY_HEIGHT_LEVEL_VALUE = 45.0f;//特殊机型清晰度值
    private static final float CLARITY_HEIGHT_LEVEL_VALUE_NORMAL = 35.0f;
    private static final float CLARITY_NORMAL_LEVEL_VALUE = 29.5f;//普通机型清晰度值
    private static final float CLARITY_LOW_LEVEL_VALUE = 25.0f;//普通机型清晰度下限值
    /**
     * Threshold given to the SDK, minus AuthBuilder.FOCUS_SCORE_OFFSET; onCreate, resetFocusScore
     * and the edge loop all change it.
     */
    private float minFocusScore = CLARITY_NORMAL_LEVEL_VALUE;
    /**
     * Score from the model-config response, 0 when none has arrived; switchBackCard and the error
     * path of onModelConfig reuse it.
     */
    private float server_focus_score = 0.0f;
    private static final String CONFIG_FOCUS_SCORE = "focus_score";


    /**
     * Sensor orientation recorded by openCamera; a value of 270 makes the edge loop turn each
     * frame by 180 degrees before detection.
     */
    private int cameraOrientation;
    /**
     * Stays null until openCamera has chosen a preview size, and setCameraParameter does nothing
     * while it is null.
     */
    private Size cameraSize;

    /**
     * Full card images handed to the presenter alongside the display bitmaps; the listener may
     * point them at the same Bitmap objects as bmFront and bmBack.
     */
    private Bitmap originalFront, originalBack;
    private long expendTimeStart = 0;

    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Read by the camera callback and both worker threads, hence volatile; it turns false once a
     * side is detected and true again on rescan or agreement.
     */
    private volatile boolean startDetect = true;
    /**
     * Set while the scan-failed dialog is open, so the preview callback drops every frame until
     * the user confirms.
     */
    private volatile boolean detectTimeout = false;

    /**
     * Selects the SDK type (0 front, 1 back), the upload method and the overlay mask; it turns
     * false only after the front is accepted or a back photo is taken.
     */
    private boolean isScanningFront = true;
    /**
     * The first camera failure shows the permission dialog; any later failure ends the flow with
     * an authority error.
     */
    private boolean firstCameraFail = true;

    private boolean mFirstPreviewFrame = true;

    /**
     * The edge loop runs while this is true; onDestroy clears it.
     */
    private boolean isRunning = false;

    /**
     * The "too dark" tip waits 3000 ms the first time and TIP_SLIP_TIME after that, counted from
     * tipsTime.
     */
    private long tipsTime;
    private boolean isFirstTips = true;
    private static final long TIP_SLIP_TIME = 4500;
    private static final long EXPOSURE_TIP_SLEEP_TIME = 3000;
    /**
     * Once DetectThread's offset reaches this many milliseconds, a level-11 front scan lowers its
     * focus threshold to 35.
     */
    private static final long MAX_SCANNER_WAIT_TIME = 10000;
    private long scannerStartTime;

    /**
     * Preference keys for the cached camera setting and for the time it was saved; onCreate asks
     * the server again when that time is more than seven days old.
     */
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";
    private static final String INVALID_TIME = "invalid_time";//失效时间

    /**
     * Guards latestFrame between the camera callback and the edge loop.
     */
    private final Object threadLock = new Object();
    /**
     * Newest preview frame, allocated once at the size of the first frame and overwritten in place
     * after that.
     */
    private byte[] latestFrame;
    /**
     * Private copy of latestFrame that only the edge loop reads and writes.
     */
    private byte[] dataBuffer;

    /**
     * Set at the end of onInitCamera; both worker loops stay idle until it is true.
     */
    public boolean isOcrInitialize = false;

    private OverlayView mOverlay;
    private OverlayMaskView mOverlayMask;
    private TextView tv_flash_tip;
    private TextView tv_flash;
    private TextView tvText;
    private RelativeLayout toolBar;
    private View mBottom;

    private int rotation;
    private RelativeLayout layout_agree_top;
    private RelativeLayout layout_agree_bottom;
    private CheckBox checkBox;
    private CheckBox checkBoxTop;
    private LinearLayout layout_agree_top_tip;
    private RelativeLayout layout_flash;

    private TextView photoBtn;
    /**
     * True while an upload is in flight (enableButton(false)); agreeChange then leaves startDetect
     * untouched.
     */
    private boolean isRecognition = false; //识别中
    private float frameFocusScore = 0.0f;
    private float frameBrightScore = 0.0f;
    //手工输入开关是否打开
    private boolean isManual = false;
    /**
     * Set when the portrait activity is launched so a second tap does nothing; onResume and
     * agreement clear it, and while it is set the level-11 threshold stays as it is.
     */
    private boolean opCamera = false;

    /**
     * Becomes true when the user agrees, or at once when the host shows no agreement;
     * setCameraParameter replays it through agreeChange.
     */
    private boolean agreeChecked = false;

    /**
     * Set after the first OCR_FRONT or OCR_BACK message, so repeated messages do not upload again
     * until rescan clears it.
     */
    private boolean isWaiting = false;

    /**
     * 创建一个Fragment实例
     */
    public static OCRFragment newInstance(OCRComponent component) {
        // The component travels in the arguments under "component", which is where onCreate reads
        // it back.
        OCRFragment instance = new OCRFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Receives the photo taken in CameraPortraitActivity. A bitmap is converted to bytes for
     * picFront; null means no photo, so only the button is re-enabled. In both cases autofocus is
     * queued after one second, manual logs are submitted and the static registration is dropped.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bitmap) {
            if (bitmap != null) {
                byte[] data = Utils.bitmap2Bytes(bitmap);
                picFront(data);
            } else {
                photoBtn.setClickable(true);
                photoBtn.setEnabled(true);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.submitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge counters and the agreement flag belong to the base fragment and are reset for each
        // new screen.
        hasEdgeCount = 0;
        hasAllEdgeCount = 0;
        this.hideAgree = false;
        ULog.i(TAG, " hideAgree 111  " + hideAgree);
        mOcrComponent = getArguments().getParcelable("component");
        // Example: a component with clarity level 12 starts with minFocusScore 25; level 11 starts
        // at 45; no component means level 10 and the default 29.5.
        level = mOcrComponent == null ? 10 : mOcrComponent.getClarityLevel();
        if (level == 12) {
            minFocusScore = CLARITY_LOW_LEVEL_VALUE;
        }
        if (level == 11) {
            minFocusScore = CLARITY_HEIGHT_LEVEL_VALUE;
        }
        mPresenter = new OcrPresenter(mPresenterView, this.mHost, mOcrComponent);
        // The current cameraConfig (-1) is the default, so a missing preference reads as "-1" and
        // not as empty; on first use the saved time is 0, the age check passes and the config is
        // requested anyway.
        String configStr = Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
        long time = Utils.getSharedPref(mHost, INVALID_TIME, 0L);
        // 1000 * 60 * 60 * 24 * 7 = 604800000 ms, which still fits in an int.
        if (TextUtils.isEmpty(configStr) || (System.currentTimeMillis() - time) > (1000 * 60 * 60 * 24 * 7)) {//七天重新获取
            mPresenter.requestCameraConfig();
        } else {
            cameraConfig = Integer.valueOf(configStr);
        }
        //获取配置项修改清晰度值
        mPresenter.requestModelConfig();

        // initSdk starts the worker thread before initHandler assigns mHandler; the thread reads
        // the Handler only after the model has loaded and a preview frame exists.
        initSdk();
        initHandler();

    }

    private void initSdk() {
        // An SDK left by an earlier instance is released only if this fragment marks it
        // initialised; a fresh instance is built either way.
        if (mSdk != null) {
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }

        // Display rotation is read once here and used for camera orientation and the overlay
        // guide.
        rotation = mHost.getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCR();
        dInfo = new DetectionInfo();
        isRunning = true;
        // This fragment is the Runnable, so run() becomes the edge loop; onInitCamera loads the
        // model on this thread before the loop starts.
        Thread thread = new Thread(this);
        thread.setName("OCR Edge Detect");
        thread.start();

        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, this.isScanningFront);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.udcredit_fragment_idcard, container, false);
        ScreenAdapter.setup(mHost.getApplication());
        ScreenAdapter.match(mHost.getApplicationContext(), 720, 1, 0);

        findView(contentView);
        return contentView;
    }

    private void findView(View contentView) {

        previewFrame = contentView.findViewById(R.id.udcredit_preview_id);
        tvFrontAndBackTips = contentView.findViewById(R.id.udcredit_tv_front_back_tips_id);
        vTips = contentView.findViewById(R.id.udcredit_layout_tips_id);
        vDetecting = contentView.findViewById(R.id.udcredit_layout_detecting_id);
        mBottom = contentView.findViewById(R.id.udcredit_layout_bottom_id);
        tvTipLongTime = contentView.findViewById(R.id.udcredit_tv_tip_long_time_id);
        tvRight = contentView.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = contentView.findViewById(R.id.udcredit_agree_check_box);
        tvText = contentView.findViewById(R.id.udcredit_tv_text_id);
        layout_agree_top = contentView.findViewById(R.id.udcredit_agree_layout_top_idCard);
        layout_agree_bottom = contentView.findViewById(R.id.udcredit_agree_layout);
        layout_agree_top_tip = contentView.findViewById(R.id.udcredit_agree_layout_top_tip);
        checkBoxTop = contentView.findViewById(R.id.udcredit_agree_check_box_top);
        layout_flash = contentView.findViewById(R.id.udcredit_flash_layout_idCard);
        tv_flash_tip = contentView.findViewById(R.id.udcredit_tv_ocr_flash_tip);
        tv_flash = contentView.findViewById(R.id.udcredit_tv_ocr_flash);
        showScannerTip(tv_flash_tip, 0, true);
        updateIcon(tv_flash);
        tv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFlash(camera, tv_flash);
            }
        });

        // Hardware layer for the rotation animation on the help button; onDestroyView removes it.
        mIbHelp = (ImageButton) contentView.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //帮助
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoHelp();
            }
        });
        photoBtn = (TextView) contentView.findViewById(R.id.udcredit_photo_btn_id);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoBtnClick(view);
            }
        });
        initLayout(contentView);
    }


    private void initLayout(View contentView) {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());

        // Children are added surface first, then mask, then overlay, so a FrameLayout draws the
        // overlay on top of the mask and the preview.
        mOverlayMask = new OverlayMaskView(this.mHost, null);
        mOverlayMask.isBlackBackground();
        mOverlayMask.startDetecting(false);
        mOverlayMask.setVersion(OverlayMaskView.VERSION_2);
        mOverlayMask.setCardType(OverlayMaskView.CARD_FRONT);
        mOverlayMask.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlayMask);

        mOverlay = new OverlayView(this.mHost, null);
        mOverlay.setVersion(OverlayView.VERSION_2);
        mOverlay.setLaserLine(true);
        mOverlay.setScanning(false);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        // The camera opens only once this callback sees surfaceCreated.
        surfaceView.getHolder().addCallback(mSurfaceCallback);

        // Manual entry is offered only when the component allows it; otherwise the right button is
        // cleared.
        if (mOcrComponent.isHandable()) {
            //打开手工输入
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(mPresenter.getManualData());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }
        tv_flash.setVisibility(mOcrComponent.isOpenFlashlight() ? View.VISIBLE : View.GONE);


        // INVISIBLE, not GONE, keeps the button's space in the layout when manual capture is off.
        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);
        showAgree(contentView, true, true);

        // Without an agreement step the fragment counts as agreed, and setCameraParameter's
        // agreeChange(agreeChecked) then starts detection.
        if (!mHost.isShowAgree()) {
            agreeChecked = true;
            hideAgree = true;
            layout_agree_bottom.setVisibility(View.INVISIBLE);
        }
    }

    private void photoBtnClick(View view) {

        // Works only while detection is on and no portrait activity is already open.
        if (startDetect && !opCamera) {
            // The agreement box must be visible and ticked; otherwise the user sees a toast
            // instead.
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) {
                opCamera = true;
                photoBtn.setEnabled(false);
                photoBtn.setClickable(false);
                closeCamera();
                // The static callback is cleared again by
                // CameraPortraitActivity.cameraPortraitCallbackRelease inside the callback.
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                intent.putExtra("support_album", mOcrComponent.isOpenLocalAlbum());
                intent.putExtra("camera_sub_title", isScanningFront ? getResources().getString(R.string.super_take_photo_front_tip) : getResources().getString(R.string.super_take_photo_back_tip));
                intent.putExtra("camera_component", 0);
                intent.putExtra("camera_title", isScanningFront ? getResources().getString(R.string.super_photo_front) : getResources().getString(R.string.super_photo_back));
                // Request code 99 is the only one onActivityResult handles.
                startActivityForResult(intent, 99);
                // Records how long the scan ran before switching to a photo; 0 when scanning had
                // not started.
                scannerTime = scannerStartTime == 0 ? 0 : System.currentTimeMillis() - scannerStartTime;
                scannerStartTime = 0;
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    private void picFront(byte[] data) {
        try {
            // Stops the live pipeline so no auto-detected result competes with the photo upload.
            startDetect = false;
            isManual = true;
            hideAgree = true;
            // The photo is decoded here; for the front bmFront is decoded again as a separate
            // Bitmap from the same bytes.
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);

            if (isScanningFront) {
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                originalFront = originalBitmap;
                FaceUtil.init(getActivity());
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                // the portrait is searched in the right half of the card
                Rect faceRect = new Rect(width / 2, 0, width, height);
                // A face found in the right half is confirmed by searching the cropped face once
                // more; if that second search fails, the crop is discarded.
                Bitmap face = FaceUtil.findFaceInBitmap(originalBitmap, faceRect);
                if (face != null) {
                    Bitmap faceCheck = FaceUtil.findFaceInBitmap(face, new Rect(0, 0, face.getWidth(), face.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                    if (faceCheck == null) {
                        face = null;
                    }
                }
                // Retry with the image turned 180 degrees, for a card photographed upside down,
                // with the same confirmation step.
                if (face == null) {
                    face = FaceUtil.findFaceInBitmap(originalBitmap, 180, faceRect);
                    if (face != null) {
                        Bitmap faceCheck = FaceUtil.findFaceInBitmap(face, new Rect(0, 0, face.getWidth(), face.getHeight()));
                        LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                        if (faceCheck == null) {
                            face = null;
                        }
                    }
                }
                // With no confirmed face, the whole photo is sent as the portrait so the upload
                // still goes ahead.
                if (face == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead"), 0);
                    face = originalBitmap;
                }
                hideAgreeLayout(0);
                tvTipLongTime.setVisibility(View.GONE);
                ULog.i(TAG, " front detect 2222 ");
                // The photo is passed as both the display image and the original.
                mPresenter.uploadFront(originalBitmap, originalBitmap, face);

                isRecognition = true;
                mOverlay.setScanning(false);
            } else {
                // A previous back image is recycled before it is replaced; the same Bitmap then
                // serves as bmBack and originalBack.
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = originalBitmap;
                originalBack = originalBitmap;
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                isRecognition = true;
                ULog.i(TAG, " back detect 2222 ");
                mPresenter.uploadBack(originalBitmap, originalBitmap);
                mOverlay.setScanning(false);
            }
        } catch (Exception e) {
            // Any failure while decoding or uploading is only printed, so the UI state set at the
            // start of the method stays as it is.
            e.printStackTrace();
        }
    }


    private void openCamera(SurfaceHolder surfaceHolder) throws Exception {
        // PermissionTool.requestPermission returning true means a request is pending; openCamera
        // returns and onPermissionSucceed calls initCamera again once access is granted.
        if (permissionTimes == 0) {
            permissionTimes += 1;
            if (PermissionTool.requestPermission(this,
                    new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else {
            // 权限请求
            if (PermissionTool.requestPermission(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.CAMERA"}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        }
        // Opening twice is a no-op; closeCamera sets camera back to null so it can be reopened.
        if (this.camera != null) {
            return;
        }
        surfaceHolder.setKeepScreenOn(true);

        boolean isWebCameraFirst;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        isWebCameraFirst = false;
        // A null result or a missing permission throws, and initCamera catches this as a camera
        // failure.
        this.camera = Utils.openCamera(isWebCameraFirst, cameraInfo);
        if (this.camera == null || !isHasPermission(camera)) {
            throw new Exception("no camera");
        }
        this.camera.setPreviewDisplay(surfaceHolder);

        int displayDegree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                displayDegree = 0;
                break;
            case Surface.ROTATION_90:
                displayDegree = 90;
                break;
            case Surface.ROTATION_180:
                displayDegree = 180;
                break;
            case Surface.ROTATION_270:
                displayDegree = 270;
                break;
        }
        // Example: a sensor at 90 degrees with ROTATION_0 gives (90 - 0 + 360) % 360 = 90; a
        // sensor at 270 with ROTATION_90 gives (270 - 90 + 360) % 360 = 180.
        int result = cameraInfo.orientation - displayDegree + 360;
        result = result % 360;
        this.camera.setDisplayOrientation(result);

        Camera.Parameters params = this.camera.getParameters();
        // When no 4:3 size exists this is null and the next line throws, which initCamera handles
        // as a camera failure.
        Camera.Size preferredPreviewSize = getPreviewSize(params);
        params.setPreviewSize(preferredPreviewSize.width, preferredPreviewSize.height);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setZoom(0);
        this.camera.setParameters(params);

        // The preview dimensions are shared with the edge loop, the 180-degree rotation and
        // setCameraParameter, so they must match the frames the callback delivers.
        mPreviewWidth = preferredPreviewSize.width;
        mPreviewHeight = preferredPreviewSize.height;
        cameraSize = new Size(mPreviewWidth, mPreviewHeight);
        cameraOrientation = cameraInfo.orientation;
        // Every frame passes through mPreviewCallback, which copies it for the worker threads.
        this.camera.setPreviewCallback(mPreviewCallback);


        Camera.Parameters parameters = this.camera.getParameters();
        int bufferSize = mPreviewWidth * mPreviewHeight * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8);
        byte[] callbackBuffer = new byte[3 * bufferSize];
        this.camera.setParameters(parameters);
        this.camera.addCallbackBuffer(callbackBuffer);
        this.camera.startPreview();
    }

    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        // Sorts the camera's list in place, widest first, so the first 4:3 match is the largest
        // one.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        //降序排序
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return (o2.width - o1.width);
            }
        });
        for (Camera.Size size : sizes) {
            // Exact 4:3 test in integers: 1440x1080 passes because 1440 * 3 = 4320 = 1080 * 4.
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        return null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULog.i(TAG, " onActivityResult resultCode " + resultCode + " requestCode " + requestCode);
        // Only the portrait request matters; a photo taken there arrives through callback, not
        // through the Intent.
        if (requestCode != 99) {
            return;
        }
        // Cancelled or failed capture: the button disabled in photoBtnClick is enabled again.
        if (resultCode != Activity.RESULT_OK) {
            photoBtn.setEnabled(true);
            photoBtn.setClickable(true);
        }
    }

    @Override
    public void onDestroyView() {
        ULog.i(TAG, "onDestroyView ");
        mIbHelp.setLayerType(View.LAYER_TYPE_NONE, null);
        // Several of these fields may hold the same Bitmap, since the listener assigns one
        // frontBitmap to dInfo.frontBitmap, bmFront and originalFront.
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
        if (originalFront != null) {
            originalFront.recycle();
            originalFront = null;
        }
        if (originalBack != null) {
            originalBack.recycle();
            originalBack = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ToastUtil.cancel();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), this.isScanningFront);
        LogEngine.submitOcr();
        // The edge loop checks this at the top of each pass and stops.
        isRunning = false;
        // The workers load and use mSdk under this lock, so it is not released under them.
        synchronized (OCRFragment.class) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                if (isOcrInitialize) {
                    mSdk.release();
                    ULog.i(TAG, "mSdk release");
                    isOcrInitialize = false;
                }
                mSdk = null;
            }
        }
        // Drops pending focus, tip and long-wait tasks; the null value is what the edge loop
        // checks before posting.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // After this, late presenter callbacks must not rely on the presenter's request state.
        mPresenter.release();
        if (mOverlay != null) {
            mOverlay.release();
        }
        mAutoFocusCallback = null;

        mPreviewCallback = null;
        mSurfaceCallback = null;

        if (latestFrame != null) {
            latestFrame = null;
        }
        callback = null;

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Picks the focus threshold from the clarity level and the server score, where 0 means the
     * server sent none. Level 10 takes a non-zero server score; level 12 takes the server score or
     * 25. Any other level with no score uses 45 on device models listed in super_mobile_model, and
     * with a score above 29.5 uses that score. Every remaining case falls through to 29.5.
     * Example: level 11 with server 32 gives 32; with server 20 it gives 29.5.
     */
    private void resetFocusScore(float serverScore) {
        if (this.mOcrComponent != null) {
            if (this.mOcrComponent.getClarityLevel() == 10) {
                if (serverScore != 0.0f) {
                    minFocusScore = serverScore;
                    return;
                }
            } else if (this.mOcrComponent.getClarityLevel() == 12) {
                minFocusScore = serverScore != 0.0f ? serverScore : CLARITY_LOW_LEVEL_VALUE;
                return;
            } else {
                if (serverScore == 0.0f) {
                    if (Arrays.asList(getResources().getStringArray(R.array.super_mobile_model)).contains(Build.MODEL)) {
                        minFocusScore = CLARITY_HEIGHT_LEVEL_VALUE;
                        return;
                    }
                } else if (!(serverScore <= CLARITY_NORMAL_LEVEL_VALUE)) {
                    minFocusScore = serverScore;
                    return;
                }
            }
        }
        minFocusScore = CLARITY_NORMAL_LEVEL_VALUE;
    }

    @Override
    public void onResume() {
        super.onResume();
        ULog.i(TAG, "onResume");
        // Returning from the portrait activity lands here, which unblocks the photo button, resets
        // the flash flag, restarts the wait timer and stops the help spinner.
        opCamera = false;
        isOn = false;
        scannerWaitTime = 0;
        stopAnimation();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.super_step_1));
        toolBar = (RelativeLayout) view.findViewById(R.id.udcredit_toolbar_ocr_id);
        // Lets the toolbar take system-window insets; requestApplyInsets makes that take effect at
        // once.
        toolBar.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(toolBar);

        // Runs after onCreateView, so mIbHelp already exists for the animator to target.
        initAnimation();
    }

    private void initAnimation() {
        // One full turn every 800 ms, repeated until stopAnimation ends it.
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0f, 360f);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());//线性
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // A Handler built without a Looper uses the calling thread's; onCreate runs on the main
        // thread, so every case below runs there and may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OCR_FRONT:
                        hideAgreeLayout(0);
                        showFloatFront();
                        ULog.i(TAG, " front detect 0000 " + isWaiting);
                        // Only the first front result since the last rescan is uploaded; isWaiting
                        // then blocks repeats.
                        if (!isWaiting) {
                            ULog.i(TAG, " front detect 1111 ");
                            mPresenter.uploadFront(dInfo.frontBitmap, originalFront, dInfo.frontFaceBitmap);
                        }
                        isManual = false;
                        isWaiting = true;
                        hideAgree = true;
                        // Clears the edge flags and the wait timer and stops the overlay scan for
                        // the next attempt.
                        resetDInfo();
                        break;

                    case OCR_BACK:
                        ULog.i(TAG, " back detect 0000 " + isWaiting);
                        // Same guard as the front; the back image comes from bmBack, set by the
                        // listener.
                        if (!isWaiting) {
                            ULog.i(TAG, " back detect 1111 ");
                            mPresenter.uploadBack(bmBack, originalBack);
                        }
                        isScanningFront = false;
                        isManual = false;
                        isWaiting = true;
                        resetDInfo();
                        break;
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
                            try {
                                // Focus failures are only printed, so a camera in a bad state does
                                // not end the screen.
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Invalid-card, too-bright and too-dark codes come from the same Handler; the
                    // bright case only logs.
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_id_scan_front));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_id_scan_back));
                        }
                        break;
                    case ImageToBright:
                        Log.e("OcrFragment","ImageTo:图片过亮");
                        break;
                    case ImageToDark:
                        // A too-dark tip queued before detection stopped is dropped.
                        if (!startDetect){
                            break;
                        }
                        showTipMessage(getStringSafely(R.string.super_to_dark));
                        break;
                    case MSG_EXPOSURE_TIP:
                        showTipMessage(getStringSafely(R.string.super_id_scan_exposure));
                        break;
                }
            }
        };
    }


    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // In FOCUS_MODE_CONTINUOUS_PICTURE, cancelAutoFocus after a successful pass lets
            // continuous focusing carry on.
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            ULog.i(TAG, "surfaceCreated ");
            // Clears isRelease so DetectThread and the focus calls in the edge loop resume with
            // the new camera.
            isRelease = false;
            initCamera(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            ULog.i(TAG, "surfaceDestroyed ");
            // Releases the camera whenever the surface goes, for example when the portrait
            // activity covers this screen.
            closeCamera();
        }
    };

    void initCamera(SurfaceHolder holder) {
        try {
            // Order matters: the camera must be open and cameraSize set before setCameraParameter
            // lays out views, and autofocus is queued last, 1500 ms later.
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception ex) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", ex.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, this.isScanningFront);
            ex.printStackTrace();
            // The first failure asks for the camera permission; a second failure shows a toast and
            // returns AUTHORITY_FAILD as JSON through optionBack(-1, ...).
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
        }
    }


    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped once a side is detected, while the timeout dialog is open, or
            // when the data is empty.
            if (startDetect && !detectTimeout && data != null && data.length > 1) {//没识别到正反面继续识别
                try {
                    onPreviewBack(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    };

    private void onPreviewBack(byte[] data) {
        // Bumped before the locked copy; the edge loop also reads under threadLock, so it never
        // sees a half-written frame.
        frameIndex++;
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
        }
        synchronized (threadLock) {
            if (latestFrame == null) {
                latestFrame = new byte[data.length];
            }
            // The bytes are copied so that latestFrame does not depend on the array the camera
            // passed in.
            System.arraycopy(data, 0, latestFrame, 0, data.length);
        }
    }

    /**
     * Turns an NV21-style frame by 180 degrees: Y plane of width*height bytes, then interleaved
     * chroma pairs making up half as much again.
     */
    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Reverses the Y plane byte by byte; for a 4x2 frame, input bytes 7..0 become output bytes
        // 0..7.
        for (int x = imageWidth * imageHeight - 1; x >= 0; x--) {
            yuv[i] = data[x];
            i++;
        }
        // Rotate the interleaved chroma pairs
        for (int y = imageWidth * imageHeight * 3 / 2 - 1; y >= imageWidth
                * imageHeight; y -= 2) {
            // Walks the chroma pairs from the end and keeps each pair's byte order; for 4x2, input
            // 10,11 then 8,9 fill output 8..11, for 12 bytes in total.
            yuv[i] = data[y - 1];
            i++;
            yuv[i] = data[y];
            i++;
        }
        return yuv;
    }

    void setCameraParameter(int rotation) {
        // Called before the camera has opened, for example after a failed open, this returns
        // without touching any view.
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        int surfaceWidth = surfaceView.getWidth();
        // Height keeps the preview's aspect for a portrait view: width 1080 with a 1440x1080
        // preview gives 1080 * 1440 / 1080 = 1440.
        layoutParams.height = surfaceWidth * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(layoutParams);

        Rect rect = new Rect();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Card guide: 1/15 of the screen width on each side, top at 1/12 of the height, height
        // 0.63 of its width. On 1080x2340 that is left 72, right 1008, top 195 and bottom
        // (int)(195 + 936 * 0.63) = 784.
        rect.left = screenWidth / 15;
        rect.right = screenWidth - screenWidth / 15;
        rect.top = screenHeight / 12;
        rect.bottom = (int) (rect.top + (rect.right - rect.left) * 0.63);

        int[] location = new int[2];
        surfaceView.getLocationOnScreen(location);
        // Square region of interest, mPreviewHeight on each side, from the frame origin.
        mSdk.setRoi(0, 0, mPreviewHeight, mPreviewHeight);
        mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
        mOverlay.setGuideAndRotation(rect, rotation);
        mOverlayMask.setGuideAndRotation(rect);

        int[] locationToolBar = new int[2];
        toolBar.getLocationOnScreen(locationToolBar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Example: preview height 1080 adds (int)(864.0) / 12 = 72 pixels below the guide bottom,
        // measured from the toolbar's lower edge.
        params.height = (rect.bottom - locationToolBar[1] - toolBar.getHeight()) + (int) (mPreviewHeight * 0.8) / 12;
        vDetecting.setLayoutParams(params);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.height = (rect.bottom - locationToolBar[1] - toolBar.getHeight()) + (int) (mPreviewHeight * 0.8) / 12;
        params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        vTips.setLayoutParams(params2);
        params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The bottom panel starts halfway down the screen, minus the toolbar's top offset.
        params2.topMargin = screenHeight / 2 - locationToolBar[1];
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottom.setLayoutParams(params2);
        camera.startPreview();
        // Replays the stored agreement, which starts detection and the scan line if the user has
        // already agreed.
        agreeChange(agreeChecked);

        // Metering covers the whole guide; focus uses a 60x60 pixel box at its centre.
        meteringRect.top = rect.top;
        meteringRect.bottom = rect.bottom;
        meteringRect.left = rect.left;
        meteringRect.right = rect.right;

        focusRect.left = screenWidth / 2 - 30;
        focusRect.right = screenWidth / 2 + 30;
        focusRect.top = rect.top + rect.height() / 2 - 30;
        focusRect.bottom = rect.top + rect.height() / 2 + 30;

        focusAreas.clear();
        // Both area lists are mapped from screen rectangles using the surface layout size set
        // above.
        focusAreas.addAll(Utils.getFocusAreas(this.camera, focusRect, layoutParams.width, layoutParams.height));

        meteringAreas.clear();
        meteringAreas.addAll(Utils.getMeteringAreas(this.camera, meteringRect, layoutParams.width, layoutParams.height));
        camera.getParameters().setFocusAreas(focusAreas);
        camera.getParameters().setMeteringAreas(meteringAreas);
    }

    void closeCamera() {
        // Marks the flash as on before onFlash, and sets isRelease so that DetectThread and the
        // edge loop's focus calls pause.
        isOn = true;
        onFlash(this.camera, tv_flash);
        mOverlay.setScanning(false);
        isRelease = true;
        try {
            // The preview callback is removed before stopPreview and release, so no frame arrives
            // on a released camera.
            if (this.camera != null) {
                camera.autoFocus(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // camera becomes null even when release throws, so openCamera can try again.
            camera = null;
        }
    }

    @Override
    public void onDetectChange(boolean isDetect) {
        super.onDetectChange(isDetect);
        // The base fragment reports detection on or off; here it only updates startDetect.
        startDetect = isDetect;
    }

    @Override
    public void agreeChange(boolean isAgree) {
        checkBox.setChecked(isAgree);
        checkBoxTop.setChecked(isAgree);

        // While a result is uploading, unticking or ticking the box does not restart or stop
        // detection.
        if (!isRecognition) {
            startDetect = isAgree;
        }
        this.agreeChecked = isAgree;

        ULog.i(TAG, "isAgree " + isAgree);
        // Agreeing starts the scan line and mask and animates the agreement panels away; unticking
        // shows the agreement again and clears the host's processing flag.
        if (isAgree) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            mOverlay.setScanning(true);
            mOverlayMask.startDetecting(true);
            layout_agree_top_tip.setVisibility(View.INVISIBLE);
            showAgreeAnimator(layout_agree_top, layout_agree_bottom, layout_flash);
        } else {
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            mOverlayMask.startDetecting(false);
            layout_flash.setVisibility(View.INVISIBLE);
            layout_agree_top.setVisibility(View.VISIBLE);
            layout_agree_top_tip.setVisibility(View.VISIBLE);
            layout_agree_bottom.setVisibility(View.INVISIBLE);
            mOverlay.setScanning(false);
            mHost.processing = false;
            ULog.i(TAG, "agree change process end ");
        }
    }

    public void startAnimation() {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        // Does not restart an animation that is already spinning.
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    public void stopAnimation() {
        // end() jumps to the final frame, so the icon is not left at a partial angle before the
        // image is swapped back.
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    /**
     * 打开帮助
     */
    private void gotoHelp() {
        // The current time in milliseconds is added as a query value, so each opening asks for a
        // different URL.
        String failUrl = "https://static.help.example/id/helpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), failUrl, getResources().getString(R.string.super_help_title)));
    }

    @Override
    public void onPermissionSucceed() {
        // Re-entry after the permission grant, using the surface that already exists.
        initCamera(surfaceView.getHolder());
    }

    /**
     * Built for onWaiting(true) and run 15 s later unless onWaiting(false) removes it first; it
     * then cancels the request, resets the start time, shows the timeout dialog and spins the help
     * icon.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    mPresenter.setStartTime(0L);
                    mPresenter.cancel();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
    }

    /**
     * Time a card was first seen in the current attempt, 0 when no card has been seen yet;
     * resetDInfo and onResume clear it.
     */
    private long scannerWaitTime = 0;
    /**
     * Milliseconds since scannerWaitTime, written by DetectThread and read by the edge loop.
     */
    private long offset;

    @Override
    public void run() {
        // Loads the model on this thread before any frame is processed.
        onInitCamera();
        ULog.i(TAG, " onInitCamera success ");
        // DetectThread runs next to this loop and stops once this method sets isDetectRunning to
        // false.
        startDetectThread();
        ULog.i(TAG, " edge detect start ");
        while (isRunning) {
            // Idles while there is no new frame, no first frame, or no model yet.
            if (threadIndex >= frameIndex || latestFrame == null || !isOcrInitialize) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Copies latestFrame while holding threadLock, so the camera
            // thread cannot overwrite it halfway through. Detection then runs on the private
            // dataBuffer outside the lock. Both buffers are sized from the first frame, so the
            // preview size must not change while this thread runs.
            synchronized (threadLock) {
                if (latestFrame != null && latestFrame.length > 0) {
                    if (dataBuffer == null) {
                        dataBuffer = new byte[latestFrame.length];
                    }
                    System.arraycopy(latestFrame, 0, dataBuffer, 0, latestFrame.length);
                }
                // Marks this frame as consumed. Frames that arrive while detection is running are
                // skipped rather than queued; only the newest copy in latestFrame is ever read.
                threadIndex = frameIndex;
            }

            int result;
            // The loop stops here once onDestroy has cleared mSdk, which it does under this lock.
            synchronized (OCRFragment.class) {
                if (mSdk == null) {
                    break;
                }
                // The turned copy goes to the SDK only for a sensor at 270 degrees; dataBuffer
                // itself is left untouched.
                byte[] frameData = dataBuffer;
                if (cameraOrientation == 270) {
                    frameData = rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight);
                }

                // The threshold passed is the current minimum minus
                // AuthBuilder.FOCUS_SCORE_OFFSET, so every change to minFocusScore takes effect on
                // the next frame.
                result = mSdk.cardEdgeDetect(frameData, mPreviewWidth, mPreviewHeight, dInfo, minFocusScore - AuthBuilder.FOCUS_SCORE_OFFSET, level);
            }
            // The SDK returns 1 when it finds the card's key points.
            boolean isCard = result == 1; //是否找到身份证（此处匹配到关键点）

            // Starts the wait timer at the first card seen while detecting; DetectThread turns it
            // into offset.
            if (scannerWaitTime == 0 && isCard && startDetect) {
                scannerWaitTime = System.currentTimeMillis();
            }

            // Level 11 only: after 10000 ms of waiting on the front, with no portrait capture
            // open, 45 drops to 35 so an ordinary camera can still pass.
            if (scannerWaitTime > 0 && offset >= MAX_SCANNER_WAIT_TIME && mOcrComponent.getClarityLevel() == 11 && minFocusScore > CLARITY_HEIGHT_LEVEL_VALUE_NORMAL && isScanningFront && !opCamera) {
                minFocusScore = CLARITY_HEIGHT_LEVEL_VALUE_NORMAL;
            }
            // onDestroy sets mHandler to null; the loop ends here instead of posting to a dead
            // handler. It is read once, so it cannot turn null between this check and the post.
            Handler handler = mHandler;
            if (handler == null) {
                break;
            }

            // 3000 ms for the first tip and 4500 ms afterwards; rescan sets isFirstTips to false.
            long showTipTime = isFirstTips ? 3000 : TIP_SLIP_TIME;

            // A card that is too dark or needs focus starts the tip timer; the tip is posted only
            // once the interval has passed. Example: timer set at t, then at t + 3000 the first
            // tip goes out and later tips need 4500 ms.
            if (isCard && (dInfo.lightType == -1 || dInfo.isNeedFocus)) {
                if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= showTipTime) {
                    isFirstTips = false;
                    tipsTime = System.currentTimeMillis();
                    handler.sendEmptyMessage(ImageToDark);
                } else if (tipsTime == 0) {
                    tipsTime = System.currentTimeMillis();
                }
            }

            // The SDK can request focus on the guide centre; isRelease skips this while the camera
            // is closed.
            if (dInfo.isNeedFocus && !isRelease) {
                focusOnRect(this.camera, focusRect);
            }
        }
        // Stops DetectThread once the edge loop leaves, whether through isRunning, mSdk or the
        // Handler.
        isDetectRunning = false;
    }

    /**
     * Codes sent to mHandler next to OCR_FRONT, OCR_BACK and the focus and exposure codes, so they
     * must not collide with them.
     */
    private final int ImageToDark = 96;//图片过暗
    private final int ImageToBright = 95;//图片过亮
    private final int InvalidCard = 91;//非法身份证

    /**
     * Polls the SDK's cardDetect result for exposure state. It only works while a newer frame is
     * pending, the camera is held, the model is loaded and detection is on.
     */
    private class DetectThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The catch sits outside the loop, so any exception, including an interrupt during the
            // sleep after type 6, ends this thread.
            try {
                ULog.i(TAG, "detect start isOcrInitialize " + isOcrInitialize);
                while (isDetectRunning) {
                    if (threadIndex >= frameIndex || isRelease || !isOcrInitialize || !startDetect) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    int type;
                    synchronized (OCRFragment.class) {
                        if (mSdk == null) {
                            break;
                        }
                        type = mSdk.cardDetect(Bitmap.Config.ARGB_8888);
                    }

                    // Type 6 makes this pass pause for 10 ms before handling the result.
                    if (type == 6) {
                        Thread.sleep(10);
                    }

                    //2：曝光过度
                    boolean isOverExposed = type == 2;
                    // offset is reset each pass and only recomputed while the wait timer runs.
                    offset = 0;
                    if (type == 1) {
                        ULog.i(TAG, "detect result " + type + " isExposure " + isOverExposed);
                    }
                    //曝光过度
                    if (isOverExposed && (exposureTipTime == 0 || (System.currentTimeMillis() - exposureTipTime) > EXPOSURE_TIP_SLEEP_TIME)) {
                        // At most one exposure tip every EXPOSURE_TIP_SLEEP_TIME, counted from
                        // exposureTipTime.
                        mHandler.sendEmptyMessage(MSG_EXPOSURE_TIP);
                        exposureTipTime = System.currentTimeMillis();
                    }


                    if (scannerWaitTime > 0) {
                        // For level 11, over-exposure restarts the wait timer, so offset stays
                        // small and the threshold is not relaxed while the image is over-exposed.
                        if (mOcrComponent.getClarityLevel() == 11 && isOverExposed) {
                            scannerWaitTime = System.currentTimeMillis();
                        }
                        offset = System.currentTimeMillis() - scannerWaitTime;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }


    /**
     * Called after the front is accepted: a front-only component finishes at once, otherwise the
     * scan moves to the back.
     */
    private void switchBackCard() {

        if (mOcrComponent.isSingleFront()) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            mPresenter.finishOcr();
        } else {
            // Back scanning needs isScanningFront set first, because rescan uses it to choose SDK
            // type 1 and the back mask.
            isScanningFront = false;
            startDetect = true;
            rescan();
            // The back side gets the threshold from the server score again, undoing any level-11
            // relaxation made on the front.
            resetFocusScore(server_focus_score);
            showScannerSuccessTip(tv_flash_tip, 0);
            mOverlayMask.setCardType(OverlayMaskView.CARD_BACK);
        }
        // Queues a 10 s hint that shows only if the user is still scanning the back then.
        showTipLongTimeBack();
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        // Submits the front's logs and opens a new log section for the next side.
        LogEngine.submitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, this.isScanningFront);
    }

    /**
     * 开启 身份证边缘检测子线程
     */
    private void startDetectThread() {
        Thread threadDetect = new DetectThread();
        threadDetect.setName("OCR Detect");
        // Set before start so the new thread's loop condition already holds.
        isDetectRunning = true;
        threadDetect.start();
    }

    /**
     * Loop flag for DetectThread; startDetectThread sets it and run() clears it.
     */
    private boolean isDetectRunning;

    /**
     * Callbacks from the SDK after a full card detection; both methods branch on dInfo.cardType,
     * not on the cardType argument.
     */
    OCR.OcrDetListener ocrDetListener = new OCR.OcrDetListener() {
        /**
         * 一次完整边缘检测结束回调
         *
         * @param cardType        0，正面 1，反面
         * @param frontBitmap     全图
         * @param frontFaceBitmap 头像
         * @param focusScore      清晰度
         * @param brightScore     亮度
         * @param exposure        曝光
         */
        @Override
        public boolean detSuccess(int cardType, Bitmap frontBitmap, Bitmap frontFaceBitmap, float focusScore, float brightScore, float exposure) {
            // Case 0 stores the front images and scores and case 1 the back; any other type is
            // ignored.
            switch (dInfo.cardType) {
                case 0:
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    dInfo.frontBitmap = frontBitmap;
                    dInfo.frontFaceBitmap = frontFaceBitmap;
                    bmFront = frontBitmap;
                    originalFront = frontBitmap;
                    // Posts only while detection is on, then turns it off, so later detections are
                    // ignored until rescan.
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_FRONT);
                    }
                    startDetect = false;
                    break;
                case 1:
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    // The previous back Bitmap is recycled before being replaced by the new frame
                    // image.
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = frontBitmap;
                    originalBack = frontBitmap;
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_BACK);
                    }
                    startDetect = false;
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void detSuccessScore(float focusScore, float brightScore, float exposure) {
        }

        @Override
        public boolean detectSuccess(Bitmap card, Bitmap cardView, Bitmap cardPortrait, CardInfo cardInfo) {
            // Same flow as detSuccess, but cardView is displayed and uploaded while card becomes
            // the original image.
            switch (dInfo.cardType) {
                case 0:
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    dInfo.frontBitmap = cardView;
                    dInfo.frontFaceBitmap = cardPortrait;
                    bmFront = cardView;
                    originalFront = card;
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_FRONT);
                    }
                    startDetect = false;
                    break;
                case 1:
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = cardView;
                    originalBack = card;
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_BACK);
                    }
                    startDetect = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Time spent scanning, included in the focus log and reset after each log entry.
     */
    private long scannerTime;

    private OcrPresenter.OcrPresenterCallback mPresenterView = new OcrPresenter.OcrPresenterCallback() {
        @Override
        public void onFrontSend(BaseResponse data) {
            // Re-enables the buttons and clears isRecognition before the fragment-state checks, so
            // a late response cannot leave them disabled.
            enableButton(true);
            // Ignored once the fragment is hidden or detached, or once the back is being scanned.
            if (!isAdded() || !isVisible() || !isScanningFront) {
                return;
            }
            vibratePhone(mOcrComponent.isOpenVibrate());
            try {
                // Accepted front: the manual-entry button goes, the result is logged and
                // switchBackCard moves on to the back or finishes.
                if (data.isSuccess()) {
                    mHost.cancelRightButton(tvRight);
                    addFocusScoreLog(true, true);
                    switchBackCard();
                    addAgreeLog(0);//自动识别正面
                } else if ("500003".equals(data.getRet_code())) {
                    // Server code 500003 is shown to the user under the fixed prefix 410004; other
                    // failures show their own code.
                    showTipMessage("410004:" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(data.getRet_msg());
                    startAnimation();
                    rescan();
                } else {
                    showTipMessage(data.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(data.getRet_msg());
                    startAnimation();
                    rescan();
                }

                // On failure both a focus-score entry and an identifyFailed entry are logged,
                // marked manual or ocr.
                if (!data.isSuccess()) {
                    addFocusScoreLog(true, false);
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", data.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                }
                if (!data.isSuccess()) {
                    rescan();
                }
                // Closes the long-wait dialog if it is open.
                hideLongTimeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBackSend(BaseResponse data) {
            enableButton(true);
            vibratePhone(mOcrComponent.isOpenVibrate());
            // An accepted back hides the preview and finishOcr ends the flow.
            if (data.isSuccess()) {
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
                addFocusScoreLog(false, true);
            } else {
                // A rejected back restarts scanning at once; the dialog shown in the following
                // branch blocks frames with detectTimeout.
                startAnimation();
                rescan();
                showScannerTip(tv_flash_tip, 0, false);
                // Presenter failure state 3 shows a dialog; state 5 and code 500003 show the
                // prefix 410003; 410006 shows the server's own message.
                if (mPresenter.getScanFailedState() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_scan_back_pls));
                } else {
                    if (mPresenter.getScanFailedState() == 5) {
                        showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    } else if (data.getRet_code().equals("410006")) {
                        showTipMessage( data.getRet_code() + ":" + data.getRet_msg()+"");
                    } else if ("500003".equals(data.getRet_code())) {
                        showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                        DebugLog.e(data.getRet_msg());
                    } else {
                        showTipMessage(data.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    }
                    rescan();
                }
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", data.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                addFocusScoreLog(false, false);
            }

            hideLongTimeDialog();
        }

        @Override
        public void onModelConfig(BaseResponse data) {
            try {
                ULog.i(TAG, "onModelConfig response " + data.toString());
                if (data.isSuccess()) {
                    JSONObject json = new JSONObject(data.toJson());
                    // The score defaults to 0, which resetFocusScore treats as no server score.
                    float score = (float) json.optDouble("score", 0.0d);
                    server_focus_score = score;
                    Utils.saveSharedPref(mHost, CONFIG_FOCUS_SCORE, server_focus_score);
                    resetFocusScore(score);
                } else {
                    // A failed request falls back to the level defaults through
                    // resetFocusScore(0).
                    ULog.i(TAG, "onModelConfig response " + data.getRet_msg());
                    resetFocusScore(0.0f);
                }
            } catch (Exception e) {
                // On a parse error, the score from an earlier response is used, or 0 if none came.
                e.printStackTrace();
                resetFocusScore(server_focus_score);
            }
        }

        // A config value equal to the current one returns before anything is saved, so the
        // seven-day timestamp is not refreshed. A new value resets the preview margin, closes the
        // camera and opens it again as a new surface does, if it was open, and is cached with the
        // current time.
        @Override
        public void onConfigBack(BaseResponse data) {
            try {
                JSONObject json = new JSONObject(data.toJson());
                String cameraSizeValue = json.optString("configValue");
                json.optLong("clarityValue", 0);
                if (!TextUtils.isEmpty(cameraSizeValue)) {
                    // A value that is not a number throws and is caught below, so nothing is saved
                    // and the request is repeated on the next launch.
                    Integer newConfig = Integer.valueOf(cameraSizeValue);
                    if (newConfig.intValue() == cameraConfig) {
                        return;
                    }
                    cameraConfig = newConfig;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                    layoutParams.topMargin = 0;
                    previewFrame.setLayoutParams(layoutParams);
                    boolean open = camera != null;
                    closeCamera();
                    if (open) {
                        mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                    }
                    rescan();
                    Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(newConfig));

                    Utils.saveSharedPref(mHost, INVALID_TIME, System.currentTimeMillis());
                } else {
                    // An empty value keeps the current setting but renews the timestamp, so no new
                    // request is made for seven days.
                    Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
                    Utils.saveSharedPref(mHost, INVALID_TIME, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUploadFailed(BaseResponse data) {
            // Buttons are re-enabled even when the fragment is detached; the animation also always
            // starts.
            enableButton(true);
            if (isAdded()) {
                vibratePhone(mOcrComponent.isOpenVibrate());
                if (data != null) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", data.getRet_msg(), "ret_code", data.getRet_code()), isScanningFront);
                }

                // Network code 900002 gets its own message; other codes are formatted from the
                // response.
                if (data != null && data.getRet_code().equals("900002")) {
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));
                } else if (data != null) {// 其它情况直接提示错误信息
                    showTipMessage(FormatMessage.getInstance().formatMessage(data));
                }
                // The start time is reset before rescan so the next attempt is timed from scratch.
                mPresenter.setStartTime(0L);
                rescan();

            }
            startAnimation();
        }

        @Override
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        @Override
        public void onWaiting(boolean waiting) {
            // Buttons stay disabled while an upload is pending; onFrontSend, onBackSend and
            // onUploadFailed enable them again.
            enableButton(false);
            // Waiting posts the 15 s timeout task and shows the detecting panel in place of the
            // tips.
            if (waiting) {
                Runnable task = getLongTask();
                mHandler.postDelayed(task, 15000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                // Removes every pending Handler task and message, not only the timeout task:
                // queued focus and tip messages are dropped as well.
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }

            ULog.i(TAG, "vDetecting position " + vDetecting.getWidth() + "   " + vDetecting.getHeight());
            ULog.i(TAG, "overlay position " + mOverlay.getWidth() + "   " + mOverlay.getHeight());
            ULog.i(TAG, "overlayMask position " + mOverlayMask.getWidth() + "   " + mOverlayMask.getHeight());
            ULog.i(TAG, "mBottom position " + mBottom.getWidth() + "   " + mBottom.getHeight());
        }
    };

    private void enableButton(boolean clickable) {
        // isRecognition is the inverse of clickable, so agreeChange knows an upload is in flight.
        isRecognition = !clickable;
        mIbHelp.setEnabled(clickable);
        mIbHelp.setClickable(clickable);
        photoBtn.setClickable(clickable);
        photoBtn.setEnabled(clickable);
    }

    private void showTipsDialog(String title) {
        if (!isAdded()) {
            return;
        }
        // Blocks new frames until OK is pressed, so the dialog cannot be followed at once by
        // another detection.
        detectTimeout = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Only state 3 restarts scanning and clears detectTimeout, and state 5 closes the
                // host; any other state just dismisses the dialog with frames still blocked.
                if (mPresenter.getScanFailedState() == 3) {
                    detectTimeout = false;
                    dialog.cancel();
                    vDetecting.setVisibility(View.INVISIBLE);
                    vTips.setVisibility(View.VISIBLE);
                    rescan();
                } else if (mPresenter.getScanFailedState() == 5) {
                    mHost.finish();
                }
            }
        });
        builder.show();
    }

    private AlertDialog timeoutDialog;

    /**
     * Dismisses the timeout dialog only while it is showing.
     */
    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * 长时间未识别到
     */
    private void showLongTimeDialog(String title) {
        // The help button is enabled first so it works while the dialog is open; a missing host
        // stops here before logging.
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), this.isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        // Not cancelable, so the user must choose between rescanning and closing the screen.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                rescan();
            }
        });
        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mHost.finish();
            }
        });
        // Kept so that hideLongTimeDialog can close it when a result arrives.
        timeoutDialog = builder.show();
    }

    /**
     * Restarts detection for the current side: clears the SDK cache, re-enables detection and
     * uploads, and sets the SDK type and mask to match isScanningFront.
     */
    private void rescan() {
        mSdk.clearCache();
        startDetect = true;
        // Clearing this lets the next OCR_FRONT or OCR_BACK message upload again.
        isWaiting = false;
        mOverlay.setScanning(true);
        mOverlayMask.setCardType(isScanningFront ? OverlayMaskView.CARD_FRONT : OverlayMaskView.CARD_BACK);
        isFirstTips = false;
        // Restarts the tip timer, so the first too-dark tip after a rescan waits the full
        // TIP_SLIP_TIME.
        tipsTime = System.currentTimeMillis();
        mSdk.setType(isScanningFront ? 0 : 1);
        ULog.i(TAG, " rescan isWaiting : " + isWaiting);
    }

    /**
     * Clears the edge flags and the wait timer; DetectThread resets offset on its next pass.
     */
    private void resetDInfo() {
        dInfo.bottomEdge = false;
        dInfo.rightEdge = false;
        dInfo.topEdge = false;
        dInfo.leftEdge = false;
        scannerWaitTime = 0;
        mOverlay.setScanning(false);
    }

    /**
     * Builds one clock entry for a side with device model, scores, threshold, outcome, level and
     * scan time; manual captures log zero scores and isScan 0.
     */
    private void addFocusScoreLog(boolean isFront, boolean isRecognition) {
        if (scannerStartTime != 0) {
            scannerTime = System.currentTimeMillis() - scannerStartTime;
        }
        //日志记录
        HashMap<String, Object> log = new HashMap<>();
        log.put("model", Build.MODEL);
        log.put("side", isFront ? "front" : "back");
        log.put("focus_score", isManual ? 0 : frameFocusScore);
        log.put("bright_score", isManual ? 0 : frameBrightScore);
        log.put("min_focus_score", minFocusScore);
        log.put("recognition_success", isRecognition);
        log.put("level", this.mOcrComponent.getClarityLevel());

        log.put("sdk_version", "V4.3.LL190722.20190725");
        log.put("scanner_time", scannerTime);
        log.put("isScan", isManual ? 0 : 1);
        LogEngine.clockOCR(log);
        // Both times are reset so the next side is timed on its own.
        scannerTime = 0;
        scannerStartTime = 0;
    }

    /**
     * Writes a diagnostic text into tvText with the threshold passed to the SDK, the server score,
     * focus, brightness, exposure and the time since scannerWaitTime; levels 1 and 2 pick the mode
     * label.
     */
    private void show() {
        String mode = level == 1 ? "\u9ad8\u9608\u503c" : "\u6b63\u5e38";
        String modeText = level == 2 ? "\u4f4e\u9608\u503c" : mode;
        StringBuilder builder = new StringBuilder().append("\u9608\u503c: ")
                .append(minFocusScore - AuthBuilder.FOCUS_SCORE_OFFSET)
                .append("\n\u670d\u52a1\u7aef\u9608\u503c\uff1a").append(server_focus_score)
                .append("\t\t\u6e05\u6670\u5ea6: ").append(dInfo.focusScore).append("\n\u4eae\u5ea6: ")
                .append(dInfo.brightScore).append("\t\t\u9608\u503c\u6a21\u5f0f: ").append(modeText)
                .append("\n\u66dd\u5149\u9608\u503c: ").append(0).append("\t\t\u66dd\u5149\u503c: ")
                .append(dInfo.exposure).append("\n\u65f6\u957f\uff1a")
                .append(System.currentTimeMillis() - scannerWaitTime);
        tvText.setVisibility(View.VISIBLE);
        tvText.setText(builder);
    }

    private void showTipMessage(final String message) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        // Posted through the view, so the text is set on the UI thread, then hidden again 1500 ms
        // after it appears.
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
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
     * 切换到反面显示长时间未开始时长
     */
    private void showTipLongTimeBack() {
        // Ten seconds after switching sides, a 3 s hint appears if the back is still being scanned
        // and no other tip is showing.
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanningFront) {
                    return;
                }
                if (!tvTipLongTime.isShown()) {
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
        }, 10000);
    }

    private void showFloatFront() {
        tvTipLongTime.setVisibility(View.GONE);
    }

    /**
     * Removes pending Handler work before finishOcr, so no queued focus or timeout task runs after
     * the flow ends.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mPresenter.finishOcr();
    }

    /**
     * Loads the SDK model on the edge thread and attaches the listener. isOcrInitialize is set
     * last, so both loops stay idle until loading has finished. onDestroy waits on the lock while
     * the model loads; once it has cleared mSdk nothing is loaded.
     */
    void onInitCamera() {
        // Start time for the load-time log line below.
        long start = System.currentTimeMillis();
        synchronized (OCRFragment.class) {
            if (mSdk == null) {
                return;
            }
            mSdk.init(getActivity());
            mSdk.setOcrDetListener(ocrDetListener);
            // SDK type 0 scans the front and 1 the back, matching the value rescan sets.
            mSdk.setType(isScanningFront ? 0 : 1);
            isOcrInitialize = true;
        }
        ULog.i(TAG, "init model time " + (System.currentTimeMillis() - start) + "ms");
    }

}
