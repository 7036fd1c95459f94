package com.dalleren.android.zxingfragmentlib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.synerex.libs.ctrl.utils.gui.CameraPreview;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera preview and scans its frames for a barcode (QR and the common 1D formats).
 * The first code found goes to the callback on the main thread, once; scanning then stops.
 * The camera is held only between onResume and onPause; without a camera or the CAMERA
 * permission the fragment stays blank.
 */
public class BarCodeScannerFragment extends Fragment {

    /**
     * Called with the decoded result on the main thread, at most once per fragment instance,
     * because resultFound is never cleared.
     */
    public interface IResultCallback {
        void result(Result result);
    }

    /** Largest preview width asked for; bigger frames only slow decoding down. */
    private static final int MAX_PREVIEW_WIDTH = 1280;

    private IResultCallback mCallBack;

    private FrameLayout rootLayout;
    private CameraPreview cameraPreview;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set by the first decoded code. Later frames are then ignored, and onResume no longer opens
     * the camera.
     */
    private boolean resultFound;

    /**
     * Takes one frame at a time (one-shot callback, re-armed after a miss) and decodes it where it
     * arrives: the thread that opened the camera, or the caller of a test's simulated frame.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (resultFound) {
                return;
            }
            final Result result = decode(data, camera);
            if (result == null || mCallBack == null) {
                // nothing found, or nobody to tell yet: ask for the next frame
                camera.setOneShotPreviewCallback(this);
                return;
            }
            // Set before posting, so a frame that arrives before the post runs cannot post a
            // second result.
            resultFound = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback may be replaced or cleared through setmCallBack after the post.
                    // Whichever is set when this runs gets the result.
                    if (mCallBack != null) {
                        mCallBack.result(result);
                    }
                }
            });
        }
    };

    /**
     * Limiting the formats means each frame is tried only with these readers, which keeps a missed
     * frame cheap.
     */
    public BarCodeScannerFragment() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        reader.setHints(hints);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new FrameLayout(inflater.getContext());
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        // Every onPause releases what onResume opened, so the camera is held only while the
        // fragment is resumed.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // With no view, openCamera returns early until onCreateView supplies a new layout.
        rootLayout = null;
        super.onDestroyView();
    }

    public void setmCallBack(IResultCallback mCallBack) {
        this.mCallBack = mCallBack;
    }

    // private methods

    private void openCamera() {
        // Without a view, after a result, or without the CAMERA permission, nothing opens and the
        // fragment stays blank. The permission is not requested here.
        if (rootLayout == null || resultFound
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // CameraPreview opens the default camera and starts the preview once its surface exists
        CameraPreview preview = new CameraPreview(requireContext(), null);
        final Camera camera = preview.getmCamera();
        // No camera to use: no preview is added.
        if (camera == null) {
            return;
        }
        // Configured and armed before the view is added, so both happen before the surface exists
        // and the preview starts.
        configureCamera(camera);
        camera.setOneShotPreviewCallback(previewCallback);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // CameraPreview has just restarted the preview; ask for a frame again in case the
                // restart dropped the pending request
                if (!resultFound && cameraPreview != null && cameraPreview.getmCamera() == camera) {
                    // Skipped when this preview has since been released or replaced, because its
                    // camera may already be gone.
                    camera.setOneShotPreviewCallback(previewCallback);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        cameraPreview = preview;
        rootLayout.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void releaseCamera() {
        if (cameraPreview == null) {
            return;
        }
        Camera camera = cameraPreview.getmCamera();
        if (camera != null) {
            // Clears the frame callback so no frame reaches the decoder during teardown.
            camera.setPreviewCallback(null);
        }
        // destroy first: it drops the surface callback, so removing the view does not touch the
        // released camera
        cameraPreview.destroy();
        if (rootLayout != null) {
            rootLayout.removeView(cameraPreview);
        }
        // Nulled so a second releaseCamera does nothing and stale surface callbacks fail their
        // check.
        cameraPreview = null;
    }

    /**
     * Picks the largest preview size up to MAX_PREVIEW_WIDTH, continuous focus where offered, and
     * turns the preview upright for the current display rotation.
     */
    private void configureCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Largest area within the width cap. For example, from 1920x1080, 1280x720 and
                // 640x480 this keeps 1280x720.
                if (size.width <= MAX_PREVIEW_WIDTH
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        // When no size fits the cap, the camera's current preview size stays.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);

        if (Camera.getNumberOfCameras() > 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            WindowManager windowManager = requireActivity().getWindowManager();
            int degrees = 0;
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // Adding 360 keeps the angle non-negative. A sensor at 90 on a display at ROTATION_270
            // gives (90 - 270 + 360) % 360 = 180.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
    }

    /**
     * Decodes one NV21 frame of the camera's current preview size; null when there is no code.
     */
    private Result decode(byte[] data, Camera camera) {
        Camera.Size size;
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            // the camera was released meanwhile
            return null;
        }
        // An NV21 frame starts with a width*height luminance plane, so 1280x720 needs at least
        // 921600 bytes. A shorter buffer belongs to some other size and is skipped.
        if (data == null || size == null || data.length < size.width * size.height) {
            return null;
        }
        // The whole frame is decoded, uncropped and unmirrored. Only the luminance plane is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every attempt, hit or miss, so no reader state carries over to the next
            // frame.
            reader.reset();
        }
    }
}
