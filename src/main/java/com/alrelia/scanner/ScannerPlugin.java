/*
 * Exposes a scan command that starts a barcode capture activity limited to QR codes and returns
 * the decoded text to the caller. scan fills the option object's extras and format list, turns
 * them into an intent, and starts it through startActivityForResult under the callback name
 * "scanned". The result reaches scanned, which reads the scan result extras and answers with the
 * text and a camera-permission flag. The two methods share no state beyond the host activity, and
 * scanned only runs once an intent started by scan returns.
 */
package com.alrelia.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ActivityResult;
import unnamed.ScanIntentResult;
import unnamed.ScanOptions;

@TauriPlugin
public final class ScannerPlugin extends Plugin {
    private final Activity activity;

    public ScannerPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void scan(Invoke invoke) {
        // Only QR codes are requested; the list is joined into the SCAN_FORMATS extra further
        // down.
        ScanOptions scanOptions = new ScanOptions();
        List<String> formats = Arrays.asList("QR_CODE");
        scanOptions.desiredBarcodeFormats = formats;
        // Entries written into the moreExtras map are copied onto the intent by the loop
        // below: no beep, orientation not locked, and no missing-permission dialog requested.
        HashMap<String, Object> extras = scanOptions.moreExtras;
        extras.put("PROMPT_MESSAGE", "对准电视上的二维码");
        extras.put("BEEP_ENABLED", false);
        extras.put("SCAN_ORIENTATION_LOCKED", false);
        extras.put("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
        Class<?> cls = scanOptions.captureActivity;
        // Falls back to CaptureActivity when captureActivity names no activity class, and stores
        // that choice back into the options.
        if (cls == null) {
            cls = CaptureActivity.class;
            scanOptions.captureActivity = CaptureActivity.class;
        }
        Intent intent = new Intent(this.activity, cls).setAction("com.google.zxing.client.android.SCAN");
        List<String> list = scanOptions.desiredBarcodeFormats;
        if (list != null) {
            // Joins the formats with commas and no trailing separator; the single entry here
            // yields "QR_CODE", while two entries QR_CODE and EAN_13 would yield "QR_CODE,EAN_13".
            StringBuilder sb = new StringBuilder();
            for (String format : list) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(format);
            }
            intent.putExtra("SCAN_FORMATS", sb.toString());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Each extra is put with the overload matching its runtime type, so the capture activity
        // can read it back with the typed getter; any other type is sent as its toString text.
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, ((Number) value).intValue());
            } else if (value instanceof Long) {
                intent.putExtra(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Double) {
                intent.putExtra(key, ((Number) value).doubleValue());
            } else if (value instanceof Float) {
                intent.putExtra(key, ((Number) value).floatValue());
            } else if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle) value);
            } else if (value instanceof int[]) {
                intent.putExtra(key, (int[]) value);
            } else if (value instanceof long[]) {
                intent.putExtra(key, (long[]) value);
            } else if (value instanceof boolean[]) {
                intent.putExtra(key, (boolean[]) value);
            } else if (value instanceof double[]) {
                intent.putExtra(key, (double[]) value);
            } else if (value instanceof float[]) {
                intent.putExtra(key, (float[]) value);
            } else if (value instanceof String[]) {
                intent.putExtra(key, (String[]) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        // The string must equal the name of the @ActivityCallback method, which is how the result
        // is routed to scanned.
        startActivityForResult(invoke, intent, "scanned");
    }

    @ActivityCallback
    public final void scanned(Invoke invoke, ActivityResult result) {
        ScanIntentResult scanResult;
        // The denied check below still works when data is null.
        int resultCode = result.resultCode;
        Intent data = result.data;
        if (resultCode == Activity.RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
            byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
            // Integer.MIN_VALUE serves as the absent marker, so a missing orientation becomes null
            // instead of a number.
            int intExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
            Integer orientation = intExtra == Integer.MIN_VALUE ? null : Integer.valueOf(intExtra);
            String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
            String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
            scanResult = new ScanIntentResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
        } else {
            // Any other result code yields an empty result, so text below is null.
            scanResult = new ScanIntentResult(null, null, null, null, null, null, data);
        }
        JSObject response = new JSObject();
        Object text = scanResult.contents;
        // A missing text is sent as JSON null, so the "text" key is always present in the
        // response.
        response.put("text", text == null ? JSONObject.NULL : text);
        // denied is true only when an intent came back with MISSING_CAMERA_PERMISSION set to true;
        // a null intent gives false.
        response.put("denied", data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false));
        invoke.resolve(response);
    }
}
