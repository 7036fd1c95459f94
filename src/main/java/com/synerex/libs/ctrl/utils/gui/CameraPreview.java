package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Opens the default camera while being built and shows its preview on this surface; call destroy
 * to release it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    // variables

    private SurfaceHolder mHolder;
    private Camera mCamera;

    private Camera.PictureCallback pictureCallback;

    // constructor

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the camera cannot be opened, mCamera stays null and no surface callback is installed,
        // so the preview callbacks never run.
        initCamera();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCamera();
    }

    // public method

    //SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (IOException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Make sure to stop the preview before restarting it.

        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        try {
            // Stops before resetting the display because the preview cannot be moved while
            // running.
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // restart preview
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void destroy() {
        if(mHolder != null) {
            // Removes the callback first so no surface event reaches a released camera.
            mHolder.removeCallback(this);
        }
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        mCamera = null;
        mHolder = null;
    }

    public void takePicture() {
        if(mCamera != null && pictureCallback != null) {
            // After a picture the preview stops; call reStartPreview to resume it.
            mCamera.takePicture(null, null, pictureCallback);
        }
    }

    public void reStartPreview() {
        if(mCamera != null) {
            mCamera.startPreview();
        }
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Opens the first back-facing camera; returns null rather than throwing when it is
            // busy or absent.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    // private method

    private void initCamera() {

        mCamera = getCameraInstance();
        if(mCamera == null) {
            return;
        }

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // get / set

    public Camera getmCamera() {
        return mCamera;
    }

    public void setPictureCallback(Camera.PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
    }

}
