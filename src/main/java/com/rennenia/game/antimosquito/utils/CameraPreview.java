/*
 * Starts the camera preview only once both a camera is attached and the surface exists, whichever
 * of the two comes second. surfaceReady follows the holder callbacks and cameraReady tells whether
 * the preview is running. attachCamera, surfaceCreated and surfaceDestroyed keep the two flags in
 * step, and releaseCamera stops and frees the camera.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview behind the game. The preview can only start once the surface exists,
 * so a camera attached earlier starts in surfaceCreated.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;
	private boolean surfaceReady;
	private boolean cameraReady;

	public CameraPreview(Context context) {
		super(context);
		// Registering this view as the holder's callback is what lets surfaceCreated and
		// surfaceDestroyed set surfaceReady.
		getHolder().addCallback(this);
	}

	public boolean getCameraReady() {
		return cameraReady;
	}

	/**
	 * The camera is kept even if the preview cannot start yet, so releaseCamera always frees it.
	 */
	public void attachCamera(Camera camera) throws IOException {
		this.camera = camera;
		if (surfaceReady) {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
			cameraReady = true;
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		cameraReady = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// surfaceDestroyed clears cameraReady, so a camera that outlived its surface restarts its
		// preview here when a new surface appears.
		if (camera != null && !cameraReady) {
			try {
				attachCamera(camera);
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		cameraReady = false;
		// The camera stays attached and only its preview stops, so the next surfaceCreated can
		// start it again.
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
