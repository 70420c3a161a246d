/*
 * Opens the back camera once the preview surface exists, shows its preview, and passes single
 * preview frames to a ZXing reader limited to QR codes. Each frame is requested with a one-shot
 * callback, and a frame without a code requests the next, so decoding goes on until a code is
 * found or the surface is destroyed. The first decoded text ends the screen, and destroying the
 * surface releases the camera.
 */
package com.briririo.smarthome.business.qrscan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a device QR code with the back camera. The decoded text goes back to the caller under
 * "result" with RESULT_OK; leaving without a code gives RESULT_CANCELED.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Toolbar toolbar;
    private TextView titleView;
    private SurfaceView previewView;
    private Camera camera;
    /**
     * One reader serves every frame: initData sets its hints once, and onPreviewFrame resets it
     * after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.addMasterTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        previewView = (SurfaceView) findView(R.id.sv_capture_preview);
        // Adding the callback here puts off opening the camera until surfaceCreated, when the
        // holder can take the preview.
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void initData() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With QR_CODE as the only format, the reader does not try other barcode types on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens the first back-facing camera; a null result fails on the next line, and it and
            // any thrown error both land in the catch below.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Set after startPreview, this asks for exactly one frame; onPreviewFrame asks again
            // after each frame that holds no code.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // No camera, or it is in use: nothing can be scanned.
            ViseLog.e(e.toString());
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Decodes one preview frame; without a code in it, the next frame is asked for.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arrive in the preview size in the default NV21 layout, whose first width*height
        // bytes are luminance, the only part read here; for 640x480 that is the first 307200
        // bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Runs whether or not decoding worked, so no state from this frame carries into the
            // next.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Nulling the field afterwards makes a second call a no-op, for example
            // surfaceDestroyed after a failed open.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onViewClick(View view) {

    }
}
