/*
 * Stand-in for the ZXing Android client's CaptureActivity (com.google.zxing.client.android; the
 * client is published as an app, not as a library). The app's scan screens extend it as an
 * AppCompatActivity. The camera is a device that this host lacks, so it decodes nothing: a code
 * enters through handleDecode, which by default answers the com.google.zxing.client.android.SCAN
 * request with the code as the "SCAN_RESULT" extra and closes, as the app's callers read it.
 * getHandler() takes the preview messages (R.id.restart_preview), which need no camera work here.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

public class CaptureActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }

    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
