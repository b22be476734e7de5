/*
 * Runs a lip-movement liveness check on the front camera. Preview frames are copied into one
 * shared NV21 buffer, and a detector thread hands the newest frame to a FaceAr instance. A second
 * lip thread polls that instance for lip movement while audio is being recorded. Both threads talk
 * to a main-thread handler through message codes; the handler updates tips, enables the record
 * button, collects lip bitmaps and triggers restarts. When a five-second countdown ends, three
 * uploads run in a chain, each started from the presenter callback of the one before: a chosen lip
 * bitmap, then the recorded WAV file, then a lip check with the six digits shown on screen.
 */
package com.lorritor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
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

import com.lorritor.LivingLipPresenter;
import com.lorritor.LivingLipView;
import com.lorritor.R;
import com.lorritor.component.LivingLipMovementComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.LogBean;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.AudioUtil;
import com.lorritor.util.DebugLog;
import com.lorritor.util.FVSdk;
import com.lorritor.util.FormatMessage;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.ScreenAdapter;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.widget.CircleAnimationView;
import com.lorritor.widget.CircleSurfaceView;
import com.lorritor.widget.CircleSurfaceViewOver;
import com.google.gson.Gson;
import com.garlevel.face.FaceAr;
import com.garlevel.face.FaceInfo;
import com.garlevel.face.LLBitmap;
import com.garlevel.face.LLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as the presenter's view, receiving the pre/post callbacks of the three
 * uploads. Its own run() is the detector loop, started on a thread named "NativeFaceThread".
 */
public class LivingLipMovementFragment extends BaseFragment implements LivingLipView , Runnable {

    /**
     * Static and shared with the init thread. It is set true only after FaceAr.init and setType
     * have run. The detector loop skips frames while it is false, and releaseSdk calls release()
     * only when it is true.
     */
    private static boolean isFaceInitialize = false;//是否初始化了人脸库



    private static final String TAG = LivingLipMovementFragment.class.getSimpleName();
    //错误码，提示重新启动活体检测
    private static final int FACE_ERROR = 10002;
    //脸部一直在检测中，超出
    private static final int FACE_OUT = 10007;
    /**
     * These constants are msg.what codes for the handler below. FACE_EXIT also reads msg.arg1 to
     * choose the response it logs.
     */
    private static final int FACE_EXIT = 10009;
    private static final int FACE_BEST_FAIL = 10011;
    private static final int FACE_GET_FAIL = 10012;
    //可调参数,最大人脸面积的比例
    public static float MAX_FACE_SIZE_PERCENT = 0.6f;
    //可调参数,最小人脸面积比例
    public static float MIN_FACE_SIZE_PERCENT = 0.4f;

    /**
     * FACE_MAX_OUT and FACE_MIN_OUT are posted after 15 frames with a face that is too large or
     * too small, and they only show a tip.
     */
    private static final int FACE_MAX_OUT = 10014;
    private static final int FACE_MIN_OUT = 10015;
    private static final int FACE_COUNT_DOWN = 10016;
    private static final int FACE_LIP_SUCCESS = 10017;
    private static final int FACE_COUNT_END = 10018;
    private static final int FACE_RESTART = 10019;
    private static final int FACE_HAS = 10020;
    /**
     * The one FaceAr instance is static. It is built on the init thread under syncObject, while
     * detection and release run under lockObject.
     */
    private static FaceAr mSdk;
    private static final int FACE_HAS_MULTI = 10021;
    /**
     * Caps lipBitmaps; when a seventh success arrives, the oldest entry is removed first.
     */
    private static final int lipBitmapMax = 6;

    /**
     * Public static counters; start() sets both back to zero. faceOutTimes is also reset by
     * restart() and onDetectChange(false), and goes up by one for each FACE_OUT message.
     */
    public static int timeOutTimes = 0;
    public static int faceOutTimes = 0;


    private CircleSurfaceViewOver surfaceViewOver;
    private FrameLayout tipLayout;
    private TextView tvIdentifyStep, textViewTest;
    private TextView tvLongTimeTip;
    private ImageView iv_identify;
    private FrameLayout maskBackground;
    private Camera mCamera;

    private LivingLipPresenter presenter;
    private LivingLipMovementComponent mLivingLipComponent;
    private CircleAnimationView circleAnimationView;
    private FrameLayout ibRecordBackground;
    private ImageButton ibRecord;
    private TextView tvRecordStart, tvNumberCount;
    private List<TextView> tvNumbers;
    private CheckBox checkBox, checkBoxTop;
    private Size previewSize;
    /**
     * Passed to lipDetect on the lip thread; the handler adds its bitmap field to lipBitmaps on
     * each FACE_LIP_SUCCESS.
     */
    private LLBitmap lipLLBitmap;
    private LLBitmap bestBitmap;
    private List<Bitmap> lipBitmaps;
    private RelativeLayout layoutRecord, layout_agree_top, layout_agree_bottom;
    private LinearLayout layoutRecordButton, layoutRecordNumber;
    /**
     * Holds the six distinct digits shown in tvNumbers. Joined in order, they form valid_code.
     */
    private List<Integer> randoms;
    private FaceInfo faceInfo;//人脸结果信息

    private String living_voice;
    private String living_photo;
    /**
     * The digit string sent to presenter.lipDetect. resetRandom rebuilds it whenever the digits
     * change.
     */
    private String valid_code;
    private boolean mIsStarted;

    /**
     * syncObject only serialises building FaceAr on init threads. lockObject guards the frame copy
     * in onPreview, faceDet, lipDetect and releaseSdk, so the native code never reads a buffer
     * that is half written or an instance that is being released.
     */
    private static final Object syncObject = new Object();
    private static final Object lockObject = new Object();


    private Gson gson;
    private TextView tv_save;
    private int surfaceWidth;
    private int surfaceHeight;


    private FrameLayout layoutPreview;
    /**
     * Set by the detector loop on frames with more than one face. While it is true, restart()
     * keeps the same digits instead of drawing new ones.
     */
    private boolean hasMultiFace;


    private CircleSurfaceView surfaceView;
    private boolean isAgreement;
    private boolean isRunning = false;
    private Thread detThread;//the detector thread started last
    private boolean isActionActive = true;
    private boolean isLiveSucceed = false;
    private boolean firstCameraFail = true;
    private Thread timeCountDownThread;

    private int count;
    private boolean isFirst = true;
    /**
     * The single frame buffer read by the detector. It is allocated at the first frame's length
     * and then overwritten in place under lockObject.
     */
    private byte[] data;

    private boolean isCameraOpen = false;
    private boolean isStart = false;
    private boolean isRestart = false;
    private boolean isDetecting = false;
    private boolean isSmileRunning;
    /**
     * Set when a lost face posts FACE_OUT, so further losses are ignored. FACE_RESTART clears it
     * 100 ms after FACE_ERROR.
     */
    private boolean isRestarting = false;
    private boolean isRecording = false;
    private SmileRunnable mSmileRunnable;

