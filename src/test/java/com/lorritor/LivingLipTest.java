/*
 * Each test starts the stub server on a free port with a temporary folder and points AuthBuilder
 * at it. It registers one front camera and grants the camera, audio and storage permissions. It
 * then starts the lip step through AuthBuilder with a callback that stores "op json" strings, and
 * builds the SuperActivity the start launched. play then repeatedly lets LipStep feed frames and
 * taps to the current screen while the main looper and background threads advance. The tests cover
 * a full report, too few lip frames, frames that arrive before the detector is ready, and the
 * threads left after the surface is recreated and after the screen closes.
 */
package com.lorritor;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingLipMovementComponent;
import com.lorritor.example.LipStep;
import com.lorritor.ui.LivingLipMovementFragment;
import com.lorritor.ui.SuperActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.VerificationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static com.lorritor.ui.LivenessFragmentTest.loops;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lip-movement step (op 13) started through AuthBuilder; the example's device and person
 * (LipStep) give the front camera's frames of a face and the microphone's voice, and tap the mic.
 */
@RunWith(RobolectricTestRunner.class)
public class LivingLipTest {
    private static final String FACE = "example/input/lip_face.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<SuperActivity> controller;
    private SuperActivity host;
    private final List<String> results = new ArrayList<>();
    private final LipStep step = new LipStep();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = VerificationServer.start(0, folder.getRoot());
        AuthBuilder.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A single front-facing camera at index 0 is all the screen can find.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        // The callback records each report as the op code, a space and the JSON, which the tests
        // split with startsWith and substring(3).
        AuthBuilder.start(app, step.build(null), (op, json) -> results.add(op + " " + json));
        // The next started activity carries the intent AuthBuilder.start sent, so SuperActivity
        // receives the lip chain.
        controller = Robolectric.buildActivity(SuperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, and it is destroyed here only if it is still
        // alive.
        if (!host.isDestroyed()) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void micTapLeadsToTheLipReport() throws Exception {
        play(() -> !results.isEmpty(), FACE);
        assertTrue(results.get(0).startsWith("13 "));
        JSONObject answer = new JSONObject(results.get(0).substring(3));
        assertEquals("true", answer.getString("hack_result"));
        assertEquals("true", answer.getString("voice_result"));
        // The photo taken during the step is kept in the host's byteMap under this key.
        assertTrue(host.byteMap.containsKey("sdk_living_lip_photo"));
    }

    @Test
    public void tooFewLipFramesGiveTheTipAndARestartWithoutReport() throws Exception {
        play(() -> host.findViewById(R.id.udcredit_live_count).isShown(), FACE, "still");
        // The digits shown on the first attempt are kept, so that new digits after the failure
        // prove that the step restarted.
        String digits = LipStep.digits(host.findViewById(R.id.udcredit_container));
        TextView tip = host.findViewById(R.id.udcredit_tv_tip_long_live);
        play(tip::isShown, FACE, "still");
        assertEquals(host.getString(R.string.super_live_lip_movement_detect_fail), tip.getText().toString());
        assertNotEquals(digits, LipStep.digits(host.findViewById(R.id.udcredit_container)));
        // After the failure the record button accepts a new tap.
        assertTrue(host.findViewById(R.id.udcredit_live_lip_record).isEnabled());
        assertTrue(results.isEmpty());
    }

    @Test
    public void framesWhileTheDetectorLoadsStillLeadToTheReport() throws Exception {
        Fragment screen = host.getFragmentManager().findFragmentById(R.id.udcredit_container);
        // the detector's init waits for this lock while the first frames come
        synchronized (ReflectionHelpers.getStaticField(LivingLipMovementFragment.class, "syncObject")) {
            // Three frames are fed while the lock is held, so they arrive before the detector has
            // finished initialising.
            for (int i = 0; i < 3; i++) {
                step.play(host, screen, new String[]{FACE});
            }
        }
        // Once the lock is released, the step must still reach its report.
        play(() -> !results.isEmpty(), FACE);
        assertTrue(results.get(0).startsWith("13 "));
    }

    @Test
    public void aRecreatedSurfaceKeepsOneLoopOfEachAndLeavingEndsThem() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Plays until the fragment's mCamera is set, so that the camera is open before the surface
        // is recycled.
        play(() -> ReflectionHelpers.getField(host.getFragmentManager().findFragmentById(R.id.udcredit_container), "mCamera") != null, FACE);
        SurfaceView surface = host.findViewById(R.id.udcredit_surfaceView_live);
        // Each surface callback gets a destroy and then a create, as happens when the surface is
        // recreated.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        // the detector and its lip loop
        assertEquals(2, loops(LivingLipMovementFragment.class, before, 2));

        // Pausing, stopping and destroying the activity must end every loop the fragment started.
        controller.pause().stop().destroy();
        assertEquals(0, loops(LivingLipMovementFragment.class, before, 0));
    }

    /** The example's device and person on the lip screen until done. */
    private void play(BooleanSupplier done, String... args) throws Exception {
        // A 20-second deadline fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Fragment screen = host.getFragmentManager().findFragmentById(R.id.udcredit_container);
            step.play(host, screen, args);
            // Each round feeds the current screen, runs 20 ms of main-looper time, then sleeps 10
            // ms so that background threads such as the detector can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
