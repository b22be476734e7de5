/*
 * Runs a camera-based liveness check. Once the agreement is accepted, it opens the front camera
 * and copies each NV21 preview frame into a shared buffer. A background detection thread, plus a
 * smile thread, feeds that buffer to the FaceAr engine under lockObject: first to collect sharp
 * face crops and choose a best image, then to judge the current step of a randomized action list.
 * Results are posted to a main-thread Handler, which starts, passes, fails or restarts steps
 * through onEndLiving. Each passed step's frame is uploaded; after the last step the best image is
 * uploaded, a summary is submitted and the outcome goes back through mHost.optionBack. The camera,
 * with its view sizes, must be set up before the engine is built, and frames reach the detector
 * only after Start is tapped.
 */
package com.lorritor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.AsyncTaskRegistry;
import com.lorritor.api.AuthBuilder;
import com.lorritor.LivenessNetworkClient;
import com.lorritor.component.LivingComponent;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperBean;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.BitmapUtil;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.FVSdk;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.widget.CircleSurfaceView;
import com.lorritor.widget.CircleSurfaceViewOver;
import com.google.gson.Gson;
import com.garlevel.face.FaceAr;
import com.garlevel.face.FaceInfo;
import com.garlevel.face.ImageUtil;
import com.garlevel.face.LLBitmap;
import com.garlevel.face.LLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频活体认证一级页面
 */
public class LivenessFragment extends BaseFragment implements Runnable {

    private static final String TAG = LivenessFragment.class.getSimpleName();
    /**
     * Message codes for the main-thread handler; FACE_ERROR, FACE_OUT and FACE_TIMEOUT also serve
     * as arg1 values for FACE_EXIT.
     */
    private static final int FACE_SUCCESS = 10001; //动作成功
    private static final int FACE_ERROR = 10002;//动作失败
    private static final int FACE_NEXT = 10003;
    private static final int FACE_START = 10004;
    private static final int FACE_BEST = 10005;//预处理成功
    private static final int FACE_TIMEOUT = 10006;
    private static final int FACE_OUT = 10007;
    private static final int FACE_EXIT = 10009;
    private static final int FACE_BEST_FAIL = 10011;//人脸挑选失败
    private static final int FACE_GET_FAIL = 10012;//人脸检测失败
    private static final int FACE_MAX_OUT = 10014;//人脸过大
    private static final int FACE_MIN_OUT = 10015;//人脸过小
    /**
     * Per-action limit: while an action is being detected, more than 10 000 ms since
     * actionStartTime triggers FACE_TIMEOUT.
     */
    private static final long TIME_OUT = 10 * 1000;
    /**
     * Also the window, counted from a face first being seen, in which only high-clarity crops
     * count toward the best image; 500 ms past it the selection is forced to finish.
     */
    private static final long BEST_FAILED_TIME_OUT = 3000;//选最佳图最大时间
    //语音播报类型
    private static final int media_id_smile = 12;
    private static final int media_id_blink = 13;
    private static final int media_id_left = 14;
    private static final int media_id_right = 15;
    private static final int media_id_left_right = 16;
    /**
     * Only this prompt is limited by startCount; the action prompts load every time they are
     * requested.
     */
    private static final int media_id_start = 11;
    /**
     * A crop scoring at or above this counts at once toward the five best-image crops; scores from
     * NORMAL up to here count only after the selection window.
     */
    private static final float HIGH_CLARITY_VALUE = 15;//高清晰值
    private static final float NORMAL_CLARITY_VALUE = 10;//正常最低值
    /**
     * Set only after the engine's init returns; releaseSdk and both worker threads check it before
     * touching mSdk.
     */
    private static boolean isFaceInitialize = false;
    /**
     * Static, so one engine is shared by all instances; initSdkOnly replaces it and releaseSdk
     * drops it.
     */
    private static FaceAr mSdk;
    /**
     * Serializes engine creation in initSdkOnly; frame copying and engine calls use lockObject.
     */
    private static final Object syncObject = new Object();//同步锁
    /**
     * Public counters reset by start() and on each passed action; the handler increments them on
     * timeouts and face-out events.
     */
    public static int timeOutTimes = 0;
    public static int faceOutTimes = 0;
    /**
     * Face size as a fraction of preview height: above MAX counts toward the too-close tip, below
     * MIN turns a failed best-image pick into the too-small message. Example: with a
     * 480-pixel-high preview a 300-pixel face gives 0.625 and counts as too close.
     */
    public static float MAX_FACE_SIZE_PERCENT = 0.6f;
    public static float MIN_FACE_SIZE_PERCENT = 0.4f;
    /**
     * Zero until the first frame after Start arrives; that frame only sets it and is dropped, and
     * nothing here clears it again.
     */
    private long nextTime = 0;
    /**
     * Set when the camera opens successfully; superReal reports the milliseconds since then as
     * sdk_expend_time.
     */
    private long expendTimeStart = 0; //记录本地耗时
    /**
     * Time of the last accepted focus request; requests within 1500 ms of it are dropped.
     */
    private long beforeAutoFocusTime = 0;//自动对焦
    /**
     * The first camera failure shows the permission dialog; any later one ends the flow with an
     * authority error.
     */
    private boolean firstCameraFail = true;//第一次调用相机是否失败
    private long mLiveBegin; //活体认证开始时间
    private ImageView imageLive;
    /**
     * Chosen in openCamera; also the size used to decode the per-step frames in sendBitmap.
     */
    private Size previewSize;//预览尺寸
    private CircleSurfaceView surfaceView;
    /**
     * Sizes applied to the preview view's layout params in openCamera; createClipRect scales them
     * to preview pixels.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Loop flag for the detection threads; cleared on destroy and when the last action passes.
     */
    private boolean isRunning = false;//是否开启线程
    private Thread detThread;//the detection thread started last
    private CircleSurfaceViewOver surfaceViewOver;
    private TextView tvStart, tv_tip_start, tvLongTimeTip;
    private LinearLayout layout_agree_top_tip;

    private ImageView iv_identify;
    private View maskBackground;
    private CheckBox checkBox, checkBoxTop;
    private TextView tvIdentifyStep, tv_save;
    private RelativeLayout layout_agree, layout_agree_top;
    private FrameLayout tipLayout, layoutPreview;
    private long actionStartTime;               // 开始人脸动作时间
    /**
     * Cleared in onPause and set in onResume; it only gates the no-face toast.
     */
    private boolean isActionActive = true;
    /**
     * Set once the last action passes; after that failures are ignored in onEndLiving and
     * surfaceCreated no longer reopens the camera.
     */
    private boolean isLiveSucceed = false;
    /**
     * True until the first action tip is shown; FACE_BEST only starts the first action while it
     * holds.
     */
    private boolean isFirst = true;
    private boolean isCameraOpen = false;
    /**
     * Set by start(); the preview callback drops every frame while it is false, so detection sees
     * no frames before Start.
     */
    private boolean isStart = false;
    private boolean isRestart = false;
    /**
     * Set when the detection thread fires FACE_TIMEOUT, so each action times out once; FACE_START
     * clears it.
     */
    private boolean isActionTimeout = false;
    /**
     * True from FACE_START until the next FACE_ERROR; pose results and timeouts are only acted on
     * while it holds.
     */
    private boolean isDetecting = false;
    /**
     * Blocks pose results and face-loss events between a failure and the next FACE_START.
     */
    private boolean isRestarting = false;
    private boolean isSmileRunning;
    /**
     * Index of the current action in livingTypeArray and poses; reset to 0 when an action fails.
     */
    private int mPosition = 0;
    /**
     * Local failure count, sent as fail_times.
     */
    private int mLiveTimes = 0;//统计本地失败次数
    /**
     * 11 means no action is being timed; playActionTips stores the action's ordinal and
     * showLongTimeTip moves it to 10 after 10 s.
     */
    private int mLiveType = 11;//用于对比播报状态
    private LivingComponent mLivingComponent;
    /**
     * Incremented under lockObject for each copied frame. The detection thread works only when
     * this is ahead of threadIndex, so frames that arrive while one is being processed are
     * skipped, not queued.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int cameraUseTimeIndex = 0;
    /**
     * Count of crops accepted toward the best image; pose results are judged only once it reaches
     * CHECK_FIRST_IMAGE_COUNT, and FACE_ERROR resets it to 0.
     */
    private int hasFirstImage = 0;
    /**
     * Crops scoring from NORMAL_CLARITY_VALUE up to HIGH within the selection window; added to
     * hasFirstImage once the window passes with a usable best image.
     */
    private int hasFirstNormalImage = 0;
    /**
     * Frames with more than one face; every fifth one fails the action.
     */
    private int multiFaceCount;
    private int CHECK_FIRST_IMAGE_COUNT = 5;
    private int useTimeIndex = 0;
    private long timeBefore;
    private long cameraTimeBefore;
    private Camera mCamera;
    private FaceInfo faceInfo;
    private ImageButton ibRight;
    private boolean isMute; //是否是静音模式
    //语音播报
    private SoundPool mSoundPool;
    private int mLastSoundId; //要停止的播放id
    private boolean mIsStarted;
    private static final Object lockObject = new Object();

