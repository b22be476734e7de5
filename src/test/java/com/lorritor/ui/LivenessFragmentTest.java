/*
 * Runs the liveness step under Robolectric against a local VerificationServer, feeding its front
 * camera synthetic NV21 frames of a drawn face. open starts the step through AuthBuilder and fires
 * the surface callbacks by hand. run then agrees to the terms, taps Start, and steps the main
 * looper in 100 ms slices, reading each prompt and answering it with a matching pose. loops counts
 * the screen's worker threads, so a test can check how many are running. The listener collects "op
 * json" strings, and stop destroys the host only if a test has not already done so.
 */
package com.lorritor.ui;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.util.FVSdk;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.VerificationServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The liveness step (op 2) started through AuthBuilder, with front-camera frames of a drawn face
 * that does what the screen prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessFragmentTest {
    /**
     * W by H is the camera's landscape frame. The upright image frame() draws is H wide and W
     * tall.
     */
    private static final int W = 640, H = 480;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final List<String> results = new ArrayList<>();
    private ActivityController<SuperActivity> controller;
    private SuperActivity activity;

    @Before
    public void start() throws Exception {
        // Uploads land in the temporary folder's uploads/ directory, which the first test counts.
        server = VerificationServer.start(0, folder.getRoot());
        AuthBuilder.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at 270 degrees is the rotation that frame() writes its pixels for.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // aRecreatedSurfaceKeepsOneLoopOfEachAndLeavingEndsThem already destroys the host itself.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void actionsOfTheListReportOp2() throws Exception {
        ArrayList<FVSdk.FVLivingType> types = new ArrayList<>(Arrays.asList(FVSdk.FVLivingType.FVLivingBlink,
                FVSdk.FVLivingType.FVLivingFaceToLeft, FVSdk.FVLivingType.FVLivingFaceToRight));
        List<String> prompts = run(new LivingComponent().setLivingTypeArray(types, 3), false);

        // The prompts are compared as sets, so the test holds whatever order the screen uses and
        // ignores how often each prompt appears.
        assertEquals(new HashSet<>(Arrays.asList(text(R.string.super_face_blink), text(R.string.super_face_left),
                text(R.string.super_face_right))), new HashSet<>(prompts));
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("2 "));
        // The server sends success as the string "true", not a boolean.
        assertEquals("true", new JSONObject(results.get(0).substring(2)).getString("success"));
        assertTrue(activity.byteMap.containsKey("sdk_living_photo"));
        // the best photo and each action's frame were uploaded
        assertEquals(4, new File(folder.getRoot(), "uploads").list().length);
    }

    @Test
    public void faceLostRestartsTheActions() throws Exception {
        // A single blink step, with the face taken away once the first prompt is answered.
        List<String> prompts = run(new LivingComponent().setSingle(true), true);

        // run records a prompt each time the tip changes to it. Two blink prompts therefore mean
        // the tip left blink after the face vanished and then showed it again.
        assertEquals(Arrays.asList(text(R.string.super_face_blink), text(R.string.super_face_blink)), prompts);
        assertEquals(R.drawable.udcredit_ic_identify_failed, shadowOf(((ImageView)
                activity.findViewById(R.id.udcredit_image_identify_live)).getDrawable()).getCreatedFromResId());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aRecreatedSurfaceKeepsOneLoopOfEachAndLeavingEndsThem() throws Exception {
        // Threads alive before the screen opens are excluded, so threads from earlier tests are
        // not counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open(new LivingComponent().setSingle(true));
        SurfaceView surface = activity.findViewById(R.id.udcredit_surfaceView_live);
        // Destroying and recreating the surface through every callback mimics a surface the system
        // rebuilt.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        // the detection thread and its smile thread
        assertEquals(2, loops(LivenessFragment.class, before, 2));

        // Walks the host through pause and stop before destroy, as leaving the screen would.
        controller.pause().stop().destroy();
        assertEquals(0, loops(LivenessFragment.class, before, 0));
    }

    /**
     * The given screen's detection thread and SmileRunnable threads alive and not among those
     * given, once they number the expected count or after 3 s.
     */
    public static long loops(Class<?> screen, Set<Thread> before, long expected) throws InterruptedException {
        // Starting at -1 means the loop samples at least once, even when expected is 0.
        long count = -1;
        // Up to 30 samples 100 ms apart, about 3 s in all. The loop stops at the first sample that
        // equals expected.
        for (int i = 0; i < 30 && count != expected; i++) {
            Thread.sleep(100);
            // A thread counts when it is new and any frame of its stack is a run method of the
            // screen class or of its SmileRunnable class.
            count = Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey())
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("run")
                    && (frame.getClassName().equals(screen.getName()) || frame.getClassName().equals(screen.getName() + "$SmileRunnable")))).count();
        }
        return count;
    }

    /** Opens the step with the surface shown; returns its camera. */
    private Camera open(LivingComponent component) {
        Application app = RuntimeEnvironment.getApplication();
        AuthBuilder.start(app, component, (op, json) -> results.add(op + " " + json));
        controller = Robolectric.buildActivity(SuperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // Runs work posted during setup before the surface callbacks fire.
        shadowOf(getMainLooper()).idle();
        SurfaceView surface = activity.findViewById(R.id.udcredit_surfaceView_live);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Reads the fragment's private mCamera by reflection, so tests can push frames through its
        // shadow's preview callback.
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.udcredit_container), "mCamera");
    }

    /**
     * Opens the step, agrees and taps Start, then plays a person who does each prompted action a
     * few frames after it shows (or, with loseFace, leaves the camera at the first one); returns
     * the prompts seen until the report, or the second prompt.
     */
    private List<String> run(LivingComponent component, boolean loseFace) throws Exception {
        Camera camera = open(component);
        activity.findViewById(R.id.udcredit_agree_check_box_top).performClick();
        activity.findViewById(R.id.udcredit_tv_start_live).performClick();

        View tipLayout = activity.findViewById(R.id.udcredit_layout_tip_live);
        TextView tip = activity.findViewById(R.id.udcredit_tv_identify_live);
        List<String> prompts = new ArrayList<>();
        String prompt = "";
        int seen = 0;
        // Stops after 400 rounds, each 100 ms of looper plus 40 ms of sleep. It also stops at the
        // first report or, with loseFace, at the second prompt.
        for (int i = 0; i < 400 && results.isEmpty() && (!loseFace || prompts.size() < 2); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The tip text counts only while its layout is visible; a hidden tip reads as "".
            String now = tipLayout.getVisibility() == View.VISIBLE ? tip.getText().toString() : "";
            if (!now.equals(prompt)) {
                prompt = now;
                seen = 0;
                // The preparing text is not an action, so it is not recorded.
                if (!prompt.isEmpty() && !prompt.equals(text(R.string.super_prepare_live))) {
                    prompts.add(prompt);
                }
            }
            // seen++ is reached only on the latest prompt, so act is false at seen 0 and 1 and
            // true from seen 2. Each prompt therefore gets two neutral frames before the answering
            // pose.
            boolean act = prompts.size() > 0 && prompt.equals(prompts.get(prompts.size() - 1)) && seen++ >= 2;
            if (act && loseFace) {
                // At cx -1 the frame has no face at all.
                shadowOf(camera).invokePreviewCallback(frame(-1, false));
            } else {
                // An empty action draws a centred face with open eyes.
                shadowOf(camera).invokePreviewCallback(pose(act ? prompt : ""));
            }
            // Gives the detection thread time to take the frame before the next one arrives.
            Thread.sleep(40);
        }
        return prompts;
    }

    private byte[] pose(String action) {
        // The face centre is 240 for a neutral face, 170 for a left turn and 310 for a right turn.
        int cx = H / 2 + (action.equals(text(R.string.super_face_left)) ? -70 : action.equals(text(R.string.super_face_right)) ? 70 : 0);
        return frame(cx, action.equals(text(R.string.super_face_blink)));
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /**
     * NV21 of a 200x260 bright oval face centred at (cx, 320) of the upright 480x640 image, with
     * dark eyes (unless closed) and mouth, on a dark background; no face when cx < 0. The front
     * camera at 270 degrees delivers upright (x, y) as frame (W - 1 - y, x).
     */
    private static byte[] frame(int cx, boolean eyesClosed) {
        // The array holds 640*480 = 307200 luma bytes followed by half as many chroma bytes,
        // 460800 in all.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // A chroma value of 128 carries no colour, so only the luma plane draws the picture.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // y runs over the upright height (W = 640) and x over the upright width (H = 480).
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < H; x++) {
                // The ellipse test uses radii of 100 and 130, which gives a 200x260 face. When cx
                // < 0 the whole image stays background.
                double dx = (x - cx) / 100.0, dy = (y - 320) / 130.0;
                int v = cx >= 0 && dx * dx + dy * dy <= 1 ? 200 : 50;
                // The eyes are rows 280 to 294, from 20 to 49 px either side of the centre, and
                // are skipped when eyesClosed.
                if (v == 200 && !eyesClosed && y >= 280 && y < 295 && Math.abs(x - cx) >= 20 && Math.abs(x - cx) < 50) {
                    v = 30;
                }
                // The mouth is rows 380 to 394 within 35 px of the centre, and is drawn whether or
                // not the eyes are closed.
                if (v == 200 && y >= 380 && y < 395 && Math.abs(x - cx) < 35) {
                    v = 60;
                }
                // Upright (x, y) goes to frame row x, column W-1-y. For example, upright (0, 0)
                // lands at index 639.
                nv21[x * W + W - 1 - y] = (byte) v;
            }
        }
        return nv21;
    }
}
