/*
 * Builds the camera screen from a preview with the user view stacked on it, and receives every
 * preview frame. A frame is decoded by NativeYUVDecoder, together with the current effect and
 * light sensitivity, into one reused bitmap of the preview size, which the user view then redraws.
 * save writes a bitmap as a PNG file, and askUpgradeToFull offers a store search. Pause and resume
 * go on to the preview and the user view. The decoder is set up in onCreate, before any frame can
 * arrive, and is released in onDestroy.
 */
package com.talrira.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Joins the camera preview, the native decoder and the user view drawn over it. Each preview frame
 * is decoded into one bitmap of the preview size, which the user view draws.
 */
public class MainActivity extends LicenseCheck implements Camera.PreviewCallback {
	CameraPreview mCameraPreview;
	UserView mUserView;
	AdManager mAdManager;
	Bitmap mFrame;
	/**
	 * Set by the right-hand slider, from 0 to 1; higher turns more brightness changes into outlines.
	 */
	float mLightSensitivity = 0.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is not kept; only what its constructor sets up remains.
		new Resources(this);
		SoundManager.initSounds(this);
		NativeYUVDecoder.intialize();
		mAdManager = new AdManager(this);
		mCameraPreview = new CameraPreview(this, null, this);
		mUserView = new UserView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mCameraPreview);
		// The order of the views sets the stacking: the user view, added last, is drawn over the
		// preview.
		layout.addView(mUserView);
		setContentView(layout);
	}

	public CameraPreview getCameraPreview() {
		return mCameraPreview;
	}

	public UserView getUserView() {
		return mUserView;
	}

	public AdManager getAdManager() {
		return mAdManager;
	}

	/**
	 * A 0x0 preview size means the camera could not be set up, so the frame is skipped.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		int w = mCameraPreview.getPreviewWidth();
		int h = mCameraPreview.getPreviewHeight();
		if (w == 0 || h == 0)
			return;
		// The bitmap is reused from frame to frame and is made again only when the preview size
		// changes, for example after a switch to a camera with another preview size.
		if (mFrame == null || mFrame.getWidth() != w || mFrame.getHeight() != h)
			mFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// filter carries the effect (0..4) in its low byte and the light sensitivity (0..255) in
		// the byte above it.
		int filter = mUserView.mOverlayMode | ((int)(mLightSensitivity * 255) << 8);
		// A negative result is a failed decode, such as a frame holding only w*h bytes and no
		// colour part; the previous picture then stays on screen.
		if (NativeYUVDecoder.decodeYUV(mFrame, data, w, h, mCameraPreview.getCameraRotation(), 0, filter) >= 0) {
			mUserView.imageProcessed(mFrame);
			mUserView.invalidate();
		}
	}

	/**
	 * Writes the picture as a new PNG file in the folder that the gallery button opens.
	 */
	public void save(Bitmap bitmap) {
		// The result of mkdirs is ignored; if the folder can't be made, the file creation throws
		// IOException, which is only printed.
		File dir = new File(Environment.getExternalStorageDirectory().toString()+"/CartoonCamera/");
		dir.mkdirs();
		try {
			// createTempFile puts a unique part between the prefix and the suffix, so each save
			// makes a new file and never overwrites an older one.
			FileOutputStream out = new FileOutputStream(File.createTempFile("CartoonCamera_", ".png", dir));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The user view is told only after the PNG has been written and closed.
			mUserView.onPreviewFrameSave();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void askUpgradeToFull(String message) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton("获取无广告版", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:ExampleStudio"));
					startActivity(intent);
				}
			})
			.setNegativeButton("关闭", null)
			.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCameraPreview.onPause();
		mUserView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCameraPreview.onResume();
		mUserView.onResume();
	}

	@Override
	protected void onDestroy() {
		// The decoder is released before the activity finishes being destroyed.
		NativeYUVDecoder.cleanup();
		super.onDestroy();
	}
}
