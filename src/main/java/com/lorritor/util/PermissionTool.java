/*
 * Helps screens request runtime permissions and react to denials. requestPermission asks the
 * system, through a framework Fragment, for just the permissions not yet granted and reports
 * whether a request went out; with the results, hasDeniedPermission finds the first denied
 * permission other than READ_PHONE_STATE, and showPermissionDeniedDialog explains the denial with
 * a button to the app's settings page. A static flag and a weak reference to the showing activity
 * keep a second dialog from opening while one is visible.
 */
package com.lorritor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.lorritor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PermissionTool {

    /**
     * Static, so it is shared by all activities; it keeps denial dialogs from stacking. It holds
     * only while the activity that shows the dialog is alive and not finishing.
     */
    public static boolean dialogIsShowing = false;
    /**
     * Weak so a finished activity can be collected; a cleared reference lets the next dialog show
     * even if the flag is still set.
     */
    private static WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    public static String hasDeniedPermission(String[] permissions, int[] grantResults) {
        // Walks pairs up to the shorter array; e.g. CAMERA granted and RECORD_AUDIO denied returns
        // RECORD_AUDIO, while a denied READ_PHONE_STATE alone returns null.
        for (int i = 0, size = Math.min(permissions.length, grantResults.length); i < size; i++) {
            if (i < permissions.length && permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                //专门针对read phone state权限 过滤掉
            } else {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return permissions[i];
                }
            }
        }
        return null;
    }

    /**
     * 获取权限，如果需要从系统申请则自动申请并返回true 否则返回false
     *
     */
    public static boolean requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        List<String> requestPermissions = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            // The rationale flag and hasPermission are only logged; every permission not yet
            // granted is requested, whatever the rationale.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission);
            ULog.i("permission should " + shouldShow);
            boolean hasPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
            ULog.i("permission not has " + !hasPermission);
            if (!hasPermission) {
                requestPermissions.add(permission);
            }
        }
        ULog.i("request no permissions " + requestPermissions.size());
        if (requestPermissions.size() != 0) {
            // The outcome arrives later in the fragment's onRequestPermissionsResult with
            // requestCode; true here only means a request was sent, not that it was granted.
            FragmentCompat.requestPermissions(fragment, requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
            return true;
        } else {
            return false;
        }
    }
    /**
     * show Dialog
     */
    public static void showPermissionDeniedDialog(Activity activity, String permission, DialogInterface.OnClickListener clickListener) {
        Activity showing = dialogActivity.get();
        if (dialogIsShowing && showing != null && !showing.isFinishing() && !showing.isDestroyed()) {
            return;
        }
        // Permissions other than the four handled here leave the message empty, so the dialog
        // shows only its buttons.
        String message = "";
        if (permission.equals(Manifest.permission.CAMERA)) {
            message = activity.getString(R.string.super_camera_permission_grant_denied);
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message = activity.getString(R.string.super_write_permission_grant_denied);
        } else if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
            message = activity.getString(R.string.super_record_permission_grant_denied);
        } else if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
            message = activity.getString(R.string.super_phone_permission_grant_denied);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only one of the two buttons clears the flag; an activity finished or
        // recreated under the dialog leaves it set, and the check above then passes it over.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.super_setting,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialogIsShowing = false;
                                Intent intent = new Intent();
                                // Opens the system app-details screen for this package, where the
                                // user can grant the permission by hand.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.super_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogIsShowing = false;
                        dialog.cancel();
                        // The caller's listener runs only on cancel, after the dialog is
                        // dismissed; the settings button never calls it.
                        if (clickListener != null) {
                            clickListener.onClick(dialog, id);
                        }
                    }
                });

        Log.d("PermissionTool","openCamerahowPermissionDeniedDialog");
        final AlertDialog alert = builder.create();
        alert.show();
        // Set after show(), with the activity showing it; both button handlers reset it.
        dialogIsShowing = true;
        dialogActivity = new WeakReference<>(activity);
    }

}
