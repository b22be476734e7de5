/*
 * Drives the ID card step end to end under Robolectric against a local VerificationServer. Each
 * test builds an OCRComponent and starts it through AuthBuilder with a listener that records "op
 * json" strings. It then builds the SuperActivity from the intent AuthBuilder started. The play
 * helper pumps the main looper in 20 ms slices, handing card images to OcrStep while the
 * OCRFragment is on screen, until the test's condition holds or 15 s pass. setUp must run before
 * any of this: it fills the server's folder, points AuthBuilder.SERVER_URL at the server, and
 * registers the camera and permissions the screen needs.
 */
package com.lorritor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.OCRComponent;
import com.lorritor.example.OcrStep;
import com.lorritor.ui.CameraPortraitActivity;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.OCRFragment;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Utils;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.VerificationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ID card step (op 0) started through AuthBuilder; the example's device and person
 * (OcrStep) show the example's card images to the camera, and the stub server recognises them.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrStepTest {
    /**
     * FRONT and BACK are read from the working directory. UNKNOWN lies outside example/data/cards,
     * so it is never copied into the server's card folder.
     */
    private static final String FRONT = "example/data/cards/zhang_front.png";
    private static final String BACK = "example/data/cards/zhang_back.png";
    private static final String UNKNOWN = "example/input/unknown_idcard.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<SuperActivity> controller;
    private SuperActivity host;
    private final List<String> results = new ArrayList<>();
    private final OcrStep step = new OcrStep();

    @Before
    public void setUp() throws Exception {
        // Every file whose name starts with "zhang" is copied, images and any field files alike,
        // so the server's cards/ folder holds only those cards to match OCR photos against.
        File cards = folder.newFolder("cards");
        for (File card : new File("example/data/cards").listFiles((dir, name) -> name.startsWith("zhang"))) {
            Files.copy(card.toPath(), new File(cards, card.getName()).toPath());
        }
        // Port 0 takes a free port. The server works in the temporary root, so a test's
        // config.properties and the uploads it stores are gone before the next test.
        server = VerificationServer.start(0, folder.getRoot());
        AuthBuilder.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        // These statics outlive a single test, so a name and number left by another test are
        // cleared here.
        AuthBuilder.ID_NAME = AuthBuilder.ID_NO = null;
        // CameraInfo.facing defaults to the back camera, so this registers back camera 0 with
        // orientation 90 for the preview screen to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Granting these up front lets the screen's permission checks pass without a request or
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Assumes the test called start, which is what sets controller.
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void frontAndBackScannedToTheReport() throws Exception {
        start(new OCRComponent());
        play(() -> !results.isEmpty(), FRONT, BACK);
        // Each entry is "op json". Op 0 is a single digit plus a space, so the JSON starts at
        // index 2.
        assertTrue(results.get(0).startsWith("0 "));
        JSONObject result = new JSONObject(results.get(0).substring(2));
        assertEquals("110105199003071239", result.getString("id_number"));
        assertEquals("北京市公安局朝阳分局", result.getString("issuing_authority"));
        assertTrue(host.byteMap.containsKey("sdk_idcard_back_photo"));
    }

    @Test
    public void newCameraConfigAnsweredAfterTheCameraOpenedStillLetsTheCardBeScanned() throws Exception {
        // The server's config answer reads this file, so configValue comes back as 1 instead of
        // its default of -1.
        Files.write(new File(folder.getRoot(), "config.properties").toPath(), "configValue=1".getBytes());
        // as on a device, the server's answers come once the screen's camera is open
        CountDownLatch cameraOpen = new CountDownLatch(1);
        // Every AsyncTask runs on its own thread that first waits on the latch. No task runs until
        // the surface callbacks below have fired and the latch is counted down.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                cameraOpen.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            task.run();
        }).start());
        start(new OCRComponent());
        SurfaceView surface = (SurfaceView) ((ViewGroup) host.findViewById(R.id.udcredit_preview_id)).getChildAt(0);
        surface.setTag("created");
        // Robolectric never creates the surface itself, so each registered callback is told by
        // hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        cameraOpen.countDown();
        // No images are passed, so this only pumps the looper until the server's configValue of 1
        // is stored in shared preferences.
        play(() -> "1".equals(Utils.getSharedPref(host, "CAMERA_SIZE_CONFIG", "")));
        play(() -> !results.isEmpty(), FRONT, BACK);
        assertEquals("北京市公安局朝阳分局", new JSONObject(results.get(0).substring(2)).getString("issuing_authority"));
    }

    @Test
    public void unknownCardGetsTheTipAndARescanThenTheFrontAloneEndsTheStep() throws Exception {
        // With isSingleFront(true), a recognised front ends the step without a back.
        start(new OCRComponent().isSingleFront(true));
        TextView tip = host.findViewById(R.id.udcredit_tv_tip_long_time_id);
        // UNKNOWN is shown over and over until the tip text begins with "410004:".
        play(() -> tip.getText().toString().startsWith("410004:"), UNKNOWN);
        assertTrue(results.isEmpty());
        play(() -> !results.isEmpty(), FRONT);
        JSONObject result = new JSONObject(results.get(0).substring(2));
        assertEquals("张三", result.getString("id_name"));
        // Only the front was scanned, so the back's fields are absent from the result.
        assertFalse(result.has("issuing_authority"));
    }

    @Test
    public void confirmScreenFollowsAndItsReportEndsTheStep() throws Exception {
        start(new OCRComponent().isSingleFront(true).showConfirm(true));
        // play stops feeding images as soon as the ConfirmFragment replaces the OCRFragment.
        play(() -> screen() instanceof ConfirmFragment, FRONT);
        assertEquals("110105199003071239", ((EditText) host.findViewById(R.id.udcredit_idCard_no)).getText().toString());
        host.findViewById(R.id.udcredit_idCard_confirm).performClick();
        // Runs the confirm request's posted work so the report reaches the listener before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // The server's answer adds errorcode first, so the op-4 report begins with it.
        assertTrue(results.get(0).startsWith("4 {\"errorcode\":\"000000\""));
    }

    @Test
    public void manualPhotoFromTheAlbumIsUploaded() throws Exception {
        start(new OCRComponent().isSingleFront(true).isOpenLocalAlbum(true));
        // The agreement box is ticked before the photo button is pressed.
        host.findViewById(R.id.udcredit_agree_check_box_top).performClick();
        host.findViewById(R.id.udcredit_photo_btn_id).performClick();
        // The photo button's intent is recorded, not launched, so CameraPortraitActivity is built
        // from it.
        Intent photo = shadowOf(host).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(CameraPortraitActivity.class, photo).setup().get();
        camera.findViewById(R.id.udcredit_camera_album).performClick();
        // Answers the album picker's request with a file Uri of the FRONT image.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(FRONT))));
        // No images are given, so this only pumps the looper until the upload's report arrives.
        play(() -> !results.isEmpty());
        assertEquals("110105199003071239", new JSONObject(results.get(0).substring(2)).getString("id_number"));
    }

    private void start(OCRComponent component) {
        Application app = RuntimeEnvironment.getApplication();
        // The listener records the op and the JSON joined by one space.
        AuthBuilder.start(app, component, (op, json) -> results.add(op + " " + json));
        // AuthBuilder only starts an intent. Robolectric records it without launching, so the host
        // is built from it.
        controller = Robolectric.buildActivity(SuperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host = controller.get();
    }

    private Fragment screen() {
        return host.getFragmentManager().findFragmentById(R.id.udcredit_container);
    }

    /** The example's device and person on the ID card screen, with these card images, until done. */
    private void play(BooleanSupplier done, String... images) throws InterruptedException {
        // The deadline is 15 s, and assertTrue fails with "timed out" once it passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Images are handed over only while the OCR screen is in the container. With none
            // given, the loop only pumps the looper.
            if (screen() instanceof OCRFragment && images.length > 0) {
                step.play(host, screen(), images);
            }
            // idleFor moves the paused main looper 20 ms forward. The real sleep lets server and
            // background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