    /**
     * Ring buffers of the last 20 gaps between preview frames and between processed frames; their
     * averages go into faceInfo.cameraTime and faceInfo.frameTime.
     */
    private int[] cameraUseTime = new int[20];
    private int[] useTime = new int[20];
    private ArrayList<Action> mActions = new ArrayList<>();//活体动作日志
    private ArrayList<FVSdk.FVLivingType> livingTypeArray = new ArrayList<>();

    /**
     * One pass latch per action, sized with livingTypeArray; once true a slot stays true until the
     * list is rebuilt.
     */
    private ArrayList<Boolean> poses;
    /**
     * Latest preview frame, allocated once at the size of the first frame and overwritten under
     * lockObject; read by both worker threads.
     */
    private byte[] data;

    /**
     * Highest-scoring face crop so far; uploaded by sendLiving and compared with the current frame
     * after a blink.
     */
    private LLBitmap bestBitmap;
    // 截图rect
    private Rect clipBestRect;
    /**
     * Copy of the frame that passed each action, keyed by action index; onEndLiving removes it for
     * upload and a failure clears the map.
     */
    private Map<Integer, byte[]> faceByteList = new HashMap<>();

    private StringBuilder mAction = new StringBuilder();
    private StringBuilder mActionTime = new StringBuilder();
    /**
     * Maps each action's face value to its uploaded file name; sent as action_photo and replaced
     * by an empty object on failure.
     */
    private JSONObject jsonBitmap = new JSONObject();
    /**
     * Path under the app files directory where the best crop is saved once selection succeeds; set
     * by initBestLivePath.
     */
    private String best_live_path = "";
    /**
     * The last five preview arrays, with key 0 the oldest; only resetBestLiveBitmap reads it.
     */
    private SparseArray<byte[]> sparseArray = new SparseArray<>();//人脸预览图
    /**
     * Frames with a too-large face; the fifteenth raises FACE_MAX_OUT and resets the count.
     */
    private int max_face_count = 0; // 脸过大计数器


    /**
     * Passes the component through the fragment arguments, which Android restores when it
     * re-creates the fragment; initComponent reads it back under the same key.
     */
    public static LivenessFragment newInstance(LivingComponent component) {
        LivenessFragment fragment = new LivenessFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.udcredit_fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The component must be read before initLayout, whose listeners read mLivingComponent.
        initComponent();
        initLayout(view);
    }

    private void initComponent() {
        mLivingComponent = getArguments().getParcelable("component");
        // A missing component falls back to a default instance, so later code never sees null.
        if (mLivingComponent == null) {
            mLivingComponent = new LivingComponent();
        }
    }

