/*
 * Shows a camera preview and hands back one card photo, from the shutter or the album, then ends
 * itself. The preview's surface drives the camera: the camera opens when the surface is created
 * and is released when the surface is destroyed. Every way out goes through deliver: the shutter,
 * the album, back, and a failed preview. deliver calls the static callback, sets the result code
 * and finishes. The callback is static, so a caller sets it before starting this screen and clears
 * it afterwards with cameraPortraitCallbackRelease.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.util.Utils;

import java.io.InputStream;

/**
 * Takes a card photo by hand: the camera's preview and a shutter, and the album when the
 * "support_album" extra is set. The photo, or null, goes to the static callback.
 */
public class CameraPortraitActivity extends Activity implements SurfaceHolder.Callback {
    private static final int REQUEST_ALBUM = 1;
    /**
     * Static, so a caller can set it without a reference to this activity; it outlives the screen
     * until cameraPortraitCallbackRelease clears it.
     */
    private static OnCameraPortraitCallback callback;
    private Camera camera;

    public static void setOnCameraPortraitCallback(OnCameraPortraitCallback cameraPortraitCallback) {
        callback = cameraPortraitCallback;
    }

    public static void cameraPortraitCallbackRelease() {
        callback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_camera_portrait);
        ((TextView) findViewById(R.id.udcredit_camera_title)).setText(getIntent().getStringExtra("camera_title"));
        ((TextView) findViewById(R.id.udcredit_camera_sub_title)).setText(getIntent().getStringExtra("camera_sub_title"));
        ((SurfaceView) findViewById(R.id.udcredit_camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.udcredit_camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null before the surface exists and after it is destroyed; a tap at
                // those times does nothing.
                if (camera != null) {
                    // Only the JPEG callback is given; its bytes are decoded into a Bitmap, and
                    // null data ends the screen with null.
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            deliver(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
                        }
                    });
                }
            }
        });
        View album = findViewById(R.id.udcredit_camera_album);
        // The album button stays hidden unless the caller passed support_album as true.
        album.setVisibility(getIntent().getBooleanExtra("support_album", false) ? View.VISIBLE : View.GONE);
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty album pick returns here without delivering, so the preview stays
        // open for another try.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Any failure while opening or decoding the chosen image ends the screen with null instead
        // of leaving it open.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            deliver(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            deliver(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports null to the callback, like a cancel, instead of only closing the screen.
        deliver(null);
    }

    private void deliver(Bitmap bitmap) {
        if (callback != null) {
            callback.callBack(bitmap);
        }
        // RESULT_OK only when a bitmap came through, so a caller that started this screen for a
        // result can tell a photo from a cancel.
        setResult(bitmap != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Utils.openCamera(false, new Camera.CameraInfo());
        // Any exception while attaching or starting the preview ends the screen with null.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            deliver(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Released and set to null so the shutter's null check stops a capture on a closed
            // camera.
            camera.release();
            camera = null;
        }
    }
}
