/*
 * Checks the scanner plugin's scan command through the host: it launches the capture activity with
 * fixed extras, and each activity result resolves a text together with a denied flag.
 */
package com.alrelia.scanner;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class ScannerPluginTest {
    private final Host host = new Host();

    @Test
    public void scanStartsTheCaptureActivityAndAnswersTheText() {
        // Result code -1 is Android's RESULT_OK. Its SCAN_RESULT extra becomes the text, and
        // denied stays false.
        assertEquals(List.of("started com.google.zxing.client.android.SCAN null com.journeyapps.barcodescanner.CaptureActivity"
                        + " {\"BEEP_ENABLED\":false,\"PROMPT_MESSAGE\":\"对准电视上的二维码\",\"SCAN_FORMATS\":\"QR_CODE\","
                        + "\"SCAN_ORIENTATION_LOCKED\":false,\"SHOW_MISSING_CAMERA_PERMISSION_DIALOG\":false}",
                        "resolve {\"text\":\"hello\",\"denied\":false}"),
                host.run("scanner scan {}", "started", "scan-result -1 {\"SCAN_RESULT\":\"hello\"}"));
    }

    @Test
    public void cancelledScansAnswerNoTextAndTellADeniedCamera() {
        // Result code 0 is RESULT_CANCELED, so the text is null. denied is true only when the
        // MISSING_CAMERA_PERMISSION extra is set.
        assertEquals(List.of("resolve {\"text\":null,\"denied\":true}", "resolve {\"text\":null,\"denied\":false}"),
                host.run("scanner scan {}", "scan-result 0 {\"MISSING_CAMERA_PERMISSION\":true}",
                        "scanner scan {}", "scan-result 0"));
    }
}
