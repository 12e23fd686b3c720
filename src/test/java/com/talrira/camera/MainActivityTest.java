/*
 * Runs the app under Robolectric through StartExample.host, which supplies the camera's surface
 * callbacks, then drives it as a user would. Test frames are built in NV21 and fed through the
 * shadow camera's preview callback, and each check reads the decoded picture from the user view.
 * Taps are placed by working out each button's or slider's position from the same sizes the user
 * view uses. Started intents, toasts and dialogs are read from the shadows after the main looper
 * has run its posted work.
 */
package com.talrira.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs, run from the start as a user runs them: frames from the camera, touches on the user
 * view.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> mController;
	MainActivity mActivity;
	UserView mView;

	void start() {
		// true registers a back camera and a front camera, each zooming up to 30.
		mController = StartExample.host(true);
		mActivity = mController.get();
		mView = mActivity.getUserView();
	}

	/**
	 * Pausing after each test stops the camera and the user view's redraw thread; the check skips
	 * tests that never called start.
	 */
	@After
	public void stop() {
		if (mController != null)
			mController.pause();
	}

	Camera camera() {
		return mActivity.getCameraPreview().mCamera;
	}

	/** An NV21 frame of the preview size: reddish, brightness left on the left half, right on the right. */
	byte[] frame(int left, int right) {
		int w = mActivity.getCameraPreview().getPreviewWidth(), h = mActivity.getCameraPreview().getPreviewHeight();
		// NV21 layout: w*h luma bytes, then w*h/2 bytes of interleaved chroma; for 640x480 that is
		// 460800 bytes.
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			yuv[i] = (byte) (i % w < w / 2 ? left : right);
		for (int i = w * h; i < yuv.length; i += 2) {
			// Each chroma pair is V then U; V 170 is above the neutral 128 and U 100 below it,
			// which makes the picture reddish.
			yuv[i] = (byte) 170;
			yuv[i + 1] = (byte) 100;
		}
		return yuv;
	}

	int[] feed(byte[] frame) {
		// The callback runs onPreviewFrame at once, so the processed image can be read straight
		// afterwards.
		shadowOf(camera()).invokePreviewCallback(frame);
		Bitmap img = mView.mProcessedImg;
		int[] pixels = new int[img.getWidth() * img.getHeight()];
		img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return pixels;
	}

	void tap(float x, float y) {
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Running the looper delivers the work the taps posted, such as toasts, dialogs and
		// started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the bottom row's button drawn at place i from the left, or the save button for -1. */
	void tapButton(int i) {
		int w = Resources.mImgIconGallery.getScaledWidth(mView.mMetrics);
		int h = Resources.mImgIconGallery.getScaledHeight(mView.mMetrics);
		// Buttons start at x = 10 with a 10 px gap, so with a width of 100 button 3 starts at 340
		// and is tapped at 390; the save button ends 20 px from the right edge.
		int x = i >= 0 ? 10 + i * (w + 10) : mView.getWidth() - 20 - w;
		// The bottom margin is 6 * densityDpi / 17 in integer arithmetic, which is 56 px at 160
		// dpi.
		tap(x + w / 2, mView.getHeight() - h - 6 * mView.mMetrics.densityDpi / 17 + h / 2);
	}

	/** The top and bottom ends of the two sliders' tracks. */
	int[] sliderEnds() {
		// The top end lies 60 px below the scaled more-apps image, and the bottom end 50 px above
		// the button row.
		int y1 = (int) (Resources.mImgMoreApps.getHeight() * mView.mScreenScale) + 60;
		int y2 = mView.getHeight() - Resources.mImgIconGallery.getScaledHeight(mView.mMetrics) - 50 - 6 * mView.mMetrics.densityDpi / 17;
		return new int[] {y1, y2};
	}

	Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void startsFreeWithPreviewAtThePickedSize() {
		start();
		assertTrue(MainActivity.isFree());
		assertTrue(shadowOf(camera()).isPreviewing());
		// A 540x960 portrait view asks for 960x540; no size has that ratio, 640x480 has the closest height.
		assertEquals(640, mActivity.getCameraPreview().getPreviewWidth());
		assertEquals(480, camera().getParameters().getPreviewSize().height);
	}

	@Test
	public void fedFrameReachesTheScreenDecoded() {
		start();
		int[] pixels = feed(frame(100, 200));
		assertEquals(640, mView.mProcessedImg.getWidth());
		// Cartoon: the flat halves keep one colour each, black where they meet.
		assertEquals(Color.BLACK, pixels[240 * 640 + 320]);
		assertNotEquals(pixels[240 * 640 + 100], pixels[240 * 640 + 500]);
		assertTrue(Color.red(pixels[240 * 640 + 100]) > Color.green(pixels[240 * 640 + 100]));
		// The back camera's frame turns a quarter right: its left half fills the screen's top.
		Bitmap screen = StartExample.screen(mActivity);
		assertEquals(pixels[240 * 640 + 100], screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 4));
	}

	@Test
	public void effectsAndSensitivitiesGiveDifferentPictures() {
		start();
		Set<String> pictures = new HashSet<String>();
		// Five distinct pixel arrays show that each of the effects 0 to 4 changes the picture.
		for (int effect = 0; effect < 5; effect++) {
			mView.mOverlayMode = effect;
			pictures.add(Arrays.toString(feed(frame(60, 200))));
		}
		assertEquals(5, pictures.size());
		// A soft edge is an outline only to a high sensitivity.
		mView.mOverlayMode = 0;
		mActivity.mLightSensitivity = 0.0f;
		// A step from 100 to 130 is small, so at sensitivity 0 (filter byte 0) it is not drawn as
		// an outline.
		assertNotEquals(Color.BLACK, feed(frame(100, 130))[240 * 640 + 320]);
		mActivity.mLightSensitivity = 1.0f;
		assertEquals(Color.BLACK, feed(frame(100, 130))[240 * 640 + 320]);
	}

	@Test
	public void shortFrameLeavesThePictureAlone() {
		start();
		int[] before = feed(frame(60, 200));
		mView.mOverlayMode = 3;
		// A frame of only 640*480 bytes has no chroma, so decoding fails and the old picture
		// stays, even though the mode has changed.
		assertArrayEquals(before, feed(new byte[640 * 480]));
		assertTrue(NativeYUVDecoder.decodeYUV(mView.mProcessedImg, new byte[640 * 480], 640, 480, 90, 0, 0) < 0);
	}

	@Test
	public void effectButtonCyclesFiveEffectsAndWraps() {
		start();
		List<String> toasts = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			// Button 3 moves the mode from 0 through 1, 2, 3 and 4 and back to 0, and shows one
			// toast for each.
			tapButton(3);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(List.of("褐色效果", "白色笔划", "黑色笔划", "彩色边缘", "卡通效果"), toasts);
		assertEquals(0, mView.mOverlayMode);
	}

	@Test
	public void slidersSetZoomAndSensitivity() {
		start();
		int[] ends = sliderEnds();
		// On the left slider the top end gives zoom 30, the camera's maximum, and the bottom end
		// gives 0; the sensitivity keeps its default 0.5 throughout.
		tap(30, ends[0]);
		assertEquals(30, camera().getParameters().getZoom());
		tap(30, ends[1]);
		assertEquals(0, camera().getParameters().getZoom());
		assertEquals(0.5f, mActivity.mLightSensitivity, 0.0f);
		// On the right slider the bottom end gives sensitivity 0 and the top end gives 1.
		tap(mView.getWidth() - 30, ends[1]);
		assertEquals(0.0f, mActivity.mLightSensitivity, 0.0f);
		tap(mView.getWidth() - 30, ends[0]);
		assertEquals(1.0f, mActivity.mLightSensitivity, 0.0f);
	}

	@Test
	public void flashButtonTurnsTheTorchOnAndOff() {
		start();
		tapButton(1);
		assertEquals("torch", camera().getParameters().getFlashMode());
		tapButton(1);
		assertEquals("off", camera().getParameters().getFlashMode());
	}

	@Test
	public void switchButtonMovesToTheFrontCameraAndBack() {
		start();
		tap(mView.getWidth() / 2, mView.getHeight() / 2);
		tapButton(2);
		assertEquals("Camera switched", ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.getCameraPreview().isFrontCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		// The new camera's preview is attached to the same surface holder as before.
		assertEquals(mActivity.getCameraPreview().getHolder(), shadowOf(camera()).getPreviewDisplay());
		tap(mView.getWidth() / 2, mView.getHeight() / 2);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		tapButton(2);
		assertFalse(mActivity.getCameraPreview().isFrontCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void saveWritesANewFileThatTheGalleryOpens() {
		start();
		feed(frame(60, 200));
		tapButton(-1);
		// Two saves give two files, because each file name is unique.
		tapButton(-1);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "CartoonCamera").listFiles();
		assertEquals(2, saved.length);
		assertTrue(saved[0].length() > 0);
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.shutter));
		// Button 0 opens the gallery, and the intent's path must name a saved file that exists.
		tapButton(0);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(new File(intent.getData().getPath()).exists());
	}

	@Test
	public void adFreeButtonOffersTheStore() {
		start();
		// The top-left corner holds the ad-free button; the top-right corner, tapped below, opens
		// the more dialog.
		tap(20, 20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("感谢您对无广告版的支持"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market", started().getData().getScheme());
	}

	@Test
	public void moreDialogRowsStartTheirActions() {
		start();
		tap(mView.getWidth() - 20, 20);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.morelist);
		assertEquals(3, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.moretitle);
		assertEquals("关注 ExampleStudio", title.getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals("market://search?q=pub:ExampleStudio", started().getDataString());
		list.performItemClick(null, 1, 1);
		assertEquals("http://www.facebook.com/ExampleStudio", started().getDataString());
		list.performItemClick(null, 2, 2);
		// The third row's text comes from the AdManager in the stubs folder, which has no offers.
		assertEquals("No offer is available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnNoButtonFocusesThenBeepsAndDrawsTheSquare() {
		start();
		tap(mView.getWidth() / 2, mView.getHeight() / 2);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		// A successful focus result triggers the beep and the focus square; the pixel 30 px left
		// of the centre lies on the square's green edge.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.beep));
		Bitmap screen = StartExample.screen(mActivity);
		assertEquals(Color.GREEN, screen.getPixel(screen.getWidth() / 2 - 30, screen.getHeight() / 2));
	}

	@Test
	public void viewIsRedrawnBetweenFramesUntilPaused() throws InterruptedException {
		start();
		shadowOf(mView).clearWasInvalidated();
		// Three frame periods let the redraw thread post at least one invalidate, which idle then
		// delivers.
		Thread.sleep(3 * ViewThread.FRAME_MILLIS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(mView).wasInvalidated());
		ViewThread thread = mView.mThread;
		mController.pause();
		// Pausing stops the redraw thread before pause returns.
		assertFalse(thread.isAlive());
	}

	@Test
	public void cameraThatCannotBeOpenedToastsAndFinishes() {
		// false registers no cameras, so opening one fails during setup.
		mController = StartExample.host(false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to initialize camera"));
		assertTrue(mController.get().isFinishing());
	}
}
