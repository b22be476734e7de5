/*
 * Static helpers for an Android camera screen: converting between Bitmap and JPEG bytes, picking
 * and opening a front or back camera, turning an on-screen rectangle into focus and metering
 * areas, checking connectivity, showing or hiding the soft keyboard, and reading and writing one
 * private preferences file. getFocusAreas and getMeteringAreas both go through clampFocusRect,
 * which rescales view pixels to the camera's -1000..1000 grid and bounds each edge with clamp.
 * openCamera relies on getCameraID for the index. No state is kept apart from the shared
 * preferences file name.
 */
package com.lorritor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Log tag passed to ULog in clampFocusRect.
     */
    final private static String TAG = Utils.class.getSimpleName();

    /**
    * convert bitmap to bytes
    *
    * @param bitmap
    * @return
    */

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; JPEG stores no alpha, so transparency does not
        // survive a round trip through bytes2Bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);
        return baos.toByteArray();
    }

    /**
    * bytes to bitmap
    * @param rawBytes
    * @param opts
    * @return
    */
    public static Bitmap bytes2Bitmap(byte[] rawBytes,BitmapFactory.Options opts) {
        // Null and zero-length input return null before decoding, and BitmapFactory itself returns
        // null for bytes it cannot decode, so callers must check for null in every case.
        if (rawBytes == null) {
            return null;
        }
        if (rawBytes.length <= 0){
            return null;
        }
        return BitmapFactory.decodeByteArray(rawBytes,0,rawBytes.length,opts);
    }

    /**
     * Bounds x to [-1000, 1000], the coordinate range of Camera.Area; e.g. 1200 becomes 1000,
     * -1500 becomes -1000, 350 stays 350.
     */
    public static int clamp(int x) {
        if (x > 1000) return 1000;
        if (x < -1000) return -1000;
        return x;
    }

    public static Rect clampFocusRect(Rect rect,int w,int h) {
        ULog.i(TAG, "rect " + rect.toString());
        int top, right, bottom, left;
        // Integer math; a w or h of zero throws ArithmeticException. Example: h=1920, rect.top=480
        // gives 480*2000/1920 - 1000 = 500 - 1000 = -500. The horizontal terms are mirrored (1000
        // minus), so rect.left=0 with w=1080 gives 1000.
        top = rect.top * 2000 / h - 1000;
        right     = 1000 - rect.right * 2000 / w;
        bottom    = rect.bottom * 2000 / h - 1000;
        left      = 1000 - rect.left * 2000 / w;
        // Rect takes (left, top, right, bottom), so the height-derived values fill the left and
        // right slots and the mirrored width-derived values fill top and bottom.
        Rect focusRect = new Rect(clamp(top), clamp(right), clamp(bottom), clamp(left));
        ULog.i(TAG, "focus Rect " + focusRect.toString());
        return focusRect;
    }
    public static String getAppCachePath(Context context) {
        String authFileDir;
        // External cache is used only when storage reports MEDIA_MOUNTED; otherwise the internal
        // cache directory is returned.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            authFileDir = context.getExternalCacheDir().toString();
        } else {
            authFileDir = context.getCacheDir().toString();
        }
        return authFileDir;
    }
    /**
    * 返回前置或后置摄像头的ID，找不到时返回-1
    */
    public static int  getCameraID(boolean front,Camera.CameraInfo cameraInfo) {
        // A null cameraInfo is replaced by a local object, so the caller cannot read the filled-in
        // info afterwards.
        if (cameraInfo == null) {
            cameraInfo = new Camera.CameraInfo();
        }
        int num = Camera.getNumberOfCameras();
        // With a single camera, index 0 is returned whatever way it faces, so asking for front on
        // a back-only device still gives 0.
        if (num == 1) { // only one camera
            Camera.getCameraInfo(0, cameraInfo);
            return 0;
        }
        // Returns the first index whose facing matches; cameraInfo is left holding the last camera
        // queried, which on a miss (-1) is the final one.
        for (int i = 0; i < num; i++) {
            Camera.getCameraInfo(i,cameraInfo);
            int facing = cameraInfo.facing;
            if (front) {
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i ;
                }
            }else {
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        }
        return -1;
    }
    public static Camera openCamera(boolean front,Camera.CameraInfo cameraInfo) {
        int cameraID = getCameraID(front, cameraInfo);
        if (cameraID < 0) {
            return null;
        }
        // Failures from Camera.open, such as the camera being held elsewhere, are swallowed and
        // reported as null, the same as no matching camera.
        try {
            return Camera.open(cameraID);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            // True as soon as any network reports CONNECTED; a null array or no connected entry
            // gives false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * All preference helpers share the private "ud_cache" file; apply() updates memory at once and
     * writes to disk in the background.
     */
    public static void saveSharedPref(Context context, String key, float value) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ud_cache",Context.MODE_PRIVATE);

        sharedPreferences.edit().putFloat(key,value).apply();
    }
    public static void saveSharedPref(Context context, String key, long value) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ud_cache",Context.MODE_PRIVATE);

        sharedPreferences.edit().putLong(key,value).apply();
    }
    public static void saveSharedPref(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ud_cache",Context.MODE_PRIVATE);

        sharedPreferences.edit().putString(key,value).apply();
    }
    /**
     * Returns defaultValue when the key is absent.
     */
    public static long getSharedPref(Context context, String key, long defaultValue) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ud_cache",Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key,defaultValue);
    }
    public static String getSharedPref(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ud_cache",Context.MODE_PRIVATE);
        return sharedPreferences.getString(key,defaultValue);
    }
    public static void hideInput(Context context,IBinder token) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS the keyboard stays up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE );
        // SHOW_IMPLICIT marks the request as not user-initiated; the view generally needs focus
        // for it to take effect.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
    public static List<Camera.Area> getFocusAreas(Camera camera, Rect rect, int w, int h) {
        int maxNumFocus = camera.getParameters().getMaxNumFocusAreas();
        List<Camera.Area> listFocus = new ArrayList<>();
        // Empty list when the camera supports no focus areas; otherwise one area over the mapped
        // rect with weight 1000, the highest allowed.
        if (maxNumFocus > 0) {
            Rect focusRect = clampFocusRect(rect,w,h);
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            listFocus.add(focusArea);
        }
        return listFocus;
    }
    public static List<Camera.Area> getMeteringAreas(Camera camera, Rect rect, int w, int h) {
        int maxNumMetering = camera.getParameters().getMaxNumMeteringAreas();
        List<Camera.Area> listMetering = new ArrayList<>();
        // Same mapping and weight as getFocusAreas, gated on metering-area support instead.
        if (maxNumMetering > 0) {
            Rect focusRect = clampFocusRect(rect,w,h);
            Camera.Area meteringArea = new Camera.Area(focusRect, 1000);
            listMetering.add(meteringArea);
        }
        return listMetering;
    }
}
