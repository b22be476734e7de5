/*
 * Runs chains of steps under Robolectric in two ways. One goes through ExampleApp.run with a
 * ";"-separated script over example/data. The other starts a component through AuthBuilder from a
 * plain activity and builds the SuperActivity from the intent it recorded. Either way, results
 * come back as "op json" strings, which answer splits and checks against the expected op.
 * refuseCamera hands the screen a denial, so tests can drive the dialog that follows and the
 * report it leads to.
 */
package com.lorritor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chains started through AuthBuilder, as the example app starts them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperActivityTest {
    /**
     * A relative path, read from the working directory.
     */
    static final File DATA = new File("example/data");
    /**
     * A name,number pair written into step scripts.
     */
    static final String ZHANG = "张三,11010519491231002X";

    static JSONObject answer(List<String> results, int index, int op) throws Exception {
        // The limit of 2 splits only at the first space, so spaces inside the JSON stay in the
        // second part.
        String[] opJson = results.get(index).split(" ", 2);
        assertEquals(op, Integer.parseInt(opJson[0]));
        return new JSONObject(opJson[1]);
    }

    /** Starts the chain from an app's activity, as AuthBuilder does, and the host it opens. */
    static SuperActivity startHost(AuthComponent first, AuthBuilder.OnResultListener listener) {
        // A plain Activity is the caller, so the intent AuthBuilder starts can be read back from
        // its shadow.
        Activity app = Robolectric.setupActivity(Activity.class);
        AuthBuilder.start(app, first, listener);
        return Robolectric.buildActivity(SuperActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Refuses the camera to the host's screen, as the system answers its permission request. */
    static void refuseCamera(SuperActivity host) {
        // Passes request code 100 and a single DENIED result straight to the fragment's callback,
        // as the system would.
        host.getFragmentManager().findFragmentById(R.id.udcredit_container).onRequestPermissionsResult(100,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void verifyStepsReportInChainOrder() throws Exception {
        // The second pair gets 500002. The server gives that only when the number passes the
        // checksum but no ids.txt line holds the pair.
        List<String> results = ExampleApp.run(DATA, "verify:" + ZHANG + ";verify:李四,440301199001011234", 20000);
        assertEquals(2, results.size());
        assertEquals("000000", answer(results, 0, 1).getString("errorcode"));
        assertEquals("500002", answer(results, 1, 1).getString("errorcode"));
    }

    @Test
    public void compareStepsReportTheServerScore() throws Exception {
        // The three steps report as ops 3, 8 and 9, in script order.
        List<String> results = ExampleApp.run(DATA, "compare:example/input/face_a.png,example/input/face_b.png;"
                + "compareface:example/input/face_a.png,example/input/other.png;verifycompare:" + ZHANG + ",example/input/face_b.png", 20000);
        double similar = answer(results, 0, 3).getDouble("score");
        assertTrue(similar > answer(results, 1, 8).getDouble("score"));
        JSONObject verifyCompare = answer(results, 2, 9);
        assertEquals("张三", verifyCompare.getString("id_name"));
        // A score over 80 means the thumbnails' mean difference is under 20.
        assertTrue(verifyCompare.getDouble("score") > 80);
    }

    @Test
    public void confirmReportsUnchangedPairLocallyAndEditedPairFromServer() throws Exception {
        List<String> results = ExampleApp.run(DATA, "confirm:" + ZHANG + ";confirm:" + ZHANG + ",李四,440301199001011234", 20000);
        assertEquals("交易成功", answer(results, 0, 4).getString("message"));
        JSONObject edited = answer(results, 1, 4);
        assertEquals("true", edited.getString("success"));
        assertEquals("李四", edited.getString("id_name"));
        // This run allows only 2000 ms and expects no report at all for the edited pair.
        assertTrue(ExampleApp.run(DATA, "confirm:" + ZHANG + ",张三,110105194912310021", 2000).isEmpty());
    }

    @Test
    public void failureReportEndsTheChain() throws Exception {
        AuthComponent bank = AuthComponentFactory.getOCRBankComponent();
        // The verify step is chained after the bank card step, so it runs only if the first step
        // succeeds.
        bank.setNext(AuthComponentFactory.getVerifyComponent().setNameAndNumber("张三", "11010519491231002X"));
        List<String> results = new ArrayList<>();
        SuperActivity host = startHost(bank, (op, json) -> results.add(op + " " + json));
        refuseCamera(host);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Twenty rounds of 50 ms of looper plus 10 ms of sleep give the report time to arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        // Op -1 is the failure report, and the chained verify step never reports.
        assertTrue(results.get(0).startsWith("-1 "));
        assertTrue(host.isFinishing());
    }

    @Test
    public void refusalShowsTheDialogAgainAfterAHostClosedUnderIt() {
        SuperActivity closed = startHost(AuthComponentFactory.getOCRBankComponent(), (op, json) -> { });
        refuseCamera(closed);
        // Keeps the dialog shown over the first host before that host finishes.
        AlertDialog left = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        closed.finish();
        refuseCamera(startHost(AuthComponentFactory.getOCRBankComponent(), (op, json) -> { }));
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second refusal must bring a new dialog that is showing, not the one left behind.
        assertNotSame(left, shown);
        assertTrue(shown.isShowing());
        // Cancelled, so no dialog stays up for a later test.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreementLinkOpensTheAgreementPage() {
        SuperActivity host = startHost(AuthComponentFactory.getOCRBankComponent(), (op, json) -> { });
        // Agreement 1 opens a WebActivity, built here from the intent it recorded.
        host.setUserAgreement(1);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("服务协议", ((TextView) page.findViewById(R.id.udcredit_toolbar_tv_title)).getText().toString());
        assertEquals("file:///android_res/raw/udcredit_agreement_1.html",
                shadowOf((WebView) page.findViewById(R.id.udcredit_web)).getLastLoadedUrl());
    }
}
