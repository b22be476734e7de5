/*
 * Runs whole card chains through ExampleApp.run and checks the results it collects. Each result is
 * the step's op code, a space and the response JSON. In a chain, steps are separated by ';', each
 * step names its card type before ':', and a step's images are separated by ','. The tests check
 * which fields a step reports when only the front of a card is scanned compared with both sides. A
 * card nobody recognises must show its error and scan again without reporting anything.
 */
package com.lorritor;

import com.google.gson.Gson;
import com.lorritor.example.ExampleApp;
import com.lorritor.module.OCRBankResponse;
import com.lorritor.module.OCRDriveBackResponse;
import com.lorritor.module.OCRDriveFontResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The bank card (12), driving licence (10) and vehicle licence (11) steps run by the example app:
 * started through AuthBuilder, camera frames made from the example's card images, the stub server
 * recognising them.
 */
@RunWith(RobolectricTestRunner.class)
public class CardStepsTest {
    static final String CARDS = "example/data/cards/";

    /**
     * Gives the example's data folder, the chain and a timeout in milliseconds, and returns the
     * results in the order the steps reported them.
     */
    private static List<String> run(String chain, long timeout) throws Exception {
        return ExampleApp.run(new File("example/data"), chain, timeout);
    }

    @Test
    public void bankCardsOneAfterTheOtherEachReportedWithItsFields() throws Exception {
        // The same bank image is used in two steps, and each step must give its own report.
        List<String> results = run("bank:" + CARDS + "bank_gold.png;bank:" + CARDS + "bank_gold.png", 60000);
        assertEquals(2, results.size());
        for (String result : results) {
            // substring(3) drops the two-digit op code and its space before parsing.
            assertTrue(result.startsWith("12 "));
            assertEquals("6222021234567890123", new Gson().fromJson(result.substring(3), OCRBankResponse.class).getBank_card_no());
        }
    }

    @Test
    public void drivingLicenceBothSidesThenVehicleFrontOnly() throws Exception {
        List<String> results = run("drive:" + CARDS + "drive_front.png," + CARDS + "drive_back.png;vehicle:"
                + CARDS + "vehicle_front.png", 60000);
        assertEquals(2, results.size());
        String drive = results.get(0).substring(3);
        assertTrue(results.get(0).startsWith("10 "));
        // The driving-licence JSON is parsed once as the front response and once as the back
        // response, and each class reads the fields of its own side.
        assertEquals("C1", new Gson().fromJson(drive, OCRDriveFontResponse.class).getclassType());
        assertEquals("110001234567", new Gson().fromJson(drive, OCRDriveBackResponse.class).getFile_no());
        JSONObject vehicle = new JSONObject(results.get(1).substring(3));
        assertTrue(results.get(1).startsWith("11 "));
        assertEquals("京A12345", vehicle.getString("plate_no"));
        // Only the vehicle front was scanned, so the back-side field approved_passengers has no
        // value; isNull holds for both a missing key and a JSON null.
        assertTrue(vehicle.isNull("approved_passengers"));
    }

    @Test
    public void vehicleLicenceBothSidesThenDrivingFrontOnly() throws Exception {
        List<String> results = run("vehicle:" + CARDS + "vehicle_front.png," + CARDS + "vehicle_back.png;drive:"
                + CARDS + "drive_front.png", 60000);
        assertEquals(2, results.size());
        JSONObject vehicle = new JSONObject(results.get(0).substring(3));
        assertEquals("大众牌FV7152", vehicle.getString("model"));
        // With both vehicle sides scanned, the back-side field has a value.
        assertEquals("5人", vehicle.getString("approved_passengers"));
        assertTrue(results.get(1).startsWith("10 "));
        // A driving licence scanned on its front only reports no back-side file_no.
        assertNull(new Gson().fromJson(results.get(1).substring(3), OCRDriveBackResponse.class).getFile_no());
    }

    @Test
    public void unknownCardShowsTheTipAndScansAgainWithoutReport() throws Exception {
        // Standard output is captured in UTF-8 because the run prints what the screen shows. It is
        // restored in the finally block so that a failing run can't leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        List<String> results;
        try {
            // The timeout is short because no result is expected here.
            results = run("bank:example/input/unknown_card.png", 8000);
        } finally {
            System.setOut(out);
        }
        String screen = seen.toString("UTF-8");
        assertTrue(results.isEmpty());
        assertTrue(screen, screen.contains("screen shows: 410004:"));
        // A scan prompt must appear before the 410004 tip and another after it, which shows that
        // scanning started again.
        assertTrue(screen, screen.indexOf("screen scans for the front") < screen.indexOf("410004:")
                && screen.indexOf("410004:") < screen.lastIndexOf("screen scans for the front"));
    }
}