    /**
     * 初始化layout
     */
    private void initLayout(View view) {
        imageLive = (ImageView) view.findViewById(R.id.udcredit_image_live);
        layout_agree_top = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout_top_live);
        layout_agree_top_tip = (LinearLayout) view.findViewById(R.id.udcredit_agree_layout_top_tip);
        checkBoxTop = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box_top);
        tvStart = (TextView) view.findViewById(R.id.udcredit_tv_start_live);
        tv_tip_start = (TextView) view.findViewById(R.id.udcredit_tv_tip_start_live);
        tvLongTimeTip = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_live);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        tv_save = (TextView) view.findViewById(R.id.udcredit_tv_save_live);

        surfaceView = (CircleSurfaceView) view.findViewById(R.id.udcredit_surfaceView_live);
        surfaceViewOver = (CircleSurfaceViewOver) view.findViewById(R.id.udcredit_surfaceViewOver_live);
        tipLayout = (FrameLayout) view.findViewById(R.id.udcredit_layout_tip_live);
        tvIdentifyStep = (TextView) view.findViewById(R.id.udcredit_tv_identify_live);
        iv_identify = (ImageView) view.findViewById(R.id.udcredit_image_identify_live);
        maskBackground = view.findViewById(R.id.udcredit_mask_live);
        layoutPreview = (FrameLayout) view.findViewById(R.id.udcredit_live_layout_surface);
        layout_agree = (RelativeLayout) view.findViewById(R.id.udcredit_agree_layout);
        ibRight = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);
        ibRight.setImageResource(R.drawable.udcredit_voice_enable);
        // Registers the surface callback, which opens the camera when the surface is created;
        // onResume registers it again.
        surfaceView.getHolder().addCallback(callback);
        surfaceViewOver.setAnimatorDuration(600);
        initTitle(view, getStringSafely(R.string.live_title));
        view.findViewById(R.id.udcredit_top_layout_live).setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_top_layout_live));
        maskBackground.setBackgroundResource(R.drawable.udcredit_shape_mask_background);
        tipLayout.setVisibility(View.VISIBLE);
        tvIdentifyStep.setText(getStringSafely(R.string.super_prepare_live));
        tv_tip_start.setVisibility(View.VISIBLE);
        showAgree(view, true, false);
        // Without the agreement screen, consent is assumed and agreeChange(true) enables Start and
        // starts detection at once.
        if (mHost.isShowAgree()) {
            layout_agree_top.setVisibility(View.VISIBLE);
            agreeChange(false);
        } else {
            hideAgree = true;
            agreeChange(true);
        }
        initListener();
    }

    private void initListener() {
        tvStart.setVisibility(View.VISIBLE);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo();
            }
        });
        // The mute button is shown only when voice prompts are enabled; switching to mute stops
        // the prompt now playing.
        boolean isOpenLivenessVoice = mLivingComponent.isOpenLivenessVoice;
        ibRight.setVisibility(isOpenLivenessVoice ? View.VISIBLE : View.GONE);
        ibRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMute = !isMute;
                ibRight.setImageResource(isMute ? R.drawable.udcredit_voice_disable : R.drawable.udcredit_voice_enable);
                if ((mSoundPool != null) && (isMute) && (mLastSoundId != 0)) {
                    stopPlay();
                }
            }
        });
    }

    @Override
    public void onPermissionSucceed() {
        // Called after permissions are granted; opens the camera directly and re-runs onResume's
        // setup.
        openCamera(surfaceView.getHolder());
        onResume();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openCamera(SurfaceHolder holder) {
        // When requestPermission returns true the method stops here; the camera is opened later
        // from onPermissionSucceed.
        if (PermissionTool.requestPermission(LivenessFragment.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 100)) {
            return;
        }
        // Both guards make a second call a no-op while a camera is held.
        if (isCameraOpen) {
            return;
        }
        if (mCamera != null) {
            return;
        }
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            //open front
            int cameraCount = Camera.getNumberOfCameras();
            // Takes the first front-facing camera; if there is none, it falls back to camera 0
            // with the orientation of the last camera probed.
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(camIdx);
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open(0);//打开后置相机
                mCamera.setDisplayOrientation(cameraInfo.orientation);
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
            } else {//前置相机旋转角度
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
                // The front camera mirrors, so the rotation is inverted: a sensor orientation of
                // 270 gives 90.
                mCamera.setDisplayOrientation(360 - cameraInfo.orientation);
            }
            mCamera.setPreviewDisplay(holder);

            //设置相机参数
            Camera.Parameters acParams = mCamera.getParameters();
            //设置预览尺寸
            List<Camera.Size> list = acParams.getSupportedPreviewSizes();
            // Sorted by width so the first 4:3 size at least 640 wide wins. Given 320x240, 640x480
            // and 800x600 it picks 640x480, since 640*3 equals 480*4. With no such size, the
            // camera's current size is kept.
            Collections.sort(list, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width - rhs.width;
                }
            });
            for (Camera.Size size : list) {
                if (size.width >= 640) {
                    if (size.width * 3 == size.height * 4) {
                        previewSize = new Size(size.width, size.height);
                        break;
                    }
                }
            }
            if (previewSize == null) {
                Camera.Size tmp = acParams.getPreviewSize();
                previewSize = new Size(tmp.width, tmp.height);
            }
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            //根据预览调整尺寸
            if (previewSize.height / (previewSize.width * 1.0) > (surfaceView.getWidth() / (surfaceView.getHeight() * 1.0))) {
                double pixSize = previewSize.height / (previewSize.width * 1.0);
                layoutParams.width = (int) (surfaceView.getHeight() * pixSize);
            } else {
                double pixSize = previewSize.width / (previewSize.height * 1.0);
                layoutParams.height = (int) (surfaceView.getWidth() * pixSize);
            }
            // These values feed createClipRect, so the engine must be initialized after this
            // point.
            surfaceHeight = layoutParams.height;
            surfaceWidth = layoutParams.width;
            surfaceView.setLayoutParams(layoutParams);

            int[] location = new int[2];
            surfaceViewOver.getLocationOnScreen(location);
            ULog.i(TAG, "y " + location[1]);
            FrameLayout.LayoutParams agreeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            agreeParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Places the agreement bar under the overlay circle, lower by half the height of the
            // bottom agreement layout.
            agreeParams.topMargin = location[1] + surfaceViewOver.getHeight() + layout_agree.getHeight() / 2;
            layout_agree_top.setLayoutParams(agreeParams);

            FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            previewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_50);
            layoutPreview.setLayoutParams(previewLayoutParams);

            acParams.setPreviewSize(previewSize.width, previewSize.height);
            // Frames are requested as NV21; every consumer here receives them raw with the preview
            // width and height.
            acParams.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(acParams);

            // Continuous focus is set in its own try, so a camera that rejects it still opens.
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//连续对焦
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Order matters: the preview runs and isCameraOpen is set, then the engine is built
            // with the clip rect, then frames are hooked up and the detection thread starts.
            mCamera.startPreview();

            isCameraOpen = true;
            initSdk();

            mCamera.setPreviewCallback(previewCallback);
            startDetThread();

            disagree(checkBox);
            ULog.e(TAG, "isInitAgree: " + mHost.isInitAgree);
            // The start prompt plays here only when the agreement was not already accepted.
            if (!mHost.isInitAgree) {//是否第一次实人
                playSound(media_id_start);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the camera is released; the first failure asks for the permission,
            // and a repeat returns an authority error to the host with code -1.
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1);
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
            return;
        }
        // Reached only when the camera opened, so sdk_expend_time counts from here.
        expendTimeStart = new Date().getTime();
    }

    private void initBestLivePath() {
        // Creates files/live if needed; the best crop is written to best_live.png inside it.
        String dir = getActivity().getFilesDir().getAbsolutePath() + "/live";
        File f = new File(dir);
        if (!f.exists()) {
            boolean mkdirs = f.mkdirs();
            ULog.i(TAG, "file dir mkdirs " + mkdirs);
        }
        best_live_path = f.getAbsolutePath() + "/best_live.png";
    }

    private void initSdk() {
        // Builds the engine, the save path and the action list; the list must exist before Start
        // because the handler indexes it.
        initSdkOnly();
        initBestLivePath();
        setCustomLivingTypes();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1);
    }

    private void initSdkOnly() {
        // Any previous engine is released first, so the static field is never overwritten while
        // still initialized.
        releaseSdk();
        synchronized (syncObject) {
            long timeBefore = System.currentTimeMillis();
            mSdk = new FaceAr();
            // A failed init triggers a garbage collection and one retry; a second failure
            // propagates to openCamera's catch.
            try {
                mSdk.init(mHost, faceChangeListener, createClipRect());
                isFaceInitialize = true;
            } catch (Exception e) {
                Runtime.getRuntime().gc();
                mSdk.init(mHost, faceChangeListener, createClipRect());
                isFaceInitialize = true;
            }
            ULog.i(TAG, "init model time " + (System.currentTimeMillis() - timeBefore) + "ms");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActionActive = true;
        // Re-adding the callback on each resume lets a surface created later still open the
        // camera.
        surfaceView.getHolder().addCallback(callback);
        if (!mIsStarted) {
            mIsStarted = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The sound pool must exist before openCamera or agreeChange can request a prompt.
        initMedia(activity);
    }

    private void initMedia(Activity activity) {
        //int maxStreams, int streamType, int srcQuality
        mSoundPool = new SoundPool(6, AudioManager.STREAM_RING, 5);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                ULog.i(TAG, "onLoadComplete sampleId " + sampleId);
                // Plays only when voice is on and not muted; the previous prompt is stopped first.
                if ((mLivingComponent.isOpenLivenessVoice) && !isMute) {
                    if ((mLastSoundId != 0) && (mLastSoundId != sampleId)) {
                        soundPool.stop(mLastSoundId);
                    }
                    try {
                        AudioManager am = (AudioManager) mHost.getSystemService(Context.AUDIO_SERVICE);
                        float currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
                        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                        // Volume follows the ring stream; for example, level 5 of 7 plays both
                        // channels at about 0.71.
                        float fValue = currentVolume * 1.0f / maxVolume;
                        mLastSoundId = soundPool.play(sampleId, fValue, fValue, 1, 0, 1f);//左右声道音量
                    } catch (Exception e) {
                        e.printStackTrace();
                        ULog.e(TAG, "error " + e.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the smile thread and the prompt; the detection thread keeps its loop flag.
        isActionActive = false;
        isSmileRunning = false;
        stopPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the loop flags ends both worker threads at their next pass; the engine is
        // released under lockObject before the camera.
        isRunning = false;
        isSmileRunning = false;
        isStart = false;
        ToastUtil.cancel();
        LLog.clearLogCache();
        releaseSdk();
        releaseCamera();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("originalPixel", LogEnum.LogLevel.I, "size", mPreviewWidth + "x" + mPreviewHeight), 1);
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed"), 1);
        faceByteList.clear();
        // Recycles the best crop's pixels and drops every reference to it.
        if ((bestBitmap != null) && (bestBitmap.bitmap != null)) {
            bestBitmap.bitmap.recycle();
            bestBitmap.bitmap = null;
            bestBitmap = null;
        }

        if (mSoundPool != null) {
            stopPlay();
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * SoundPool.load is asynchronous, and the prompt plays in onLoadComplete. The start prompt
     * loads only while startCount is 0; agreeChange resets it, so agreeing again replays the
     * prompt.
     */
    private void playSound(int id) {
        switch (id) {
            case media_id_start:
                if (startCount == 0) {
                    startCount = 1;
                    mSoundPool.load(mHost, R.raw.face_mp3_start_v43, 1);
                }
                break;
            case media_id_blink:
                mSoundPool.load(mHost, R.raw.face_mp3_blink, 1);
                break;
            case media_id_left_right:
                mSoundPool.load(mHost, R.raw.face_mp3_leftrighttou, 1);
                break;
            case media_id_left:
                mSoundPool.load(mHost, R.raw.face_mp3_left, 1);
                break;
            case media_id_right:
                mSoundPool.load(mHost, R.raw.face_mp3_right, 1);
                break;
            case media_id_smile:
                mSoundPool.load(mHost, R.raw.face_mp3_smile, 1);
                break;
        }
    }

    private void stopPlay() {
        try {
            // mLastSoundId is the stream returned by play; 0 means nothing has played.
            if ((mSoundPool != null) && (mLastSoundId != 0)) {
                mSoundPool.stop(mLastSoundId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        isCameraOpen = false;
        isSmileRunning = false;
        try {
            if (mCamera != null) {
                // Clearing the callback first stops frames from arriving during teardown; the
                // finally block nulls the field even if release throws.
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
     * isFaceInitialize guards release so an engine whose init failed is dropped without being
     * released. The frame lock keeps the detection and smile threads from using the engine while
     * it goes.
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

    private void setCustomLivingTypes() {
        // Builds livingTypeArray and a matching poses list. With a custom list and count, it takes
        // that many types at random, always including blink when offered, then shuffles them.
        // Single mode uses blink alone. Otherwise it picks blink plus two distinct types from
        // left, right and smile.
        if ((mLivingComponent != null) && (mLivingComponent.getLivingTypeArray() != null)
                && (mLivingComponent.getLivingCount() > 0)) {
            livingTypeArray.clear();
            // Works on a clone, so removing picked types leaves the component's list intact.
            ArrayList<FVSdk.FVLivingType> tmpList = (ArrayList<FVSdk.FVLivingType>) mLivingComponent.getLivingTypeArray().clone();
            if (tmpList.contains(FVSdk.FVLivingType.FVLivingBlink)) {
                livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
                tmpList.remove(FVSdk.FVLivingType.FVLivingBlink);
                int randCount = mLivingComponent.getLivingCount() - 1;
                int pos;
                while (randCount > 0) {
                    // The index is a random 0..99 taken modulo the remaining size; for example, 57
                    // with 3 left picks index 0.
                    pos = (int) (Math.random() * 100) % tmpList.size();
                    livingTypeArray.add(tmpList.remove(pos));
                    randCount--;
                }
            } else {
                int randCount = mLivingComponent.getLivingCount();
                int pos;
                while (randCount > 0) {
                    pos = (int) (Math.random() * 100) % tmpList.size();
                    livingTypeArray.add(tmpList.remove(pos));
                    randCount--;
                }
            }
            Collections.shuffle(livingTypeArray);
        } else if ((mLivingComponent != null) && (mLivingComponent.isSingle())) {
            livingTypeArray.clear();
            livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
        } else {
            ArrayList<FVSdk.FVLivingType> tmpLivingList = new ArrayList<>(5);
            Random random = new Random();
            livingTypeArray.clear();

            livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
            tmpLivingList.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            tmpLivingList.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            tmpLivingList.add(FVSdk.FVLivingType.FVLivingSmile);
            // Example: pFirst 2 takes smile, leaving left and right; pSecond 0 adds left, so the
            // set is blink, smile, left before shuffling.
            int pFirst = random.nextInt(3);
            livingTypeArray.add(tmpLivingList.remove(pFirst));
            int pSecond = random.nextInt(2);
            livingTypeArray.add(tmpLivingList.get(pSecond));

            Collections.shuffle(livingTypeArray);
        }
        // Every slot starts false, so a rebuild after a failure clears all passes.
        int livingLen = livingTypeArray.size();
        poses = new ArrayList<>();
        for (int i = 0; i < livingLen; i++) {
            poses.add(false);
        }
    }

    private String toJson(SuperBean superBean) {
        Gson gson = new Gson();
        return gson.toJson(superBean);
    }

    public synchronized void onEndLiving(final FVSdk.FVLivingType livingType, boolean bSucceed, int failType) {
        // Ends the current action on the main thread. Success uploads that action's frame and
        // either finishes or schedules the next tip in 500 ms; finishing on the last action stops
        // the threads and uploads the best image. Failure is ignored once all actions passed.
        // Otherwise it counts a failure, drops the stored photo names and frames, and rebuilds the
        // action list from index 0.
        DebugLog.e("onEndLiving:" + livingType.toString() + " succeed : " + bSucceed);
        // Elapsed times are comma-joined, for example 2300,4100, each measured from the tip shown
        // in playActionTips.
        if (mActionTime.length() != 0) {
            mActionTime.append(",");
        }
        mActionTime.append(System.currentTimeMillis() - mTimeLiveBegin);
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveActions", LogEnum.LogLevel.I, "takes",
                "" + (System.currentTimeMillis() - mTimeLiveBegin), "type", "" + livingType.getFaceValue(),
                "success", bSucceed ? "1" : "0", "failType", "" + failType), 0);
        // After 1.5 s the long-time tip is hidden and mLiveType returns to the idle value 11.
        tvLongTimeTip.postDelayed(new Runnable() {
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
                mLiveType = 11;
            }
        }, 1500);

        tipLayout.setVisibility(View.GONE);
        iv_identify.setVisibility(View.VISIBLE);
        if (bSucceed) {
            vibratePhone(mLivingComponent.isOpenVibrate());
            // Runs before the position changes, so checkBestLive still sees the action that just
            // passed.
            checkBestLive();
            faceOutTimes = 0;
            timeOutTimes = 0;
            // With a non-negative step this only stores mPosition again.
            setStep(mPosition);
            iv_identify.setImageResource(R.drawable.udcredit_ic_identify_success);
            byte[] faceBytes = faceByteList.remove(mPosition);
            sendBitmap(livingType, faceBytes);
            // Example: with three actions, passing index 2 finishes the check, while passing 0 or
            // 1 moves on.
            if (mPosition == livingTypeArray.size() - 1) {
                isLiveSucceed = true;
                isRunning = false;
                isSmileRunning = false;
                isStart = false;
                surfaceViewOver.startAnimator();
                sendLiving();
                addAgreeLog(2);
                LogEngine.addLiveLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), 0);
            } else {
                mPosition++;
                handler.sendEmptyMessageDelayed(FACE_NEXT, 500);
            }
        } else if (!isLiveSucceed) {
            vibratePhone(mLivingComponent.isOpenVibrate());
            iv_identify.setImageResource(R.drawable.udcredit_ic_identify_failed);
            mLiveTimes++;
            jsonBitmap = new JSONObject();
            faceByteList.clear();
            // setStep(-1) also cancels a pending FACE_NEXT and draws a new action list; FACE_ERROR
            // posts its own FACE_NEXT after this returns.
            setStep(-1);
            mPosition = 0;
        }
    }

    private void start() {
        // Start button handler: it enables frame delivery and stamps the action timers; if five
        // good crops were already collected, FACE_BEST is posted at once.
        faceOutTimes = 0;
        timeOutTimes = 0;
        tv_tip_start.setVisibility(View.GONE);
        tvStart.setVisibility(View.GONE);
        maskBackground.setVisibility(View.GONE);
        mLiveBegin = System.currentTimeMillis();
        actionStartTime = System.currentTimeMillis();
        actionFaceStartTime = System.currentTimeMillis();
        isStart = true;
        hideAgreeLayout(2);
        realStartLive();
        if (!mHost.isInitAgree) {
            agreeCurrentTime = System.currentTimeMillis();
        }
        stopPlay();
        mHost.setShowAgree(false);
    }

    private void setStep(int step) {
        // -1 is a restart request: the position goes to 0, any pending FACE_NEXT is dropped and
        // the action list is redrawn.
        mPosition = step;
        if (mPosition == -1) {
            mPosition = 0;
            handler.removeMessages(FACE_NEXT);
            setCustomLivingTypes();
        }
    }

    private void realStartLive() {
        // Otherwise FACE_BEST comes from the detection thread when the fifth crop is counted.
        if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
            handler.sendEmptyMessage(FACE_BEST);
        }
    }

    /**
     * An older smile thread ends at its next pass, since it is no longer mSmileRunnable.
     */
    private void startSmileDetect() {
        if (mSmileRunnable != null) {
            isSmileRunning = false;
            mSmileRunnable = null;
        }
        isSmileRunning = true;
        mSmileRunnable = new SmileRunnable();
        new Thread(mSmileRunnable).start();
    }

    // greater or equal than lower, but less or equal than upper
    private int clamp(int x) {
        // Bounds a value to the camera area range of -1000..1000; for example, 1250 becomes 1000.
        if (x > 1000) {
            return 1000;
        }
        if (x < -1000) {
            return -1000;
        }
        return x;
    }

    protected void focusOnRect(Rect rect) {
        // Ignored within 1500 ms of the last request. The rect is mapped into the camera's
        // -1000..1000 area space with axes swapped: top and bottom are scaled by preview width,
        // right and left by preview height. For example, top 160 with width 640 gives
        // 160*2000/640-1000 = -500.
        long time = System.currentTimeMillis();
        if (time - beforeAutoFocusTime <= 1500) {//过于频繁，取消
            return;
        }
        beforeAutoFocusTime = time;
        mAutoFocusStartedAt = time;
        int rawLeft = rect.top * 2000 / mPreviewWidth - 1000;
        int rawTop = rect.right * 2000 / mPreviewHeight - 1000;
        int rawRight = rect.bottom * 2000 / mPreviewWidth - 1000;
        int rawBottom = rect.left * 2000 / mPreviewHeight - 1000;
        int left = clamp(rawLeft);
        int top = clamp(rawTop);
        int right = clamp(rawRight);
        int bottom = clamp(rawBottom);
        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                // Applies mode "macro" and, where the camera supports metering areas, one area of
                // weight 1000 around the face; any error is swallowed.
                parameters.setFocusMode("macro");

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    areas.add(new Camera.Area(new Rect(left, top, right, bottom), 1000)); //   指定调整坐标区域
                    parameters.setMeteringAreas(areas);
                }
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // Once liveness has passed, a recreated surface does not reopen the camera.
            if (isLiveSucceed) {
                return;
            }
            holder.setKeepScreenOn(true);
            // Any camera still held is released first, since openCamera is a no-op while one is
            // open.
            releaseCamera();
            ULog.i(TAG, "surfaceCreated ");
            openCamera(holder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            ULog.i(TAG, "surfaceDestroyed ");
            releaseCamera();
        }
    };

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] datas, Camera camera) {
            // Frames are dropped until Start, and the very first frame after Start is dropped too.
            if (!isStart) {
                return;
            }
            if (nextTime == 0) {//进入后先不检测
                nextTime = System.currentTimeMillis() + BEST_FAILED_TIME_OUT;
                return;
            }
            try {
                if (isRestart) {
                    isRestart = false;
                }
                onPreview(datas);
            } catch (Exception e) {
                DebugLog.e("onPreviewFrame：ERROR ");
                e.printStackTrace();
            }
            showLongTimeTip();
        }
    };

    private void showLongTimeTip() {
        // Uses mLiveType as a small state: 11 is idle, an ordinal while an action runs, and 10
        // once the action has run over 10 s. After 13 s in state 10, the tip is hidden and the
        // state goes back to idle.
        if (mLiveType == 11) {//无人脸时，检测时间作废
            return;
        }
        if (mLiveType == 10 && (System.currentTimeMillis() - mTimeLiveBegin) > 10000 + 3000) {
            tvLongTimeTip.setVisibility(View.GONE);
            mLiveType = 11;
            return;
        }
        if ((System.currentTimeMillis() - mTimeLiveBegin) > 10000) {
            if (tvLongTimeTip.isShown()) {
                return;
            }
            if (mLiveType == FVSdk.FVLivingType.FVLivingSmile.ordinal() || mLiveType != 10) {
                mLiveType = 10;
            }
        }
    }

    private void showDistanceTip(String showTip) {
        // Shows a tip for 1.5 s; the new Handler binds to the calling thread's looper, which is
        // the main thread when called from the handler.
        tvLongTimeTip.setVisibility(View.VISIBLE);
        tvLongTimeTip.setText(showTip);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
            }
        }, 1500);
    }

    private Rect createClipRect() {
        // Scales the view's size to preview pixels by previewWidth/surfaceHeight and keeps the
        // middle two thirds of the height. Example: preview width 640 and a 1080x1440 view give
        // scale 0.444 and rect (0, 106, 480, 533).
        ULog.i(TAG, " clip rect surface width " + surfaceWidth + " surface height " + surfaceHeight);
        ULog.i(TAG, " clip rect previewSize width " + mPreviewWidth + " previewSize height " + mPreviewHeight);
        double scale = mPreviewWidth / (surfaceHeight * 1.0);
        int left = 0;
        int right = (int) (surfaceWidth * scale);
        int top = (int) (surfaceHeight / 6 * scale);
        int bottom = (int) (5 * surfaceHeight / 6 * scale);
        Rect rect = new Rect(left, top, right, bottom);
        ULog.i(TAG, " clip rect " + rect.toString());
        return rect;
    }

    private void checkBestLive() {
        // After a blink passes, compares the best crop with the current frame; below 0.9
        // similarity the best crop is rebuilt from the oldest buffered frame. The score is logged,
        // and it is 0 when there is no best crop.
        if (livingTypeArray.get(mPosition) == FVSdk.FVLivingType.FVLivingBlink) {
            float similarity = 0;
            if (bestBitmap != null) {
                similarity = ImageUtil.detectSame(bestBitmap.bitmap, data, mPreviewWidth, mPreviewHeight);
                if (similarity < 0.9) {
                    resetBestLiveBitmap();
                }
            }
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("live_action_compare", LogEnum.LogLevel.I, "score", String.valueOf(similarity)), 1);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void sendLiving() {
        // Hands the best bitmap to the host before the upload starts.
        mHost.bitmap2Bytes(bestBitmap.bitmap, "sdk_living_photo");
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.live_progress_title));
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Each task is registered with AsyncTaskRegistry before it runs.
                AsyncTaskRegistry.getInstance().register(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                byte[] bytes;
                // Without a best bitmap, an empty byte array is uploaded.
                if (bestBitmap != null && bestBitmap.bitmap != null) {
                    LLog.clearLogCache();
                    bytes = BitmapUtil.bitmap2Bytes(bestBitmap.bitmap);
                } else {
                    bytes = new byte[0];
                }
                Map<String, String> uploadParams = new HashMap<>();
                // The signed header is built from the static AuthBuilder values and device
                // parameters; a JSON error leaves only the fields put so far.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonObject.put("sign", AuthBuilder.SIGN);
                    jsonObject.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonObject.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonObject.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonObject.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uploadParams.put("header", jsonObject.toString());
                return LivenessNetworkClient.INSTANCE.uploadBitmap(bytes, uploadParams);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                // An upload failure ends the flow with -1; success passes the server file name to
                // superReal.
                if (!baseResponse.isSuccess()) {
                    mHost.setProgress("");
                    mHost.toggleLoading(false);
                    onFail(baseResponse.toJson());
                } else {
                    SendFileResponse sendFileResponse = new Gson().fromJson(baseResponse.toJson(), SendFileResponse.class);
                    superReal(sendFileResponse.filename);
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public void superReal(final String filename) {
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskRegistry.getInstance().register(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                SuperBean superBean = new SuperBean();
                superBean.body.living_photo = filename;
                superBean.body.action_history = new Gson().toJson(mActions);
                superBean.body.action_photo = jsonBitmap.toString();
                superBean.body.sdk_expend_time = String.valueOf(new Date().getTime() - expendTimeStart);
                int expendTime = (int) ((System.currentTimeMillis() - mLiveBegin) / 1000);
                superBean.body.expend_time = String.valueOf(expendTime);
                superBean.body.fail_times = String.valueOf(mLiveTimes);
                return LivenessNetworkClient.INSTANCE.submitSuperReal(mHost, toJson(superBean));
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                // The result goes back with code 2 whether or not the server accepted it;
                // isLiveSucceed only records acceptance.
                mHost.toggleLoading(false);
                mHost.hideProgress();
                mActions.clear();
                if (baseResponse.isSuccess()) {
                    isLiveSucceed = true;
                }
                mHost.optionBack(2, baseResponse.toJson());
            }
        }.execute();
    }

    /**
     * fail
     *
     * @param result
     */
    private void onFail(String result) {
        // Returns the failure JSON to the host with code -1.
        mHost.optionBack(-1, result);
    }

    @Override
    public void agreeChange(boolean isAgree) {
        // Mirrors consent onto both check boxes. Accepting enables Start, replays the start prompt
        // and starts a detection thread if none runs. Declining disables Start, shows the mask and
        // stops the prompt.
        super.agreeChange(isAgree);
        checkBox.setChecked(isAgree);
        checkBoxTop.setChecked(isAgree);
        if (isAgree) {//同意协议
            tv_tip_start.setText("");
            tvStart.setEnabled(true);
            enableStartButton();
            maskBackground.setVisibility(View.INVISIBLE);
            agreeCurrentTime = System.currentTimeMillis();
            layout_agree_top_tip.setVisibility(View.INVISIBLE);
            showAgreeAnimator(layout_agree_top, layout_agree, layout_agree_top_tip);
            // Resetting startCount lets playSound load the start prompt again.
            startCount = 0;
            playSound(media_id_start);
            if (!isRunning) {
                startDetThread();
            }
        } else {//不同意
            tv_tip_start.setText("");
            tvStart.setEnabled(false);
            disableStartButton();
            maskBackground.setVisibility(View.VISIBLE);
            layout_agree_top.setVisibility(View.VISIBLE);
            layout_agree_top_tip.setVisibility(View.VISIBLE);
            layout_agree.setVisibility(View.INVISIBLE);
            stopPlay();
            mHost.processing = false;
            ULog.i(TAG, "agree change process end ");
        }
    }

    private void disableStartButton() {
        tvStart.setBackgroundResource(R.drawable.udcredit_shape_face_start_gray);
        tvStart.setTextColor(ContextCompat.getColor(getActivity(), R.color.live_startButton_titleColor));
    }

    private void enableStartButton() {
        tvStart.setBackgroundResource(R.drawable.udcredit_shape_face_start);
        tvStart.setTextColor(ContextCompat.getColor(getActivity(), R.color.live_startButton_titleColor));
    }

    private void playActionTips(FVSdk.FVLivingType type) {
        // Shows the tip and prompt for one action, starts its timer and gives the engine the
        // action type; FACE_START then enables detection. Returns early when the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        mLiveType = type.ordinal();
        int id = -1;
        mTimeLiveBegin = System.currentTimeMillis();
        iv_identify.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        // Action ordinals are appended to mAction with no separator.
        mAction.append(type.ordinal());
        if (type == FVSdk.FVLivingType.FVLivingBlink) {//眨眼
            showTip(getStringSafely(R.string.super_face_blink));
            id = media_id_blink;
            playSound(id);
        } else if (type == FVSdk.FVLivingType.FVLivingSmile) {//微笑
            showTip(getStringSafely(R.string.super_face_smile));
            id = media_id_smile;
            playSound(id);
        } else if (type == FVSdk.FVLivingType.FVLivingShake) {
            showTip(getStringSafely(R.string.super_shake));
            id = media_id_left_right;
            playSound(id);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToLeft) {//向左转
            id = media_id_left;
            playSound(id);
            showTip(getStringSafely(R.string.super_face_left), ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_live_left), null);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToRight) {//向右转
            id = media_id_right;
            playSound(id);
            showTip(getStringSafely(R.string.super_face_right), null, ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_live_right));
        }
        handler.sendEmptyMessage(FACE_START);
        // The null check covers an engine that has already been released.
        if (mSdk != null) {
            mSdk.setType(type.valueOf());
        }
    }

    private void showTip(String tip) {
        showTip(tip, null, null);
    }

    private void showTip(String tip, Drawable left, Drawable right) {
        // The first call clears isFirst, which stops later FACE_BEST messages from starting the
        // flow again. Drawables need bounds for setCompoundDrawables, and a left icon wins over a
        // right one.
        if (isFirst) {
            isFirst = false;
            tipLayout.setVisibility(View.VISIBLE);
        }

        if (left != null) {
            left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(left, null, null, null);

        } else if (right != null) {
            right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(null, null, right, null);
        } else {
            tvIdentifyStep.setCompoundDrawables(null, null, null, null);
        }
        tvIdentifyStep.setText(tip);
    }

    private void resetBestLiveBitmap() {
        // Rebuilds the best crop from sparseArray key 0, the oldest of the last five frames, using
        // clipBestRect and a threshold of 0.
        LLBitmap bestBitmap = new LLBitmap();
        ImageUtil.byte2BitmapByCheck(bestBitmap, sparseArray.get(0), mPreviewWidth,
                mPreviewHeight, clipBestRect, 0, Bitmap.Config.ARGB_8888);
        this.bestBitmap = bestBitmap;
    }

    private void onPreview(byte[] datas) {
        // Runs in the camera callback. It updates the 20-slot average of frame gaps, then copies
        // the frame into data and the recent-frame buffer under lockObject, so the detection
        // thread never reads a half-written frame.
        long usedTime = System.currentTimeMillis();
        cameraUseTime[(cameraUseTimeIndex++) % cameraUseTime.length] = (int) (usedTime - cameraTimeBefore);
        cameraTimeBefore = usedTime;
        int sum = 0;
        for (int temp : cameraUseTime) {
            sum += temp;
        }
        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = (sum * 1.0f / cameraUseTime.length);
        // Both counters wrap together, so threadIndex < frameIndex still means an unseen frame.
        if (frameIndex == Integer.MAX_VALUE) {
            frameIndex = 0;
            threadIndex = 0;
        }
        if (data == null) {
            data = new byte[datas.length];
        }
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(datas, 0, data, 0, datas.length);
            copyPreViewData(datas);
        }
    }

    /**
     * copy preview data
     *
     * @param datas
     */
    private void copyPreViewData(byte[] datas) {
        // Keeps the five most recent arrays: the first five fill keys 0 to 4, then each new frame
        // shifts the keys down and takes key 4. The camera's array is stored as given.
        if (sparseArray.size() < 5) {
            sparseArray.put(sparseArray.size(), datas);
            return;
        }
        for (int i = 0; i < sparseArray.size(); i++) {
            if (i < sparseArray.size() - 1) {
                sparseArray.put(i, sparseArray.get(i + 1));
            } else {
                sparseArray.put(i, datas);
            }
        }
    }

    @Override
    public void run() {
        // Detection loop. It runs only on the thread named in detThread, so a newer startDetThread
        // call retires it. Each pass with a new frame updates the timing average and runs faceDet
        // under lockObject. It then handles multiple faces, face size, best-image selection, the
        // action timeout and the pass or fail result, posting each outcome to the handler.
        startSmileDetect();
        while (isRunning && detThread == Thread.currentThread()) {
            // With no new frame or no engine, the loop sleeps 5 ms.
            if ((threadIndex < frameIndex) && (data != null) && (isFaceInitialize)) {
                long time = System.currentTimeMillis();
                useTime[(useTimeIndex++) % useTime.length] = (int) (time - timeBefore);
                timeBefore = time;
                int sum = 0;
                for (int temp : useTime) {
                    sum += temp;
                }
                faceInfo.frameTime = sum * 1.0f / useTime.length;
                threadIndex = frameIndex;
                synchronized (lockObject) {
                    // While the engine is released or not yet initialized the frame is skipped.
                    if (mSdk == null || !isFaceInitialize) {
                        continue;
                    }
                    // The engine's simple flag is set only while an action is being detected after
                    // the best image is ready.
                    boolean simpleDetect = isStart && isDetecting && (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT);
                    int detectResult = mSdk.faceDet(data, mPreviewWidth, mPreviewHeight, faceInfo, simpleDetect);
                    // Focus is aimed at the face inset by 10 pixels; focusOnRect itself limits how
                    // often this happens.
                    focusOnRect(new Rect(faceInfo.faceX + 10, faceInfo.faceY + 10,
                            faceInfo.faceX + faceInfo.faceSize - 10, faceInfo.faceY + faceInfo.faceSize - 10));
                    faceInfo.errorString = "";
                    // With more than one face, the error text is set and every fifth such frame
                    // fails the action.
                    if (faceInfo.faceCount > 1) {
                        ULog.i(TAG, "检测到多人脸");
                        faceInfo.errorString = getStringSafely(R.string.super_live_max_faces);
                        multiFaceCount++;
                        if (multiFaceCount == 5) {
                            multiFaceCount = 0;
                            this.handler.sendEmptyMessage(FACE_ERROR);
                        }
                    } else {
                        if (faceInfo.hasFace && (faceInfo.faceSize / (mPreviewHeight * 1.0f)) > MAX_FACE_SIZE_PERCENT) {
                            max_face_count++;
                            if (max_face_count >= 15) {
                                handler.sendEmptyMessage(FACE_MAX_OUT);
                                max_face_count = 0;
                            }
                        }
                        // Best-image selection runs until five crops count, starting from the
                        // sixth frame, and only for a single face facing the screen.
                        if (hasFirstImage < CHECK_FIRST_IMAGE_COUNT && frameIndex > 5 && faceInfo.hasFace && faceInfo.isFaceToScreen) {
                            // The crop extends 10 pixels left and right and 100 above and below
                            // the face; it is used only if its bottom is under preview width plus
                            // 60.
                            Rect rect = new Rect(faceInfo.faceX - 10, faceInfo.faceY - 100, faceInfo.faceX + faceInfo.faceSize + 10, faceInfo.faceY + faceInfo.faceSize + 100);
                            if (rect.bottom < mPreviewWidth + 60) {
                                LLBitmap tempBitmap = new LLBitmap();
                                clipBestRect = rect;
                                ImageUtil.byte2BitmapByCheck(tempBitmap, data, mPreviewWidth, mPreviewHeight, rect, NORMAL_CLARITY_VALUE, Bitmap.Config.ARGB_8888);
                                long currTime = System.currentTimeMillis() - actionFaceStartTime;
                                // A zero score means the crop was rejected; otherwise the highest
                                // score is kept as bestBitmap.
                                if (tempBitmap.score != 0) {
                                    if (bestBitmap == null || tempBitmap.score > bestBitmap.score) {
                                        bestBitmap = tempBitmap;
                                    }
                                    // Example: within 3 s two crops score 16 and two score 12,
                                    // giving hasFirstImage 2 and hasFirstNormalImage 2. The next
                                    // crop after 3 s, with the best at 16, makes it 2+2+1 = 5, the
                                    // crop is saved and FACE_BEST is posted.
                                    if (currTime < BEST_FAILED_TIME_OUT) {
                                        if (tempBitmap.score >= HIGH_CLARITY_VALUE) {
                                            hasFirstImage++;
                                            actionStartTime = System.currentTimeMillis();
                                        }
                                        if ((tempBitmap.score >= NORMAL_CLARITY_VALUE) && (tempBitmap.score < HIGH_CLARITY_VALUE)) {
                                            hasFirstNormalImage++;// 大于10小于15的图片
                                        }
                                    } else {
                                        if (bestBitmap.score >= NORMAL_CLARITY_VALUE) {
                                            hasFirstImage += hasFirstNormalImage;
                                            hasFirstNormalImage = 0;
                                            hasFirstImage++;
                                            actionStartTime = System.currentTimeMillis();
                                        }
                                    }
                                    if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                                        ImageUtil.saveBitmap(best_live_path, bestBitmap.bitmap);
                                        this.handler.sendEmptyMessage(FACE_BEST);
                                    }
                                }
                                // A zero start time is set on the next crop. 3.5 s after it,
                                // selection is forced: with no best crop, the face is reported too
                                // small (below MIN_FACE_SIZE_PERCENT) or blurry; otherwise the
                                // best crop so far is used.
                                if (actionFaceStartTime < 1) {
                                    actionFaceStartTime = System.currentTimeMillis();
                                } else if (currTime > BEST_FAILED_TIME_OUT + 500) {
                                    actionFaceStartTime = 0;
                                    actionFaceStartRestTime = 0;
                                    if (bestBitmap == null) {
                                        if ((faceInfo.faceSize / (mPreviewHeight * 1.0f)) < MIN_FACE_SIZE_PERCENT) {
                                            this.handler.sendEmptyMessage(FACE_MIN_OUT);
                                        } else {
                                            this.handler.sendEmptyMessage(FACE_BEST_FAIL);
                                        }
                                    } else {
                                        this.handler.sendEmptyMessage(FACE_BEST); // 最后以最好的图片做为最佳照片
                                    }
                                }
                            }
                        } else {
                            // Outside selection, the face timer resets. If there is still no best
                            // crop 4 s after actionStartTime and 1.5 s after this rest timer
                            // started, with a face present, the same too-small or blurry message
                            // is posted and the rest timer restarts.
                            actionFaceStartTime = 0;
                            if (actionFaceStartRestTime < 1) {
                                actionFaceStartRestTime = System.currentTimeMillis();
                            }
                            if (bestBitmap == null && (System.currentTimeMillis() - actionStartTime > BEST_FAILED_TIME_OUT + 1000)
                                    && (System.currentTimeMillis() - actionFaceStartRestTime > 1500) && faceInfo.hasFace) {
                                if ((faceInfo.faceSize / (mPreviewHeight * 1.0f)) < MIN_FACE_SIZE_PERCENT) {
                                    this.handler.sendEmptyMessage(FACE_MIN_OUT);
                                } else {
                                    this.handler.sendEmptyMessage(FACE_BEST_FAIL);
                                }
                                actionFaceStartRestTime = 0;
                            }
                        }
                    }
                    // The timeout fires once per action: it restarts actionStartTime, marks the
                    // action as restarting and posts FACE_TIMEOUT, which becomes a FACE_ERROR with
                    // arg1 2.
                    if (isDetecting && (actionStartTime > 0) && (System.currentTimeMillis() - actionStartTime > TIME_OUT)) {//超时
                        if ((!isActionTimeout)) {
                            actionStartTime = System.currentTimeMillis();
                            isActionTimeout = true;
                            isRestarting = true;
                            this.handler.sendEmptyMessage(FACE_TIMEOUT);
                        }
                    } else if (isDetecting && (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT)) {
                        // -1 from faceDet fails the action at once.
                        if (detectResult == -1) {
                            this.handler.sendEmptyMessage(FACE_ERROR);
                        } else if ((!isRestarting) && (mPosition >= 0) && (mPosition < poses.size())) {
                            try {
                                // The pass latch only moves from false to true. On that change the
                                // frame is copied for upload under the action's index and
                                // FACE_SUCCESS is posted, so an action passes once.
                                boolean passedBefore = poses.get(mPosition);
                                poses.set(mPosition, (passedBefore || (detectResult == 1)));
                                if (passedBefore != poses.get(mPosition)) {
                                    actionStartTime = System.currentTimeMillis();
                                    if (this.handler != null) {
                                        byte[] faceBytes = new byte[data.length];
                                        System.arraycopy(data, 0, faceBytes, 0, data.length);
                                        faceByteList.put(mPosition, faceBytes);
                                        this.handler.sendEmptyMessage(FACE_SUCCESS);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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
     * At 0, playSound loads the start prompt; it is set to 1 after loading.
     */
    private int startCount = 0;
    /**
     * When the current face was first seen for best-image selection; 0 means not started.
     */
    private long actionFaceStartTime;//人脸出现时间点（用于挑选最佳图）
    /**
     * Start of the period without a qualifying face, used for the 1.5 s wait before a
     * selection-failure message.
     */
    private long actionFaceStartRestTime = 0; //人脸检测超时间

    /**
     * Each call starts a new detection thread whose run() also starts a smile thread; the ones
     * started before end at their next pass. isRunning stops them all.
     */
    private void startDetThread() {
        isRunning = true;
        Thread thread = new Thread(this);
        thread.setName("NativeFaceThread");
        detThread = thread;
        thread.start();
    }


    /**
     * Runs on the looper of the thread that created the fragment and serializes all step changes;
     * worker threads only post messages to it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FACE_SUCCESS:
                    faceOutTimes = 0;
                    timeOutTimes = 0;
                    // Ignored when mPosition is past the end of the list.
                    if (livingTypeArray != null && livingTypeArray.size() > mPosition) {
                        onEndLiving(livingTypeArray.get(mPosition), true, 0);
                    }
                    break;
                case FACE_ERROR:
                    stopPlay();
                    // Only the first error while detecting counts. isDetecting stays false until
                    // FACE_START, so later errors only stop the prompt and toast any error text.
                    // arg1 0 is reported as fail type 1; timeout sends 2 and face-out sends 3.
                    if (isDetecting) {
                        isDetecting = false;
                        isRestarting = true;
                        hasFirstImage = 0;
                        int errorType = msg.arg1;
                        onEndLiving(livingTypeArray.get(mPosition), false, errorType == 0 ? 1 : errorType);
                        // Restarts from the first action of the new list after 1 s.
                        handler.sendEmptyMessageDelayed(FACE_NEXT, 1000);
                    }
                    ULog.i(TAG, "error message " + faceInfo.errorString);
                    if (!TextUtils.isEmpty(faceInfo.errorString)) {
                        ToastUtil.show(mHost, faceInfo.errorString, Toast.LENGTH_SHORT);
                    }
                    break;
                case FACE_NEXT:
                    if (mPosition <= livingTypeArray.size() - 1) {
                        // actionStartTime is stamped around the tip, so the timeout counts from
                        // when the action is shown.
                        actionStartTime = System.currentTimeMillis();
                        playActionTips(livingTypeArray.get(mPosition));
                        actionStartTime = System.currentTimeMillis();
                    }
                    break;
                case FACE_START:
                    // Entering an action cancels pending no-face and too-small messages and
                    // re-enables detection.
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    isDetecting = true;
                    isRestarting = false;
                    isActionTimeout = false;
                    break;
                case FACE_BEST:
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    // Starts the first action only before any tip has been shown.
                    if (isFirst) {
                        try {
                            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("startLive", LogEnum.LogLevel.I, "score", "" + bestBitmap.score), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(FACE_NEXT);
                    }
                    break;
                case FACE_TIMEOUT:
                    timeOutTimes++;
                    Message timeoutMessage = handler.obtainMessage(FACE_ERROR);
                    timeoutMessage.arg1 = 2; // 超时失败
                    handler.sendMessage(timeoutMessage);
                    ToastUtil.show(mHost, getStringSafely(R.string.super_live_action_timeout), Toast.LENGTH_SHORT);
                    break;
                case FACE_OUT:
                    faceOutTimes++;
                    Message message = handler.obtainMessage(FACE_ERROR);
                    message.arg1 = 3; // 脸超出屏幕
                    handler.sendMessage(message);
                    break;
                case FACE_BEST_FAIL:// 最好图挑选失败
                    ToastUtil.show(mHost, "有点模糊\n调整角度试一下,不要背光哦", Toast.LENGTH_SHORT);
                    LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_best_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                    break;
                case FACE_EXIT:
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    BaseResponse response = null;
                    // arg1 holds the code of the failure that ended the flow; other values produce
                    // no response.
                    switch (msg.arg1) {
                        case FACE_ERROR:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_OVER_TIMES);
                            break;
                        case FACE_OUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_FACE_OUT);
                            break;
                        case FACE_TIMEOUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT);
                            break;
                    }
                    if (response != null) {
                        onFail(response.toJson());
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveException", LogEnum.LogLevel.E, "msg", "face_exit", "ret_code", response.getRet_code()), 1);
                    }
                    break;
                case FACE_GET_FAIL:
                    if (isActionActive) {
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_get_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                        ToastUtil.show(mHost, "没有检测到脸\n请保持光线充足，脸部对准框框哦", Toast.LENGTH_SHORT);
                    }
                    // Reschedules itself every 5 s until FACE_START, FACE_BEST or FACE_EXIT
                    // removes it; the toast shows only while the fragment is resumed.
                    handler.sendEmptyMessageDelayed(FACE_GET_FAIL, 5000);
                    break;
                case FACE_MAX_OUT:
                    showDistanceTip(getStringSafely(R.string.super_live_too_close_camera));
                    break;
                case FACE_MIN_OUT:
                    ToastUtil.show(getActivity(), getStringSafely(R.string.super_live_too_fast_camera));
                    break;
                default:
                    ;
            }
        }
    };

    private long mTimeLiveBegin;


    /**
     * onLoseFace raises FACE_OUT once per attempt, and only during an active action that has not
     * timed out, after the best image is chosen.
     */
    private FaceAr.FaceChangeListener faceChangeListener = new FaceAr.FaceChangeListener() {
        @Override
        public void onDetFace(boolean b) {
        }

        @Override
        public void onLoseFace() {
            if (isStart && (isDetecting && (!isActionTimeout)) && (!isRestarting)) {
                if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                    isRestarting = true;
                    handler.sendEmptyMessage(FACE_OUT);
                }
            }
        }
    };

    /**
     * 上传单个文件
     *
     * @param livingType
     * @param faceBytes
     */
    @SuppressLint("StaticFieldLeak")
    public void sendBitmap(final FVSdk.FVLivingType livingType, final byte[] faceBytes) {
        // Skipped when more than five names are stored or this action type already has one.
        if ((jsonBitmap.length() > 5) || (jsonBitmap.has(String.valueOf(livingType.getFaceValue())))) {
            return;
        }

        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskRegistry.getInstance().register(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                Map<String, String> uploadParams = new HashMap<>();
                // The NV21 copy is decoded at the preview size, compressed, then recycled before
                // the upload.
                Bitmap bitmap = ImageUtil.byte2Bitmap(faceBytes, previewSize.width, previewSize.height);
                byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap);
                bitmap.recycle();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonObject.put("sign", AuthBuilder.SIGN);
                    jsonObject.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonObject.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonObject.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonObject.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uploadParams.put("header", jsonObject.toString());
                return LivenessNetworkClient.INSTANCE.uploadBitmap(bytes, uploadParams);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                // A failed upload is dropped, and the action simply has no photo name.
                if (!baseResponse.isSuccess()) {
                    return;
                }
                SendFileResponse sendFileResponse = new Gson().fromJson(baseResponse.toJson(), SendFileResponse.class);
                try {
                    // Stored under the action's face value; superReal later sends it as
                    // action_photo.
                    jsonBitmap.put(String.valueOf(livingType.getFaceValue()), sendFileResponse.filename);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private SmileRunnable mSmileRunnable;

    /***
     * 用于微笑的检测
     */
    private class SmileRunnable implements Runnable {

        @Override
        public void run() {
            int pos;
            boolean hasDetected;
            while (isSmileRunning && mSmileRunnable == this) {
                try {
                    // Works when a frame is pending or the engine is initialized; otherwise it
                    // sleeps 10 ms.
                    if ((threadIndex < frameIndex) || (isFaceInitialize)) {
                        // mPosition is read once, so the whole pass uses one index even if the
                        // handler moves it.
                        pos = mPosition;
                        if ((livingTypeArray != null) && (pos >= 0) && (pos < livingTypeArray.size())) {
                            FVSdk.FVLivingType livingType = livingTypeArray.get(pos);
                            if (livingType == FVSdk.FVLivingType.FVLivingSmile) {
                                Thread.sleep(5);
                                if (mSdk != null) {
                                    int smileValue;
                                    synchronized (lockObject) {
                                        smileValue = mSdk != null && isFaceInitialize ? mSdk.detectFaceSmile() : 0;
                                    }
                                    if (smileValue == 1) {// 1 smiled || 0 unSmiled
                                        hasDetected = true;
                                        if ((pos < livingTypeArray.size())) {
                                            ULog.i(TAG, "detect smile is " + smileValue);
                                            boolean passedBefore = poses.get(pos);
                                            poses.set(pos, (passedBefore || hasDetected));
                                            if (passedBefore != poses.get(pos)) {
                                                actionStartTime = System.currentTimeMillis();
                                                if (LivenessFragment.this.handler != null) {
                                                    byte[] faceBytes = new byte[data.length];
                                                    System.arraycopy(data, 0, faceBytes, 0, data.length);
                                                    faceByteList.put(pos, faceBytes);
                                                    handler.sendEmptyMessage(FACE_SUCCESS);
                                                    ULog.i(TAG, "detect smile success sendMessage ");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                Thread.sleep(100);
                            }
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

    private void saveVideo() {
        // Asks the engine to save its recording under external storage in LLface/<date>/, named
        // with a yyyyMMdd HHmmss stamp plus _ll_live. The success toast does not depend on the
        // engine's result.
        if (mSdk == null) {
            Log.w(TAG, "onClick: sdk 未初始化");
            return;
        }
        String timestamp = DateFormat.format("yyyyMMdd HHmmss", new Date()).toString();
        String videoParentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LLface/" + DateFormat.format("yyyy-MM-dd", new Date()).toString();
        File videoPathDir = new File(videoParentPath);
        if (!videoPathDir.exists()) {
            boolean mkdirs = videoPathDir.mkdirs();
            Log.i(TAG, "onClick: mkdirs " + mkdirs);
        }
        mSdk.saveVideo(videoParentPath + "/" + timestamp + "_ll_live");
        ToastUtil.show(getActivity(), "save success");
    }
}
