/*
 * Shared base for fragments hosted by a SuperActivity. It turns permission results into a success
 * hook or a denial dialog, and it sets up the status bar and toolbar. It toggles a legacy Camera
 * torch and throttles tap-to-focus requests, and it styles agreement and scanner-tip text. It also
 * plays a reveal animation and logs agreement timing. mHost is set in onAttach and used by most
 * methods without a null check, so they need the fragment attached. Subclasses fill in the empty
 * hooks that the permission and agreement paths call.
 */
package com.lorritor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorritor.AsyncTaskRegistry;
import com.lorritor.R;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply behaviour by overriding onPermissionSucceed, onDetectChange and agreeChange,
 * which are empty here. Of these, this class calls onPermissionSucceed and agreeChange itself.
 */
public class BaseFragment extends Fragment {

    /**
     * Assigned only in onAttach by a cast, so a host that is not a SuperActivity fails there with
     * a ClassCastException.
     */
    protected SuperActivity mHost;
    /**
     * Torch state as last toggled by onFlash. It starts false, and updateIcon does not reset it.
     */
    public boolean isOn;
    static final int ORIENTATION_PORTRAIT = 1;
    /**
     * onRequestPermissionsResult reacts only to this request code; results for any other code are
     * ignored here.
     */
    protected static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Passed to Vibrator.vibrate with repeat index -1, so it plays once: wait 0 ms, vibrate 70 ms,
     * pause 10 ms, vibrate 40 ms.
     */
    private static final long[] VIBRATE_PATTERN = {0, 70, 10, 40};

    protected int hasEdgeCount = 0;
    protected int hasAllEdgeCount = 0;

    /**
     * Stamped with the same time as beforeAutoFocusTime whenever focusOnRect gets past its early
     * return.
     */
    public long mAutoFocusStartedAt;