    private int mLiveType = 11;


    /**
     * frameIndex counts copied frames and threadIndex records the frame count last taken by the
     * detector. Work is pending while threadIndex < frameIndex. Both are set back to 0 before
     * frameIndex could overflow.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private boolean isLipDetecting;

    /**
     * Ring buffers of the last 20 frame intervals, in ms. The average always divides by 20, so it
     * stays low until all slots are filled. For example, five intervals of 40 ms give 200 / 20 =
     * 10.
     */
    private int cameraUseTimeIndex = 0;
    private int[] cameraUseTime = new int[20];
    private int useTimeIndex = 0;
    private int[] useTime = new int[20];
    /**
     * Keeps the five most recent preview arrays in keys 0 to 4, oldest first; see copyPreViewData.
     */
    private SparseArray<byte[]> sparseArray = new SparseArray<>();
    /**
     * When the SDK reports a lost face during active detection, FACE_OUT is posted once.
     * isRestarting then blocks repeats until FACE_RESTART clears it.
     */
    private FaceAr.FaceChangeListener faceChangeListener = new FaceAr.FaceChangeListener() {

        @Override
        public void onLoseFace() {
            ULog.i(TAG, "lose face ");
            ULog.i(TAG, "lose face send message: " + (isStart && isDetecting && !isRestarting));
            // All three flags must hold, so a loss before recording starts, or while a restart is
            // pending, posts nothing.
            if(isStart && isDetecting && !isRestarting){
                isRestarting = true;
                hasMultiFace = false;
                handler.sendEmptyMessage(FACE_OUT);

            }
        }

        @Override
        public void onDetFace(boolean present) {
        }
    };
    /**
     * Ties the camera's life to the preview surface: open on create, release on destroy. Once
     * liveness has succeeded, a recreated surface does not reopen the camera.
     */
    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            if (isLiveSucceed) {
                return;
            }
            surfaceHolder.setKeepScreenOn(true);
            // Releasing first means a recreated surface never finds a stale camera, which
            // openCamera would otherwise refuse to replace.
            releaseCamera();
            ULog.i(TAG, "surfaceCreated ");
            openCamera(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            ULog.i(TAG, "surfaceDestroyed ");
            releaseCamera();
        }
    };
    private long nextTime = 0;

    /**
     * Frames are ignored until isStart is true. The first frame after that only stamps nextTime
     * and is dropped, because nextTime is only compared with 0; every later frame goes to
     * onPreview.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (!isStart) {
                return;
            }
            if (nextTime == 0) {
                nextTime = System.currentTimeMillis() + 3000;
                return;
            }
            try {
                if (isRestart) {
                    isRestart = false;
                }
                onPreview(bytes);
            } catch (Exception e) {
                DebugLog.e("onPreviewFrame：ERROR ");
                e.printStackTrace();
            }
        }
    };
    private long cameraTimeBefore;
    private int multiFaceCount;


    public LivingLipMovementFragment() {

    }

    /**
     * Stores the component under the key "component", which initComponent reads back.
     */
    public static LivingLipMovementFragment newInstance(LivingLipMovementComponent component) {
        LivingLipMovementFragment fragment = new LivingLipMovementFragment();
        Bundle args = new Bundle();
        args.putParcelable("component", component);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenAdapter.setup(mHost.getApplication());
        ScreenAdapter.match(mHost.getApplicationContext(), 720f, 1, 0);
        return inflater.inflate(R.layout.udcredit_fragment_live_lip_movment, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The component and presenter must exist before initLayout, because initLayout can go
        // straight to start() when no agreement screen is shown.
        initComponent();
        initLayout(view);
    }


    private void initComponent() {
        Bundle bundle = getArguments();
        // A missing component argument falls back to a default LivingLipMovementComponent.
        mLivingLipComponent = bundle.getParcelable("component");
        if (mLivingLipComponent == null) {
            mLivingLipComponent = new LivingLipMovementComponent();
        }
        presenter = new LivingLipPresenter(mHost, mLivingLipComponent, this);
        gson = new Gson();
    }

    private void initLayout(View view) {
        layout_agree_top = view.findViewById(R.id.udcredit_agree_layout_top_lip);
        layout_agree_bottom = view.findViewById(R.id.udcredit_agree_layout);
        tvLongTimeTip = view.findViewById(R.id.udcredit_tv_tip_long_live);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        checkBoxTop = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box_top);
        tv_save = (TextView) view.findViewById(R.id.udcredit_tv_save_live);
        surfaceView = (CircleSurfaceView) view.findViewById(R.id.udcredit_surfaceView_live);
        surfaceViewOver = (CircleSurfaceViewOver) view.findViewById(R.id.udcredit_surfaceViewOver_live);
        tipLayout = (FrameLayout) view.findViewById(R.id.udcredit_layout_tip_live);
        tvIdentifyStep = (TextView) view.findViewById(R.id.udcredit_tv_identify_live);
        iv_identify = (ImageView) view.findViewById(R.id.udcredit_image_identify_live);
        maskBackground = (FrameLayout) view.findViewById(R.id.udcredit_mask_live);
        maskBackground.setVisibility(View.VISIBLE);
        layoutRecord = (RelativeLayout) view.findViewById(R.id.udcredit_live_record_layout);
        layoutRecordButton = (LinearLayout) view.findViewById(R.id.udcredit_live_record_button_layout);
        layoutRecordNumber = (LinearLayout) view.findViewById(R.id.udcredit_live_record_number_layout);
        ibRecord = (ImageButton) view.findViewById(R.id.udcredit_live_lip_record);
        ibRecordBackground = (FrameLayout) view.findViewById(R.id.udcredit_live_lip_record_background);
        circleAnimationView = (CircleAnimationView) view.findViewById(R.id.udcredit_live_lip_animator);
        tvNumberCount = (TextView) view.findViewById(R.id.udcredit_live_count);
        tvRecordStart = (TextView) view.findViewById(R.id.udcredit_live_lip_record_tv);
        textViewTest = (TextView) view.findViewById(R.id.udcredit_tv_timer_live);
        layoutPreview = (FrameLayout) view.findViewById(R.id.udcredit_live_layout_surface);
        // The six digit views are kept in display order. Their count sets how many digits
        // resetRandom draws and the length of valid_code.
        tvNumbers = new ArrayList<>();
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_1));
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_2));
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_3));
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_4));
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_5));
        tvNumbers.add((TextView) view.findViewById(R.id.udcredit_live_lip_number_6));
        lipLLBitmap = new LLBitmap();
        lipBitmaps = new ArrayList<>();
        randoms = new ArrayList<>();
        // resetRandom already writes the digits and valid_code; the loop below rebuilds the same
        // string from the text views.
        resetRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < tvNumbers.size(); i++) {
            code.append(tvNumbers.get(i).getText().toString().trim());
        }
        valid_code = code.toString();


        layoutRecord.setVisibility(View.INVISIBLE);
        // The camera is opened only once this callback sees the surface created, and not here.
        surfaceView.getHolder().addCallback(callback);
        surfaceViewOver.setAnimatorDuration(600);
        initTitle(view, getStringSafely(R.string.super_step_4));

        view.findViewById(R.id.udcredit_top_layout_live).setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_top_layout_live));

        maskBackground.setVisibility(View.VISIBLE);
        maskBackground.setBackgroundResource(R.drawable.udcredit_shape_mask_background_lip);
        // With an agreement screen, detection waits for agreeChange(true). Without one, consent is
        // assumed: agreeChange(true) already calls start(), so start() runs twice on this path.
        if (mHost.isShowAgree()) {
            layout_agree_top.setVisibility(View.VISIBLE);
            agreeChange(false);
        } else {
            isAgreement = true;
            isHasFaceChange = true;
            agreeChange(true);
            start();
        }

        showAgree(view, true, false);
        init();

        initListener();
    }

    /**
     * Starts SDK setup and writes an "init" entry to the live log.
     */
    private void initSdk() {
        initSdkOnly();
        LogBean.BodyBean bean = LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg","into");
        LogEngine.addLiveLog(bean, 1);
    }
    /**
     * Any earlier instance is released before a new FaceAr is built on a thread named
     * "initLiveLipModel". createClipRect reads previewSize and the surface size, so this may run
     * only after openCamera has set them. Frames arriving before isFaceInitialize turns true are
     * skipped by the detector.
     */
    private void initSdkOnly(){
        releaseSdk();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (syncObject) {
                    mSdk = new FaceAr();
                    try {
                        mSdk.init(mHost, faceChangeListener, createClipRect());
                        ULog.i(TAG, "has face ");
                        int type = FVSdk.FVLivingType.FVLivingLip.valueOf();
                        if (mSdk != null) {
                            mSdk.setType(type);
                        }
                        isFaceInitialize = true;
                    } catch (Exception e) {
                        // On an exception it runs gc and repeats the same init and setType once,
                        // this time outside any try.
                        Runtime.getRuntime().gc();
                        mSdk.init(mHost, faceChangeListener, createClipRect());
                        ULog.i(TAG, "has face ");
                        int type = FVSdk.FVLivingType.FVLivingLip.valueOf();
                        if (mSdk != null) {
                            mSdk.setType(type);
                        }
                        isFaceInitialize = true;
                    }
                }
            }
        });
        thread.setName("initLiveLipModel");
        thread.start();

    }


    /**
     * The save button writes the SDK video. The record button checks audio permission again on
     * every click before starting a recording.
     */
    private void initListener() {

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVideo();
            }
        });

        ibRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AudioUtil.checkAudioPermission()) {
                    showPermissionDeniedDialog(Manifest.permission.RECORD_AUDIO);
                } else {
                    startRecord();
                }
            }
        });
    }

    private void init() {
        tipLayout.setVisibility(View.VISIBLE);
        tvIdentifyStep.setText(getStringSafely(R.string.super_prepare_live));
    }

    private void showTip(String tip) {
        showTip(tip, null, null);
    }

    /**
     * Maps the middle four sixths of the surface height into preview coordinates, scaling by
     * preview width over surface height. surfaceHeight / 6 is integer division and runs before
     * scaling. Example: preview width 640, surface 960x1280, scale 0.5: top 213*0.5 = 106, right
     * 480, bottom 1066*0.5 = 533, giving Rect(0,106,480,533).
     */
    private Rect createClipRect() {
        ULog.i(TAG, " clip rect surface width " + surfaceWidth + " surface height " + surfaceHeight);
        ULog.i(TAG, " clip rect previewSize width " + previewSize.width + " previewSize height " + previewSize.height);
        double cameraRectW = previewSize.width;
        double surfaceH = surfaceHeight * 1.0;
        double scale = cameraRectW / surfaceH;
        Rect rect = new Rect(0, (int) (surfaceHeight / 6 * scale), (int) (surfaceWidth * scale), (int) (surfaceHeight * 5 / 6 * scale));
        ULog.i(TAG, " clip rect " + rect.toString());
        return rect;
    }


    /**
     * The first call also makes the tip layout visible. When both drawables are given, the left
     * one wins, and with neither any old drawable is cleared.
     */
    private void showTip(String tip, Drawable leftDrawable, Drawable rightDrawable) {
        if (isFirst) {
            isFirst = false;
            tipLayout.setVisibility(View.VISIBLE);
        }
        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(leftDrawable, null, null, null);
        } else if (rightDrawable != null) {
            rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(null, null, rightDrawable, null);
        } else {
            tvIdentifyStep.setCompoundDrawables(null, null, null, null);
        }

        tvIdentifyStep.setText(tip);
    }


    /**
     * Hands the failure JSON to the host with result code -1.
     */
    private void onFail(String json) {
        mHost.optionBack(-1, json);
    }

    /**
     * Runs on the camera callback. It records the interval since the previous frame into the
     * 20-slot ring, stores the average in faceInfo.cameraTime, then copies the frame for the
     * detector.
     */
    private void onPreview(byte[] data) {
        long timeAfter = System.currentTimeMillis();
        cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] = (int) (timeAfter - cameraTimeBefore);
        cameraTimeBefore = timeAfter;
        cameraUseTimeIndex++;
        int cameraTime = 0;
        for (int i : cameraUseTime
                ) {
            cameraTime += i;
        }
        // faceInfo is created on the first frame. Since data is allocated in this same method, the
        // detector's check for non-null data also ensures faceInfo exists.
        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = cameraTime * 1f / cameraUseTime.length;
        if (frameIndex == Integer.MAX_VALUE) {
            frameIndex = threadIndex = 0;
        }
        if (this.data == null) {
            this.data = new byte[data.length];
        }
        // Copying and bumping frameIndex under lockObject means faceDet, which holds the same
        // lock, always sees a whole frame.
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(data, 0, this.data, 0, data.length);
            copyPreViewData(data);
        }

    }

    /**
     * Keeps the last five frames, storing the camera's array references rather than copies. While
     * fewer than five are held, the next key is appended. After that, entries shift down one key
     * and the newest goes into key 4. Example: keys 0-4 hold f1..f5; when f6 arrives they hold
     * f2..f6.
     */
    private void copyPreViewData(byte[] data) {
        if (sparseArray.size() < 5) {
            sparseArray.put(sparseArray.size(), data);
        } else {
            for (int i = 0; i < sparseArray.size(); i++) {
                if (i < sparseArray.size() - 1) {
                    sparseArray.put(i, sparseArray.get(i + 1));
                } else {
                    sparseArray.put(i, data);
                }
            }
        }

    }


    /**
     * 检测相机权限， 打开相机
     *
     * @param holder
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openCamera(SurfaceHolder holder) {
        // When a permission request is issued, the method returns at once; onPermissionSucceed
        // calls openCamera again later. Audio permission is checked separately, and a refusal
        // shows the denial dialog.
        boolean permissionRequested = PermissionTool.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);

        if (permissionRequested) {
            return;
        } else if (!AudioUtil.checkAudioPermission()) {
            showPermissionDeniedDialog(Manifest.permission.RECORD_AUDIO);
            return;
        }

        // Both guards stop a second camera from being opened while one is already held.
        if (isCameraOpen) {
            return;
        }
        if (mCamera != null) {
            return;
        }
        try {
            int cameraCount = Camera.getNumberOfCameras();   //得到摄像头的个数
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Takes the first front-facing camera. If there is none, camera 0 is used, with the
            // orientation of the last CameraInfo checked.
            for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);   //得到每一个摄像头的信息
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)  //前置摄像头
                {
                    mCamera = Camera.open(cameraIndex);   //打开当前选中的摄像头
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open(0);
                mCamera.setDisplayOrientation(cameraInfo.orientation);

                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
            } else {
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
                // The front camera's display rotation is 360 minus the sensor orientation, so a
                // sensor at 270 is shown at 90.
                mCamera.setDisplayOrientation(360 - cameraInfo.orientation);
            }

            mCamera.setPreviewDisplay(holder);
            Camera.Parameters parameters = mCamera.getParameters();

            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            // Sizes are sorted by width, ascending, so the loop below picks the smallest 4:3 size
            // at least 640 wide. Example: from 320x240, 640x480 and 1280x720 it picks 640x480,
            // because 640*3 == 480*4 and 1280x720 is not 4:3.
            Collections.sort(sizeList, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width - rhs.width;
                }
            });

            for (Camera.Size size : sizeList) {
                if (size.width >= 640 && size.width * 3 == size.height * 4) {
                    previewSize = new Size(size.width, size.height);
                    break;
                }
            }

            // If no size matches, the camera's current preview size is used.
            if (previewSize == null) {
                Camera.Size size = parameters.getPreviewSize();
                previewSize = new Size(size.width, size.height);
            }

            // These dimensions are passed to faceDet and used by focusOnRect to map face
            // coordinates.
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // The preview's height/width ratio is compared with the view's width/height so the
            // portrait view keeps the camera's aspect. Only one side is enlarged. Example: preview
            // 640x480 gives 0.75; a view 720x1080 gives 0.667, so the width becomes 1080*0.75 =
            // 810.
            if ((previewSize.height / (previewSize.width * 1.0)) > (surfaceView.getWidth() / (surfaceView.getHeight() * 1.0))) {
                surfaceParams.width = (int) (surfaceView.getHeight() * (previewSize.height / (previewSize.width * 1.0)));
            } else {
                surfaceParams.height = (int) (surfaceView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
            }

            // These sizes feed createClipRect, which runs later inside initSdk.
            surfaceHeight = surfaceParams.height;
            surfaceWidth = surfaceParams.width;
            surfaceView.setLayoutParams(surfaceParams);
            int[] localTip = new int[2];
            tipLayout.getLocationOnScreen(localTip);
            ULog.i(TAG, "location x " + localTip[0]);
            ULog.i(TAG, "location y " + localTip[1]);
            int[] localAgree = new int[2];
            layout_agree_bottom.getLocationOnScreen(localAgree);

            RelativeLayout.LayoutParams recordLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The record area starts 11/12 of the overlay's height below the tip layout's top. Its
            // height runs down to the bottom agreement layout, less 1.3 times that layout's
            // height.
            recordLayoutParams.topMargin = localTip[1] + surfaceViewOver.getHeight() * 11 / 12;
            recordLayoutParams.height = (int) (localAgree[1] - recordLayoutParams.topMargin - layout_agree_bottom.getHeight() * 1.3);

            recordLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutRecord.setLayoutParams(recordLayoutParams);

            int[] local = new int[2];
            surfaceViewOver.getLocationOnScreen(local);
            ULog.i(TAG, "y " + local[1]);

            FrameLayout.LayoutParams agreeTopLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            agreeTopLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The top agreement layout sits below the overlay, with a gap of half the bottom
            // agreement layout's height.
            agreeTopLayoutParams.topMargin = local[1] + surfaceViewOver.getHeight() + layout_agree_bottom.getHeight() / 2;

            layout_agree_top.setLayoutParams(agreeTopLayoutParams);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int)getResources().getDimension(R.dimen.margin_50);
            layoutPreview.setLayoutParams(layoutParams);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // NV21 frames are what onPreview copies and faceDet reads, together with mPreviewWidth
            // and mPreviewHeight.
            parameters.setPreviewFormat(ImageFormat.NV21);
            //修改聚焦模式
            mCamera.setParameters(parameters);
            // Continuous focus is set in its own try, so a camera that rejects it still starts its
            // preview.
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Order matters: the preview starts, SDK init begins asynchronously, frames begin to
            // arrive, then the detector starts; the detector skips frames until init is done.
            mCamera.startPreview();

            isCameraOpen = true;
            initSdk();
            mCamera.setPreviewCallback(previewCallback);
            startDetThread();
            disagree(checkBox);

        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null)
                mCamera.release();
            mCamera = null;


            LogBean.BodyBean bean = LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail));
            LogEngine.addLiveLog(bean, 1);

            if(firstCameraFail){
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            }else {
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }

        }
    }

    private void releaseCamera() {
        // Clearing isSmileRunning ends the lip thread's loop at its next pass.
        isCameraOpen = false;
        isSmileRunning = false;
        try {
            if (mCamera != null) {
                // The callback is removed before stopPreview, so no frame reaches onPreview while
                // the camera is being released.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
        }
    }


    /**
     * release() is called only when initialisation finished. A half-initialised instance is just
     * dropped. The frame lock keeps the detector and lip threads from using it while it goes.
     */
    public static void releaseSdk() {
        synchronized (lockObject) {
            if (mSdk != null) {
                if (isFaceInitialize) {
                    mSdk.release();
                    isFaceInitialize = false;
                }
                mSdk = null;
            }
        }

    }

    /**
     * Limits a value to the -1000..1000 range used by Camera.Area.
     */
    private int clamp(int value) {
        if (value > 1000) {
            return 1000;
        } else if (value < -1000) {
            return -1000;
        }
        return value;
    }

    private long beforeAutoFocusTime = 0;

    /**
     * Runs at most once per 1500 ms. It maps a face rectangle from preview pixels to camera area
     * coordinates, swapping axes for the rotated preview, and sets macro focus with a metering
     * area if the camera supports one.
     */
    protected void focusOnRect(Rect rect) {
        long currTime = System.currentTimeMillis();
        if ((currTime - beforeAutoFocusTime) <= 1500) {
            return;
        }
        beforeAutoFocusTime = currTime;
        mAutoFocusStartedAt = currTime;
        // Integer math, multiplying before dividing. Example with preview 640x480 and rect.top
        // 200: 200*2000/640 - 1000 = -375. Results outside the range are clamped below.
        int left = rect.top * 2000 / mPreviewWidth - 1000;
        int top = rect.right * 2000 / mPreviewHeight - 1000;
        int right = rect.bottom * 2000 / mPreviewWidth - 1000;
        int bottom = rect.left * 2000 / mPreviewHeight - 1000;
        left = clamp(left);
        top = clamp(top);
        right = clamp(right);
        bottom = clamp(bottom);
        try {
            if (mCamera != null) {
                Camera.Parameters cameraPara = mCamera.getParameters();
                cameraPara.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                if (cameraPara.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<>();
                    Rect areaRect = new Rect(left, top, right, bottom);
                    areas.add(new Camera.Area(areaRect, 1000));
                    cameraPara.setMeteringAreas(areas);
                }
                mCamera.setParameters(cameraPara);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onPreLipDetect() {
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.live_progress_title));
    }

    /**
     * Success needs a successful response with both hack_result and voice_result equal to "true".
     * It returns code 13 to the host and stops all loops. Any other outcome shows the matching tip
     * and restarts; a JSONException skips the restart.
     */
    @Override
    public void onPostLipDetect(BaseResponse response) {
        mHost.toggleLoading(false);
        try {
            JSONObject jsonObject = new JSONObject(response.toJson());
            String hackResult = jsonObject.optString("hack_result");
            String voiceResult = jsonObject.optString("voice_result");
            if (response.isSuccess()) {
                if ("true".equals(hackResult) && "true".equals(voiceResult)) {
                    mHost.optionBack(13, response.toJson());
                    isLiveSucceed = true;
                    isRunning = false;
                    isSmileRunning = false;
                    isStart = false;
                    return;
                } else if (!"true".equals(hackResult)) {
                    showDistanceTip(getResources().getString(R.string.super_live_lip_hack_detect_fail));
                } else {
                    showDistanceTip(getResources().getString(R.string.super_live_lip_voice_detect_fail));
                }
            } else {
                showDistanceTip(FormatMessage.getInstance().formatMessage(response));
            }
            restart();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreSendBestLiving() {
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.live_progress_title));
    }

    /**
     * Second step of the upload chain: the stored photo filename is kept for lipDetect, then the
     * recorded WAV file is sent. On failure it shows a tip, hides loading and restarts.
     */
    @Override
    public void onPostSendBestLiving(BaseResponse response) {
        if (response.isSuccess()) {
            SendFileResponse sendFileResponse = gson.fromJson(response.toJson(), SendFileResponse.class);
            living_photo = sendFileResponse.filename;
            //在这里发送录音
            presenter.sendAudio(AudioUtil.getInstance().getWavFile());
        } else {
            showDistanceTip(FormatMessage.getInstance().formatMessage(new BaseResponse(BaseResponse.ResponseError.LIVE_LIP_UPLOAD_FAILED)));
            mHost.toggleLoading(false);
            restart();
        }
    }


    @Override
    public void onPreSendAudio() {
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.live_progress_title));
    }

    /**
     * Third step: once the voice filename is stored, photo, voice and valid_code go to the lip
     * check. A failed upload restarts as in the photo step.
     */
    @Override
    public void onPostSendAudio(BaseResponse response) {
        if (response.isSuccess()) {
            SendFileResponse sendFileResponse = gson.fromJson(response.toJson(), SendFileResponse.class);
            living_voice = sendFileResponse.filename;
            //发送参数
            presenter.lipDetect(living_photo, living_voice, valid_code);
        } else {
            showDistanceTip(FormatMessage.getInstance().formatMessage(new BaseResponse(BaseResponse.ResponseError.LIVE_LIP_UPLOAD_FAILED)));
            mHost.toggleLoading(false);
            restart();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // isActionActive gates the no-face toast. Clearing isSmileRunning stops the lip thread,
        // while the detector keeps running until isRunning is cleared.
        isActionActive = false;
        isSmileRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loops are stopped before the SDK is released, and the SDK is released before the
        // camera. The preview size is logged, then the best bitmap is recycled.
        isRunning = false;
        isSmileRunning = false;
        isStart = false;
        ToastUtil.cancel();
        LLog.clearLogCache();
        releaseSdk();
        releaseCamera();
        LogBean.BodyBean pixelBean = LogBeanFactory.getBodyBean("originalPixel", LogEnum.LogLevel.I, "size", mPreviewWidth + "x" + mPreviewHeight);
        LogEngine.addLiveLog(pixelBean, 1);
        LogBean.BodyBean closedBean = LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed");
        LogEngine.addLiveLog(closedBean, 1);
        if (bestBitmap != null && bestBitmap.bitmap != null) {
            bestBitmap.bitmap.recycle();
            bestBitmap.bitmap = null;
            bestBitmap = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActionActive = true;

        // The surface callback is registered again on every resume.
        surfaceView.getHolder().addCallback(callback);
        if (!mIsStarted) {
            mIsStarted = true;
        }
    }

    @Override
    public void onPermissionSucceed() {
        // Called after permissions are granted; it retries the camera open that openCamera skipped
        // while the request was pending.
        openCamera(surfaceView.getHolder());
        onResume();
    }

    /**
     * When true, the next FACE_HAS shows the record layouts and clears it. agreeChange(false) and
     * FACE_ERROR set it again.
     */
    private boolean isHasFaceChange;
    /**
     * Frames with a face outside the size range add one to these counters. A frame in range does
     * not reset them; each is set back to 0 only when it reaches 15 and posts its tip.
     */
    private int max_face_count = 0, min_face_count = 0;

    private boolean faceSizeNormal = true;

    /**
     * Detector loop on "NativeFaceThread". It processes the latest frame whenever frameIndex has
     * moved past threadIndex, and otherwise sleeps 5 ms. It skips the frame while mSdk is null or
     * not yet initialized, as before the background init thread has finished, and ends at its next
     * pass once a newer detector thread has started.
     */
    @Override
    public void run() {
        // Each detector thread starts a fresh lip thread, which replaces any earlier one.
        startSmileDetect();
        // The loop ends when isRunning is cleared, or when startDetThread has made a newer thread
        // detThread.
        while (isRunning && detThread == Thread.currentThread()) {
            if (threadIndex < frameIndex && data != null) {
                long timeAfter = System.currentTimeMillis();
                useTime[useTimeIndex % useTime.length] = (int) (timeAfter - timeBefore);
                timeBefore = timeAfter;
                useTimeIndex++;
                int sum = 0;
                for (int i : useTime) {
                    sum += i;
                }
                // faceInfo is non-null here because data is set only after onPreview has created
                // faceInfo.
                faceInfo.frameTime = sum * 1f / useTime.length;
                // Jumping to frameIndex skips frames that came in during the last detection, so
                // only the newest is processed.
                threadIndex = frameIndex;
                synchronized (lockObject) {
                    if (mSdk == null || !isFaceInitialize) {
                        // continue leaves the synchronized block and frees the lock. threadIndex
                        // has already moved on, so this frame is not retried.
                        continue;
                    }
                    boolean isBackGround = isStart && isDetecting;

                    // The flag is true only while a recording session is active, that is when
                    // isStart and isDetecting both hold.
                    mSdk.faceDet(data, mPreviewWidth, mPreviewHeight, faceInfo, isBackGround);
                    // The focus area is the face square shrunk by 10 px on each side.
                    focusOnRect(new Rect(faceInfo.faceX + 10, faceInfo.faceY + 10,
                            faceInfo.faceX + faceInfo.faceSize - 10, faceInfo.faceY + faceInfo.faceSize - 10));
                    faceInfo.errorString = "";
                    if (faceInfo.faceCount == 0) {
                        faceInfo.errorString = "检测过程中请保持不动";
                    } else if (faceInfo.faceCount > 1) {
                        ULog.i(TAG, "检测到多人脸");
                        faceInfo.errorString = getStringSafely(R.string.super_live_max_faces);
                        multiFaceCount++;
                        // FACE_ERROR is posted on every fifth multi-face frame. Frames with one
                        // face do not reset this counter.
                        if (multiFaceCount == 5) {
                            multiFaceCount = 0;
                            handler.sendEmptyMessage(FACE_ERROR);
                        }
                        hasMultiFace = true;
                    } else {

                        hasMultiFace = false;
                        //可调参数,可调大一点
                        if (faceInfo.hasFace) {
                            // The face side is compared with the preview height. Example: faceSize
                            // 300 over height 480 is 0.625, above the 0.6 maximum, so it counts as
                            // too close; 180/480 = 0.375 counts as too far.
                            float pers = faceInfo.faceSize / (mPreviewHeight * 1f);

                            if (pers > MAX_FACE_SIZE_PERCENT) {
                                max_face_count++;
                                faceSizeNormal = false;
                                if (max_face_count >= 15) {
                                    handler.sendEmptyMessage(FACE_MAX_OUT);
                                    max_face_count = 0;
                                }
                            } else if (pers < MIN_FACE_SIZE_PERCENT) {
                                min_face_count++;
                                faceSizeNormal = false;
                                if (min_face_count >= 15) {
                                    handler.sendEmptyMessage(FACE_MIN_OUT);
                                    min_face_count = 0;
                                }
                            } else {
                                faceSizeNormal = true;
                            }
                        }
                        // FACE_HAS is posted on every frame where the face is present and facing
                        // the screen.
                        if (faceInfo.hasFace && faceInfo.isFaceToScreen) {
                            handler.sendEmptyMessage(FACE_HAS);
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Counts down from the count set by startRecord, 5 in practice. Each second it lowers count
     * and posts FACE_COUNT_DOWN, then posts FACE_COUNT_END, which calls stopRecord. If restart
     * interrupts the thread, no FACE_COUNT_END is sent.
     */
    private Runnable mCountRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < 5; i++) {
                    Thread.sleep(1000);
                    count--;
                    handler.sendEmptyMessage(FACE_COUNT_DOWN);
                }
                handler.sendEmptyMessage(FACE_COUNT_END);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Works only when the agreement box is checked. Setting isLipDetecting lets the lip thread run
     * lipDetect, and audio recording runs alongside a 5000 ms animation and the countdown thread.
     */
    private void startRecord() {
        if (checkBox.isChecked()) {
            count = 5;
            isDetecting = true;
            isStart = true;
            isLipDetecting = true;
            changeRecordButtonState(false);
            changeRecordButtonUI(false);
            tvNumberCount.setText(String.valueOf(count));
            circleAnimationView.setDuration(count * 1000);
            circleAnimationView.start();
            AudioUtil.getInstance().startRecord();
            timeCountDownThread = new Thread(mCountRunnable);
            timeCountDownThread.start();
            hideAgreeLayout(2);
            isRecording = true;
        }
    }


    @Override
    public void agreeChange(boolean agree) {
        // Agreeing starts detection and launches the detector if it is not running. Revoking stops
        // the session, hides the record UI and resets isHasFaceChange, so the UI reappears on the
        // first FACE_HAS after agreeing again.
        super.agreeChange(agree);
        ULog.i(TAG, "agreeChange " + agree);
        isAgreement = agree;
        checkBox.setChecked(agree);
        checkBoxTop.setChecked(agree);
        if (agree) {
            maskBackground.setVisibility(View.INVISIBLE);
            layout_agree_top.setVisibility(View.INVISIBLE);
            layout_agree_bottom.setVisibility(View.VISIBLE);
            agreeCurrentTime = System.currentTimeMillis();
            start();
            if (!isRunning) {
                startDetThread();
            }
        } else {
            isStart = false;
            isHasFaceChange = true;
            maskBackground.setVisibility(View.VISIBLE);
            layoutRecordButton.setVisibility(View.INVISIBLE);
            layoutRecordNumber.setVisibility(View.INVISIBLE);
            layoutRecord.setVisibility(View.INVISIBLE);

            layout_agree_top.setVisibility(View.VISIBLE);
            layout_agree_bottom.setVisibility(View.INVISIBLE);
            mHost.processing = false;
            ULog.i(TAG, "agree change process end ");
        }
    }

    /**
     * Clears both counters, unmasks the preview and sets isStart and isDetecting. The preview
     * callback and the detector's background flag depend on these two flags.
     */
    private void start() {
        faceOutTimes = 0;
        timeOutTimes = 0;
        maskBackground.setVisibility(View.GONE);
        isStart = true;
        isDetecting = true;
        if (!mHost.isInitAgree)
            agreeCurrentTime = System.currentTimeMillis();
    }

    private boolean isChangeMicrophone;

    /**
     * Cancels the current recording without touching isStart or isDetecting. Pending countdown
     * messages are removed and the countdown thread is interrupted, so no late FACE_COUNT_END
     * triggers stopRecord. The digits are redrawn unless several faces were seen.
     */
    private void restart() {
        faceOutTimes = 0;
        handler.removeMessages(FACE_COUNT_DOWN);
        handler.removeMessages(FACE_COUNT_END);
        lipBitmaps.clear();
        isLipDetecting = false;
        changeRecordButtonUI(true);
        changeRecordButtonState(true);
        AudioUtil.getInstance().stopRecord();
        if (!hasMultiFace) {
            resetRandom();
        }
        textViewTest.setText("唇动次数：0");

        if (timeCountDownThread != null) {
            timeCountDownThread.interrupt();
            timeCountDownThread = null;
        }
    }

    /**
     * Ends recording and judges the collected lip bitmaps. The minimum count depends on the hack
     * level: level 1 needs 4, level 3 needs 2, any other level needs 3. With enough bitmaps, a
     * random one is saved through the host and uploaded, starting the upload chain; otherwise a
     * tip is shown and the session restarts.
     */
    private void stopRecord() {
        changeRecordButtonState(true);
        changeRecordButtonUI(true);
        AudioUtil.getInstance().stopRecord();
        isDetecting = false;
        isStart = false;
        isLipDetecting = false;
        isRecording = false;
        //自动选择一帧录制
        int hack_level = mLivingLipComponent.getHackLevel();
        boolean conditionFit = true;
        int index = 0;
        if (hack_level == 1) {
            if (lipBitmaps.size() < 4) {
                conditionFit = false;
            }
        } else if (hack_level == 3) {
            if (lipBitmaps.size() < 2) {
                conditionFit = false;
            }
        } else {
            if (lipBitmaps.size() < 3) {
                conditionFit = false;
            }
        }
        if (conditionFit) {
            // Example: Math.random() = 0.57 gives 57 % 5 = 2 with five bitmaps.
            index = (int) (Math.random() * 100) % lipBitmaps.size();
            ULog.i(TAG, "index: " + index);
            Bitmap bitmap = null;
            if (index < lipBitmaps.size()) {
                bitmap = lipBitmaps.get(index);
            } else {
                bitmap = lipBitmaps.get(lipBitmaps.size() / 2);
            }
            changeMicrophone();
            mHost.bitmap2Bytes(bitmap, "sdk_living_lip_photo");
            presenter.sendBestLiving(bitmap);
        } else {
            showDistanceTip(getResources().getString(R.string.super_live_lip_movement_detect_fail));
            restart();
        }
    }

    /**
     * Greys out and disables the record button while the uploads run.
     */
    private void changeMicrophone() {
        ibRecord.setEnabled(false);
        ibRecord.setClickable(false);
        ibRecordBackground.setEnabled(false);
        ibRecordBackground.setClickable(false);
        ibRecordBackground.setBackgroundResource(R.drawable.udcredit_shape_record_grey);
        tvRecordStart.setVisibility(View.INVISIBLE);
    }

    /**
     * The button is usable only when a face is present and enable is true. Its colour and label
     * follow face presence alone.
     */
    private void changeMicrophoneState(boolean hasFace,boolean enable){
        ULog.i(TAG, "changeMicrophoneState enable: " + enable);
        ibRecord.setEnabled(hasFace && enable);
        ibRecord.setClickable(hasFace && enable);
        ibRecordBackground.setEnabled(hasFace && enable);
        ibRecordBackground.setClickable(hasFace && enable);
        ibRecordBackground.setBackgroundResource(hasFace? R.drawable.udcredit_shape_record_blue : R.drawable.udcredit_shape_record_grey);
        tvRecordStart.setVisibility(hasFace ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * change the record button state
     *
     * @param enable is or not use record button
     */
    private void changeRecordButtonState(boolean enable) {

        // Before the first frame faceInfo is null, so the button stays disabled.
        boolean hasFace = faceInfo != null && faceInfo.hasFace;
        tvRecordStart.setEnabled(hasFace && enable);
        tvRecordStart.setClickable(hasFace && enable);
        layoutRecordButton.setEnabled(hasFace && enable);
        layoutRecordButton.setClickable(hasFace && enable);
        changeMicrophoneState(hasFace, enable);
    }


    /**
     * Creates the LLFace_Live folder on external storage if needed, then writes the bitmap as PNG
     * at quality 100 to a file named with the current milliseconds.
     */
    private void saveBitmap(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), "LLFace_Live");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until mSdk exists. Otherwise the SDK video goes to a folder for the current
     * date under LLface, named with the date and time plus "_ll_live".
     */
    private void saveVideo() {
        if (mSdk == null) {
            Log.w(TAG, "onClick: sdk 未初始化");
            return;
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LLface/" + DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String name = DateFormat.format("yyyyMMdd HHmmss", new Date()).toString() + "_ll_live";
        File file = new File(path);
        if (!file.exists()) {
            boolean created = file.mkdirs();
            Log.i(TAG, "onClick: mkdirs " + created);
        }
        mSdk.saveVideo(path + "/" + name);
        ToastUtil.show(getActivity(), "save success");
    }


    /**
     * Storing the new thread in detThread before it starts makes any older detector loop end at
     * its next check.
     */
    private void startDetThread() {
        isRunning = true;
        Thread thread = new Thread(this);
        thread.setName("NativeFaceThread");
        detThread = thread;
        thread.start();
    }


    /**
     * Polls about every 5 ms while a frame is pending and lip detection is active, otherwise every
     * 10 ms. It does not advance threadIndex, so it can see the same frame again. A result of 1
     * posts FACE_LIP_SUCCESS.
     */
    private class SmileRunnable implements Runnable {


        @Override
        public void run() {
            while (isSmileRunning && mSmileRunnable == this) {
                try {
                    if (threadIndex < frameIndex && isLipDetecting) {
                        Thread.sleep(5);
                        // A released SDK ends this thread rather than waiting.
                        if (mSdk == null) {
                            return;
                        }
                        int mouthResult;
                        // The null check is repeated under the lock because releaseSdk may clear
                        // mSdk between the first check and here.
                        synchronized (lockObject) {
                            mouthResult = mSdk != null ? mSdk.lipDetect(lipLLBitmap, Bitmap.Config.ARGB_8888) : 0;
                        }
                        ULog.i(TAG, "lip detect result: " + mouthResult);

                        if (mouthResult == 1) {
                            handler.sendEmptyMessage(FACE_LIP_SUCCESS);
                        }
                    } else {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * This restarts the lip loop by clearing the flag and starting a new thread. An older thread
     * ends at its next pass, since it is no longer mSmileRunnable.
     */
    private void startSmileDetect() {
        // Clearing the flag and the reference makes the old loop's condition fail before the new
        // runnable is set.
        if (mSmileRunnable != null) {
            isSmileRunning = false;
            mSmileRunnable = null;
        }
        isSmileRunning = true;
        mSmileRunnable = new SmileRunnable();
        new Thread(mSmileRunnable).start();
    }

    private long timeBefore;

    /**
     * Created on the main thread, so every message from the camera, detector, lip and countdown
     * threads is handled there.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FACE_COUNT_DOWN:
                    // At 0 the last number stays on screen, since FACE_COUNT_END follows right
                    // after.
                    if (count != 0) {
                        tvNumberCount.setText(String.valueOf(count));
                    }
                    break;
                case FACE_LIP_SUCCESS:
                    // Keeps a sliding window of at most lipBitmapMax bitmaps, removing from the
                    // front.
                    if (lipBitmaps.size() >= lipBitmapMax) {
                        lipBitmaps.remove(0);
                    }
                    lipBitmaps.add(lipLLBitmap.bitmap);
                    break;
                case FACE_COUNT_END:
                    stopRecord();
                    break;
                case FACE_ERROR:
                    restart();
                    // A restart during detection pauses detection for 100 ms, until FACE_RESTART.
                    // The microphone and record-UI flags make the next FACE_HAS restore the
                    // button.
                    if(isDetecting){
                        isDetecting = false;
                        isRestarting = true;
                        isChangeMicrophone = true;
                        isHasFaceChange = true;
                        handler.sendEmptyMessageDelayed(FACE_RESTART, 100);
                    }
                    ULog.i(TAG, "error message " + faceInfo.errorString);
                    // With an empty errorString, the tip is skipped.
                    if (TextUtils.isEmpty(faceInfo.errorString)) {
                        return;
                    }
                    showDistanceTip(faceInfo.errorString);
                    break;
                case FACE_OUT:
                    faceOutTimes++;
                    // Lost-face handling reuses FACE_ERROR, and also shows the failed icon in
                    // place of the tip.
                    Message errorMsg = handler.obtainMessage(FACE_ERROR);
                    errorMsg.arg1 = 3;
                    handler.sendMessage(errorMsg);
                    iv_identify.setImageResource(R.drawable.udcredit_ic_identify_failed);
                    iv_identify.setVisibility(View.VISIBLE);
                    tipLayout.setVisibility(View.INVISIBLE);
                    break;
                case FACE_EXIT:
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    BaseResponse res = null;
                    // Only an arg1 matching one of the two codes reports failure; any other value
                    // returns without doing anything.
                    switch (msg.arg1) {
                        case FACE_ERROR:
                            res = new BaseResponse(BaseResponse.ResponseError.LIVE_OVER_TIMES);
                            break;

                        case FACE_OUT:
                            res = new BaseResponse(BaseResponse.ResponseError.LIVE_FACE_OUT);
                            break;
                        default:
                            break;
                    }
                    if (res == null) {
                        return;
                    }
                    onFail(new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT).toJson());

                    LogBean.BodyBean bean = LogBeanFactory.getBodyBean("liveException", LogEnum.LogLevel.E, "msg", "face_exit", "ret_code", res.getRet_code());
                    LogEngine.addLiveLog(bean, 1);
                    break;
                case FACE_BEST_FAIL:
                    ToastUtil.show(mHost, "有点模糊\n调整角度试一下,不要背光哦", Toast.LENGTH_SHORT);
                    bean = LogBeanFactory.getBodyBean("face_best_fail", LogEnum.LogLevel.E, "msg","fail");
                    LogEngine.addLiveLog(bean, 1);
                    break;
                case FACE_GET_FAIL:
                    if (isActionActive) {
                        bean = LogBeanFactory.getBodyBean("face_get_fail", LogEnum.LogLevel.E, "msg", "fail");
                        LogEngine.addLiveLog(bean, 1);
                        ToastUtil.show(mHost, "没有检测到脸\n请保持光线充足，脸部对准框框哦", Toast.LENGTH_SHORT);
                    }
                    // Reposts itself every 5000 ms. FACE_HAS and FACE_EXIT remove it.
                    handler.sendEmptyMessageDelayed(FACE_GET_FAIL, 5000);
                    break;
                case FACE_MAX_OUT:
                    showDistanceTip(getStringSafely(R.string.super_live_lip_too_close_camera));
                    break;
                case FACE_MIN_OUT:
                    showDistanceTip(getStringSafely(R.string.super_live_too_fast_camera));
                    break;
                case FACE_RESTART:
                    isDetecting = true;
                    isRestarting = false;
                    break;
                case FACE_HAS:

                    // Removing FACE_GET_FAIL and FACE_MIN_OUT cancels pending no-face and too-far
                    // messages once a face is seen.
                    iv_identify.setVisibility(View.INVISIBLE);
                    tipLayout.setVisibility(View.VISIBLE);
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    if (isAgreement && isHasFaceChange) {
                        layoutRecord.setVisibility(View.VISIBLE);
                        layoutRecordButton.setVisibility(View.VISIBLE);
                        layoutRecordNumber.setVisibility(View.VISIBLE);
                        isHasFaceChange = false;
                    }
                    if (isChangeMicrophone) {
                        changeMicrophoneState(faceInfo != null && faceInfo.hasFace, true);
                        isChangeMicrophone = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
        }
    };


    /**
     * Shows the tip, then hides it 1500 ms later through a handler on the calling thread.
     */
    private void showDistanceTip(String tip) {
        tvLongTimeTip.setVisibility(View.VISIBLE);
        tvLongTimeTip.setText(tip);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
            }
        }, 1500);
    }


    @Override
    public void onDetectChange(boolean detect) {
        super.onDetectChange(detect);
        ULog.i(TAG, "onDetectChange: " + detect);
        this.isDetecting = detect;
        this.isStart = detect;
        this.isLipDetecting = detect;
        if (!detect) {
            faceOutTimes = 0;
            handler.removeMessages(FACE_COUNT_DOWN);
            handler.removeMessages(FACE_COUNT_END);
            lipBitmaps.clear();
            isLipDetecting = false;
            changeRecordButtonUI(true);
            changeMicrophone();
            AudioUtil.getInstance().stopRecord();
            if (timeCountDownThread != null) {
                timeCountDownThread.interrupt();
                timeCountDownThread = null;
            }
        } else {
            changeRecordButtonState(true);
            resetRandom();
        }
    }


    /**
     * Swaps between the record button and the countdown number with its animation; the animation
     * is stopped only when the button returns.
     */
    private void changeRecordButtonUI(boolean showRecordButton) {
        tvNumberCount.setVisibility(showRecordButton ? View.INVISIBLE : View.VISIBLE);
        circleAnimationView.setVisibility(showRecordButton ? View.INVISIBLE : View.VISIBLE);
        ibRecord.setVisibility(showRecordButton ? View.VISIBLE : View.INVISIBLE);
        ibRecordBackground.setVisibility(showRecordButton ? View.VISIBLE : View.INVISIBLE);
        tvRecordStart.setVisibility(showRecordButton ? View.VISIBLE : View.INVISIBLE);
        if (showRecordButton) {
            circleAnimationView.stop();
        }

    }


    /**
     * Draws distinct digits 0-9 into an insertion-ordered set until six are held, which always
     * ends since ten digits exist.
     */
    private void resetRandom() {
        randoms.clear();
        Set<Integer> set = new LinkedHashSet<>();
        while (set.size() < tvNumbers.size()) {
            set.add((int) (Math.random() * 10));
        }
        randoms.addAll(set);
        // Dropping the first digit and appending 8, which was absent, keeps all six distinct.
        // Example: {3,1,7,0,5,2} becomes {1,7,0,5,2,8}, then is shuffled.
        if (!randoms.contains(8))//如果列表中不包含数字8，则去掉第一个数字并加入8
        {
            randoms.remove(0);
            randoms.add(8);
        }
        Collections.shuffle(randoms);
        StringBuilder code = new StringBuilder();
        String number;
        for (int i = 0; i < tvNumbers.size(); i++) {
            number = String.valueOf(randoms.get(i));
            code.append(number);
            tvNumbers.get(i).setText(number);
        }
        valid_code = code.toString();
    }


}
