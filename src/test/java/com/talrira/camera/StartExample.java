/*
 * Hosts MainActivity under Robolectric the way a phone would. host registers the cameras, builds
 * the activity, then calls the preview's surface callbacks by hand so that the camera starts its
 * preview at a size. nv21 turns any picture into a frame as the back camera would deliver it, and
 * screen renders the window, so the start test can feed a picture file and write what the screen
 * shows. MainActivityTest reuses host and screen.
 */
package com.talrira.camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;

/**
 * The start. Robolectric hosts MainActivity; this does the two parts of a phone's host that it
 * leaves undone: it calls the preview's SurfaceHolder callbacks, and it feeds the camera's frames.
 * mvn test -Dtest=StartExample -Dframe=example/picture.png -Dscreen=screen.png
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/**
	 * Builds MainActivity on a phone with a back and a front camera (or with none) and gives its
	 * preview a surface of the preview's own size.
	 */
	static ActivityController<MainActivity> host(boolean cameras) {
		// With cameras false the loop never runs and no camera exists.
		for (int id = 0; cameras && id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Id 0 is the back camera and id 1 the front; the tests check these ids after a
			// switch.
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			// Both zoom up to level 30; the shadow keeps each camera's parameters across opens.
			Camera camera = Camera.open(id);
			camera.getParameters().set("zoom-supported", "true");
			camera.getParameters().set("max-zoom", 30);
			camera.release();
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		CameraPreview preview = controller.get().getCameraPreview();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric never creates the surface by itself, so surfaceCreated and surfaceChanged
		// are sent here, after setup has created and resumed the activity.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The surface takes the preview view's size, for example 540x960 in portrait.
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		return controller;
	}

	/**
	 * The picture as the back camera of an upright phone sees it: an NV21 frame of w x h, turned a
	 * quarter to the left.
	 */
	static byte[] nv21(Bitmap picture, int w, int h) {
		Matrix turn = new Matrix();
		// The picture is turned a quarter to the left here because the app turns back-camera
		// frames a quarter to the right, so the screen shows the picture upright.
		turn.postRotate(-90);
		Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
		int[] argb = new int[w * h];
		// The turned picture is stretched to w x h, so a picture with another aspect ratio is
		// distorted.
		Bitmap.createScaledBitmap(turned, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
			// The weights 77 + 150 + 29 add up to 256, so >> 8 gives a weighted mean: white (255,
			// 255, 255) gives 255.
			yuv[i] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
			int x = i % w, y = i / w;
			// Only pixels with even x and y write chroma: one V and U pair for each 2x2 block.
			if ((x & 1) == 0 && (y & 1) == 0) {
				// Each chroma row is w bytes and covers two luma rows; with w = 640 the pixel at
				// (2, 2) writes at 307200 + 640 + 2 = 307842.
				int vu = w * h + (y >> 1) * w + x;
				// For a grey pixel, where r = g = b, both sets of weights sum to 0, so V and U
				// come out at the neutral 128.
				yuv[vu] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
				yuv[vu + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
			}
		}
		return yuv;
	}

	/** What the screen shows: the activity's views drawn into a bitmap. */
	static Bitmap screen(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the decor view paints the preview and the user view the same way a screen would
		// show them.
		decor.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = host(true).get();
		CameraPreview preview = activity.getCameraPreview();
		// The input picture and the output file are named by the frame and screen system
		// properties.
		Bitmap picture = BitmapFactory.decodeFile(System.getProperty("frame"));
		shadowOf(preview.mCamera).invokePreviewCallback(nv21(picture, preview.getPreviewWidth(), preview.getPreviewHeight()));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen"))) {
			screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