    //协议开始的时间
    public long agreeCurrentTime;
    //是否隐藏用户协议
    protected boolean hideAgree;
    /**
     * When true, focusOnRect returns at once without touching the camera.
     */
    public boolean isRelease;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast gives later code access to SuperActivity members such as optionBack,
        // setUserAgreement, isInitAgree and processing.
        mHost = (SuperActivity) activity;
    }

    /**
     * The dialog's listener ends the flow: it builds an AUTHORITY_FAILD error response, hands its
     * JSON to the host with code -1 through optionBack, then finishes the host. optionBack runs
     * before finish.
     */
    public void showPermissionDeniedDialog(String desc){
        PermissionTool.showPermissionDeniedDialog(getActivity(), desc, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("faceAuthSimple", "cloase @ showPermissionDeniedDialog");
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
                mHost.finish();
            }
        });
    }

    /**
     * On API 23 and up, setSystemUiVisibility is given only the light-status-bar flag, replacing
     * any other system UI flags on the decor view. API 21 to 22 takes either the manufacturer path
     * or a black status bar, and below 21 the status bar is left alone. Back and right toolbar
     * views are wired only for a SuperActivity host, but the title is set in every case.
     */
    public void initTitle(View view, String title){
        if (Build.VERSION.SDK_INT >= 23) {
            final View decorView = getActivity().getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
        } else if (Build.VERSION.SDK_INT >= 21) {
            // equalsIgnoreCase makes the manufacturer match independent of letter case.
            if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                setOPPOStatusBarTextColor();
            } else {
                // These three calls let the window draw its own status bar background, keep a
                // stable layout, and fill the bar with the black colour resource.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
        }
        if (getActivity() instanceof SuperActivity) {
            SuperActivity superActivity = (SuperActivity) getActivity();
            superActivity.setOnBack(view.findViewById(R.id.udcredit_toolbar_image_back));
            superActivity.cancelRightButton((TextView) view.findViewById(R.id.udcredit_toolbar_tv_right));
        }
        ((TextView) view.findViewById(R.id.udcredit_toolbar_tv_title)).setText(title);
    }

    /**
     * Not a named platform constant. It is ORed into the system UI flags only on the below-23
     * branch of setOPPOStatusBarTextColor.
     */
    private static final int SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT = 16;

    /**
     * Unlike the API 23 branch of initTitle, this keeps the decor view's current system UI flags
     * and ORs one more in. initTitle calls it only on API 21 to 22, so the constant above is the
     * flag added there.
     */
    private void setOPPOStatusBarTextColor() {
        Window window = getActivity().getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        int oldSysUiFlags = window.getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 23) {
            oldSysUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if (Build.VERSION.SDK_INT >= 21) {
            oldSysUiFlags |= SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT;
        }
        window.getDecorView().setSystemUiVisibility(oldSysUiFlags);
    }

    /**
     * A denial takes precedence. A non-null name from hasDeniedPermission is shown in the dialog,
     * and onPermissionSucceed is then not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ULog.i("onRequestPermissionsResult ");
        if(requestCode == PERMISSION_REQUEST_CODE){
            String deniedPermission = PermissionTool.hasDeniedPermission(permissions, grantResults);
            if(deniedPermission != null) {
                showPermissionDeniedDialog(deniedPermission);
            }else {
                onPermissionSucceed();
            }
        }
    }
    /**
     * Called only when PermissionTool reports no denied permission for a PERMISSION_REQUEST_CODE
     * result.
     */
    public void onPermissionSucceed(){

    }

    /**
     * Returns without change when the camera is null or its parameters or supported flash modes
     * are null or empty. Any exception from the camera calls is caught and printed. A failure in
     * setParameters therefore leaves isOn, the label and the icon already flipped.
     */
    public void onFlash(Camera camera, TextView flashView) {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) return;
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Check if camera flash exists
            if (null == flashModes || flashModes.size() == 0) {
                return;
            }
            // A camera without torch mode keeps the flash, the state and the label off. Otherwise
            // the state and label flip before off support is checked; when off is unsupported, the
            // icon changes but the camera parameters stay as they were.
            if (!isOn && !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return;
            }
            isOn = !isOn;
            if (isOn) {
                Drawable icon = ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_flash_open);
                flashView.setText(getResources().getString(R.string.super_ocr_flash_close));
                if (null != icon) {
                    // Bounds are set to the intrinsic size because setCompoundDrawables, unlike
                    // its WithIntrinsicBounds variant, draws with whatever bounds the drawable
                    // already has.
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    flashView.setCompoundDrawables(null, icon, null, null);
                }
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                Drawable icon = ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_flash_close);
                if (null != icon) {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    flashView.setCompoundDrawables(null, icon, null, null);
                }
                flashView.setText(getResources().getString(R.string.super_ocr_flash_open));
                if (!flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    return;
                }
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            // Reached only after one of the two branches has chosen a mode; the early return in
            // the off branch skips it.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 震动
     */
    public void vibratePhone(boolean isOpen) {
        // Does nothing when isOpen is false. A null vibrator service or any other failure is
        // caught and printed.
        if (isOpen) {
            try {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the running agree animation and is set back to null in the delayed step after the
     * animation ends.
     */
    private ViewPropertyAnimator animator;

    /**
     * Reused buffers for getLocationOnScreen, holding x at index 0 and y at index 1; each call to
     * showAgreeAnimator overwrites them.
     */
    private int[] location = new int[2];
    private int[] targetLocation = new int[2];
    /**
     * Fades view to 10% alpha while moving it toward targetView for 200 ms at a linear pace. When
     * it ends, view goes back to its normal scale, alpha and position. Then targetView and
     * revealedView are updated, and the host's processing flag is cleared.
     */
    public void showAgreeAnimator(View view, View targetView, View revealedView) {
        view.getLocationOnScreen(location);
        targetView.getLocationOnScreen(targetLocation);
        // The view travels 80% of the vertical distance to the target view. For example, from y=100
        // towards y=500 it moves 320 px.
        int offsetY = (int) ((targetLocation[1] - location[1]) * 0.8);
        // A target above the view gives a negative offset, so the view moves up. The int cast
        // truncates toward zero: a distance of -3 gives -2.4, which becomes -2.
        animator = view.animate().alpha(0.1f).translationY(offsetY);
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The view is restored to scale 1, alpha 1 and no translation but made invisible
                // in the same step, so the reset is never seen as a jump back.
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setAlpha(1f);
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setVisibility(View.INVISIBLE);
                //延迟50ms处理
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hideAgree is read when this delayed step runs, not when the animation
                        // started, so a change made during the animation still applies.
                        ULog.i("hideAgree + " + hideAgree);
                        targetView.setVisibility(hideAgree ? View.INVISIBLE : View.VISIBLE);
                        revealedView.setVisibility(View.VISIBLE);
                        animator = null;
                        // Clearing processing marks the agree change as finished for the host. It
                        // happens only after the 200 ms animation plus the 50 ms delay, so the
                        // flag stays set for about 250 ms.
                        mHost.processing = false;
                        ULog.i("agree change process end and animator end");
                    }
                }, 50);
            }
        });
        animator.start();
    }

    /**
     * 显示协议按钮
     * @param view          操作控件所在的父view
     * @param hasTop        是否有顶部协议控件
     * @param hasBottom     是否显示底部协议布局
     */
    public void showAgree(View view, boolean hasTop, boolean hasBottom) {
        // The bottom layout is only ever made visible here, never hidden. The bottom agreement
        // text is styled even when hasBottom is false, while the top text is touched only when
        // hasTop is true.
        if(hasBottom) {
            view.findViewById(R.id.udcredit_agree_layout).setVisibility(View.VISIBLE);
        }
        TextView agreeTv = view.findViewById(R.id.udcredit_agree_tv);
        setAgreeText(agreeTv, ContextCompat.getColor(mHost, R.color.agreement_buttonTitleColor));
        if(hasTop) {
            TextView agreeTvTop = view.findViewById(R.id.udcredit_agree_tv_top);
            setAgreeText(agreeTvTop, ContextCompat.getColor(mHost, R.color.agreement_buttonTitleColor));
        }
    }

    /**
     * 协议文字点击事件
     * 跳转到协议界面
     */
    public void setAgreeText(TextView tv, final int color){
        // The string gets two clickable ranges. Characters 7 to 12 call setUserAgreement(1),
        // characters 14 to the end call setUserAgreement(2), and character 13 is not clickable.
        // The resource text must be at least 14 characters long, or setSpan throws.
        String string = getResources().getString(R.string.super_agreement_new_version);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                mHost.setUserAgreement(1);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Both spans replace the default link look with the caller's colour and no
                // underline.
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                mHost.setUserAgreement(2);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 14, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableStringBuilder);
        tv.setLinksClickable(true);
        // A transparent highlight stops LinkMovementMethod from painting a coloured block over a
        // tapped span.
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setClickable(true);
        // Without this movement method the TextView would not pass taps to its ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Empty hook for subclasses.
     */
    public void onDetectChange(boolean success) {

    }

    public void disagree(CheckBox agreeCb) {
        // Only acts when the host's isInitAgree is true. It then unticks the box and calls
        // agreeChange(false) so the subclass reacts.
        if (mHost.isInitAgree) {
            agreeCb.setChecked(false);
            agreeChange(false);
        }
    }

    /**
     * Declared synchronized, but an override is synchronized only if it declares the modifier
     * itself.
     */
    public synchronized void agreeChange(boolean agree) {

    }

    public void addAgreeLog(int type) {
        // Type 0 writes to the OCR log and type 2 to the live log; any other type writes nothing.
        // Each writes agreeCurrentTime and the time elapsed since it: a start of 10000 read at
        // 12500 logs 10000 and 2500. agreeCurrentTime must be set first.
        if (type == 0) {
            //证件协议相关日志
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("agreeTime", LogEnum.LogLevel.I,
                    "time", String.valueOf(agreeCurrentTime)), true);
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("agreeCostTime", LogEnum.LogLevel.I,
                    "time", String.valueOf(System.currentTimeMillis() - agreeCurrentTime)), true);
        }
        if (type == 2) {
            //活体协议相关日志
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("agreeTime", LogEnum.LogLevel.I,
                    "time", String.valueOf(agreeCurrentTime)), 1);
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("agreeCostTime", LogEnum.LogLevel.I,
                    "time", String.valueOf(System.currentTimeMillis() - agreeCurrentTime)), 1);
        }
    }


    private void showScannerTip(final TextView tipTv, String tip, int start, int end, int color) {
        // Falls back to plain text when the range is empty or runs past the tip. For example, the
        // no-highlight overload passes 0 to 0. The colour resource is resolved only in the
        // highlight branch, so that overload can pass 0 as the colour. start must not be negative.
        if (start >= end || end > tip.length()) {
            tipTv.setText(tip);
        } else {
            SpannableString spanString = new SpannableString(tip);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mHost, color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipTv.setText(spanString);
        }
    }

    /**
     * 自定义tip, 高亮颜色为默认
     */
    public void showScannerTip(final TextView tipTv, String tip, int start, int end) {
        // Uses the default scanner-tip highlight colour resource.
        showScannerTip(tipTv, tip, start, end, R.color.ocr_scanTips_highlightTitleColor);
    }

    /**
     * 不高亮
     */
    public void showScannerTip(final TextView tipTv, String tip) {
        showScannerTip(tipTv, tip, 0, 0,0);
    }

    /**
     * 特殊类型证件请提供正确证件
     * 请拍摄正确的行驶证正面
     * @param tipType  id_card = 0  drive_license = 10   vehicle_license = 11   bank_card = 12
     */
    public void showScannerTip(final TextView tipTv, int tipType, boolean isFront) {
        // Type 0 highlights characters 5 to 7 of its formatted tip; types 10, 11 and 12 highlight
        // characters 5 to 6. Type 12 ignores isFront, and any other type leaves tipTv unchanged. A
        // formatted tip shorter than its end index is shown without highlight.
        int start,end;
        if (tipType == 0) {
            String cardEnd = getResources().getString(isFront ? R.string.super_ocr_idCard_front : R.string.super_ocr_idCard_back);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip), cardEnd);
            start = 5;
            end = 8;
            showScannerTip(tipTv, tip, start, end);
        }
        if (tipType == 10) {
            String cardEnd = getResources().getString(isFront ? R.string.super_ocr_drive_front : R.string.super_ocr_drive_back);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_frame), cardEnd);
            start = 5;
            end = 7;
            showScannerTip(tipTv, tip, start, end);
        }
        if (tipType == 11) {
            String cardEnd = getResources().getString(isFront ? R.string.super_ocr_vehicle_front : R.string.super_ocr_vehicle_back);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_frame), cardEnd);
            start = 5;
            end = 7;
            showScannerTip(tipTv, tip, start, end);
        }
        if (tipType == 12) {
            String cardEnd = getResources().getString(R.string.super_ocr_bank_front);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_frame), cardEnd);
            start = 5;
            end = 7;
            showScannerTip(tipTv, tip, start, end);
        }
    }

    /**
     * 特殊类型证件 识别成功
     * 第7个字符之后的字符串高亮显示
     */
    public void showScannerSuccessTip(final TextView tipTv, int tipType) {
        // Highlights from character 7 to the end of the formatted text. Types 10 and 11 produce
        // the same text, and any other type, including 12, leaves tipTv unchanged. A tip of 7
        // characters or fewer is shown plain, because start is then not below end.
        int start,end;
        if (tipType == 0) {
            String cardEnd = getResources().getString(R.string.super_ocr_idCard_back_short);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_success), cardEnd);
            start = 7;
            end = tip.length();
            showScannerTip(tipTv, tip, start, end);
        }
        if (tipType == 10) {
            String cardEnd = getResources().getString(R.string.super_ocr_all_back);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_success), cardEnd);
            start = 7;
            end = tip.length();
            showScannerTip(tipTv, tip, start, end);
        }
        if (tipType == 11) {
            String cardEnd = getResources().getString(R.string.super_ocr_all_back);
            String tip = String.format(getResources().getString(R.string.super_ocr_idCard_tip_success), cardEnd);
            start = 7;
            end = tip.length();
            showScannerTip(tipTv, tip, start, end);
        }
    }

    public void hideAgreeLayout(int defaultStatus) {
        // getView is null before the fragment's view is created and after it is destroyed, and the
        // check skips the lookup in those states.
        if (getView() != null) {
            getView().findViewById(R.id.udcredit_agree_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Reads a private field named mHasPermission from the camera by reflection. The result is true
     * when the field holds null or when the lookup or cast throws, so only a stored false yields
     * false.
     */
    public boolean isHasPermission(Camera camera) {
        try {
            Field field = camera.getClass().getDeclaredField("mHasPermission");
            field.setAccessible(true);
            return field.get(camera) == null ? true : (Boolean) field.get(camera);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registry tasks are cancelled after the superclass teardown has run.
        AsyncTaskRegistry.getInstance().cancelAll();
    }

    /**
     * Resets the flash label and icon to the off look without touching the camera or isOn, so the
     * next onFlash still flips from whatever isOn holds.
     */
    public void updateIcon(TextView flashView) {
        Drawable icon = ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_flash_close);
        flashView.setText(getResources().getString(R.string.super_ocr_flash_open));
        if (null != icon) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            flashView.setCompoundDrawables(null, icon, null, null);
        }
    }

    /**
     * A missing resource or a detached fragment yields an empty string instead of an exception.
     */
    public String getStringSafely(int resourceId) {
        try {
            return getString(resourceId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reused for focus requests; focusOnRect hands the two area lists to the camera as they
     * currently stand.
     */
    protected Rect focusRect = new Rect();
    protected Rect meteringRect = new Rect();
    protected List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
    protected List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
    /**
     * Static, so every instance shares one preview size. focusOnRect writes it into the
     * parameters, so it must hold a size the camera accepts, or setParameters throws and the catch
     * drops the request.
     */
    static int mPreviewWidth = 0, mPreviewHeight = 0;
    public long beforeAutoFocusTime;
    /**
     * Accepts at most one request per 1.5 s window. A call within 1500 ms of the last accepted one
     * returns, as does a call with no camera, no touch rect, or isRelease set. After an accepted
     * call at 10000, a call at 11400 is dropped and one at 11600 proceeds. Timestamps update
     * before the camera calls, so a failed request still starts a new window.
     */
    protected void focusOnRect(Camera camera, Rect touchRect) {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - beforeAutoFocusTime;
        if (delta <= 1500 || camera == null || touchRect == null || isRelease) {
            return;
        }
        beforeAutoFocusTime = currentTime;
        mAutoFocusStartedAt = currentTime;
        try {
            // Any focus cycle still running is cancelled so that autoFocus below starts a fresh
            // one.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setMeteringAreas(meteringAreas);
            parameters.setFocusAreas(focusAreas);
            // The current focus mode is read and written back unchanged.
            parameters.setFocusMode(parameters.getFocusMode());
            camera.setParameters(parameters);
            camera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Limits a value to -1000..1000, the coordinate range of legacy Camera focus and metering
     * areas; for example, 1200 becomes 1000 and -1500 becomes -1000.
     */
    private int clamp(int coordinate) {
        int res = coordinate;
        if (res > 1000) {
            res = 1000;
        } else if (res < -1000) {
            res = -1000;
        }
        return res;
    }

    /**
     * On success it shows a short toast and calls cancelAutoFocus, which ends the focus cycle; on
     * failure it only logs the result.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            ULog.i("TAG","success " + success );
            if (success) {
                try {
                    ToastUtil.show(mHost, "聚焦成功");
                    camera.cancelAutoFocus();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
