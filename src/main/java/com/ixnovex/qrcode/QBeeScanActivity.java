/*
 * Shows a camera barcode view that keeps decoding and writes each result's text into the view's
 * status line. The camera is started in onResume and stopped in onPause. Camera permission is
 * requested in onCreate when it is not already held.
 */
package com.ixnovex.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** The scanner screen: scans codes with the camera and shows each decoded text. */
public class QBeeScanActivity extends AppCompatActivity implements BarcodeCallback {

    private static final int REQUEST_CODE_CAMERA = 102;

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        barcodeView = findViewById(R.id.barcodeView);
        // Continuous mode calls barcodeResult for every code read, not just the first, so the
        // status text keeps changing while codes are in view.
        barcodeView.decodeContinuous(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pause in onPause, so the camera runs only while this screen is in front.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        barcodeView.setStatusText(result.getText());
    }
}
