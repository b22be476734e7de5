package com.lorritor.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.FormatException;
import com.lorritor.component.AuthComponent;
import com.lorritor.ui.SuperActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.VerificationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example integrator app, run under Robolectric: it starts the stand-in server on a copy of a
 * data folder, builds the chain it is told, starts it through AuthBuilder, plays the device and
 * the person on each screen, and prints every result its listener gets.
 * <p>
 * A chain is written "step:arg,arg;step:arg", such as "verify:张三,11010519491231002X".
 */
public class ExampleApp {

    /** One kind of step: its component, and what the device and the person do on its screen. */
    public interface Step {
        AuthComponent build(String[] args) throws Exception;

        /**
         * Called again and again while the step's screen is shown; args is null on a screen that
         * another step opened (such as the confirm screen after ID OCR).
         */
        void play(SuperActivity host, Fragment screen, String[] args) throws Exception;
    }

    /**
     * Insertion order, so the known names in the unknown-step message come out in this order.
     */
    static final Map<String, Step> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("confirm", new ConfirmStep());
        STEPS.put("verify", new ServerStep(1));
        STEPS.put("compare", new ServerStep(3));
        STEPS.put("compareface", new ServerStep(8));
        STEPS.put("verifycompare", new ServerStep(9));
        STEPS.put("ocr", new OcrStep());
        STEPS.put("bank", new CardStep(12, "bank"));
        STEPS.put("drive", new CardStep(10, "drive"));
        STEPS.put("vehicle", new CardStep(11, "vehicle"));
        STEPS.put("live", new LiveStep());
        STEPS.put("lip", new LipStep());
    }

    /** The screens a step opens for another step, with the step that plays them. */
    static final Map<Class<?>, Step> SCREENS = new LinkedHashMap<>();

    static {
        // A confirm screen opened by OCR is played by the confirm step with null args.
        SCREENS.put(com.lorritor.ui.ConfirmFragment.class, STEPS.get("confirm"));
    }

    /**
     * Runs the chain and gives back the results, each "op json", in the order they came.
     */
    public static List<String> run(File data, String chain, long timeoutMillis) throws Exception {
        // Port 0 lets the system pick a free port. The URL is built from the port actually bound.
        HttpServer server = VerificationServer.start(0, copy(data));
        AuthBuilder.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE);
            addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

            Map<AuthComponent, String[]> owners = new LinkedHashMap<>();
            Map<AuthComponent, Step> steps = new LinkedHashMap<>();
            AuthComponent first = null, last = null;
            // An empty chain splits to one empty name, which is not a known step and throws.
            for (String part : chain.split(";")) {
                // Limit 2 keeps any later ':' in the args. Args split on ',', so no arg can hold a
                // comma.
                String[] nameArgs = part.trim().split(":", 2);
                Step step = STEPS.get(nameArgs[0]);
                if (step == null) {
                    throw new IllegalArgumentException("unknown step " + nameArgs[0] + ", known: " + STEPS.keySet());
                }
                String[] args = nameArgs.length > 1 ? nameArgs[1].split(",") : new String[0];
                AuthComponent component;
                try {
                    component = step.build(args);
                } catch (FormatException e) {
                    System.out.println("step " + part + " refused: " + e.getMessage());
                    // A refused step is left out, and the chain links the remaining steps. If
                    // every step is refused, first stays null.
                    continue;
                }
                owners.put(component, args);
                steps.put(component, step);
                if (first == null) {
                    first = component;
                } else {
                    // Links the components in the order they were written.
                    last.setNext(component);
                }
                last = component;
            }

            final List<String> results = new ArrayList<>();
            Activity app = Robolectric.setupActivity(Activity.class);
            AuthBuilder.start(app, first, (op, json) -> {
                System.out.println("result op=" + op + " " + json);
                results.add(op + " " + json);
            });
            // Under Robolectric the started activity is not launched. Its intent is taken here,
            // and SuperActivity is built from it by hand.
            Intent intent = shadowOf(app).getNextStartedActivity();
            ActivityController<SuperActivity> controller = Robolectric.buildActivity(SuperActivity.class, intent).setup();
            SuperActivity host = controller.get();
            long end = System.currentTimeMillis() + timeoutMillis;
            String toast = null;
            // The timeout is in wall-clock time. Each round idles 50 ms of main-looper time, then
            // sleeps 10 ms of real time for threads off the main looper.
            while (!host.isFinishing() && System.currentTimeMillis() < end) {
                // A toast is printed only when its text differs from the last one printed.
                if (ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                    toast = ShadowToast.getTextOfLatestToast();
                    System.out.println("toast: " + toast);
                }
                Fragment screen = host.getFragmentManager().findFragmentById(R.id.udcredit_container);
                if (screen != null && screen.getView() != null) {
                    Object component = screen.getArguments().get("component");
                    // The screen's "component" argument picks the chain step. A screen opened for
                    // another step falls back to SCREENS by class, and owners.get then gives null
                    // args.
                    Step step = steps.containsKey(component) ? steps.get(component) : SCREENS.get(screen.getClass());
                    if (step != null) {
                        step.play(host, screen, owners.get(component));
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            // On timeout the results got so far are still returned.
            if (!host.isFinishing()) {
                System.out.println("timed out, the chain had not ended");
            }
            controller.pause().stop().destroy();
            return results;
        } finally {
            // Runs even when the chain throws, so the port is released.
            server.stop(0);
        }
    }

    /**
     * The screen's camera preview surface appears (once): its callbacks hear of it.
     */
    static void showSurface(SurfaceView surface) {
        // The tag makes surfaceCreated reach the callbacks only once per surface, though play
        // calls this on every round.
        if (surface.getTag() == null) {
            surface.setTag("created");
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
    }

    private static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /** The server writes its uploads into its data folder: it gets a copy. */
    private static File copy(File data) throws Exception {
        Path target = Files.createTempDirectory("example-data");
        // A missing data folder, or one that is not a directory, gives the server an empty folder.
        if (data.isDirectory()) {
            try (Stream<Path> paths = Files.walk(data.toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // Resolved through a string, so the source path's file system does not matter.
                    // Files.walk gives a directory before its contents, and the root maps to the
                    // target itself.
                    Path to = target.resolve(data.toPath().relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(path, to);
                    }
                }
            }
        }
        return target.toFile();
    }
}
