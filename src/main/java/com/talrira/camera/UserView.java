/*
 * Shows the latest processed camera frame full-screen beneath a layer of on-screen controls, and
 * turns touches on those controls into camera and app actions. imageProcessed receives each new
 * bitmap and computes the scale that doDraw applies, while onDraw paints the frame, a focus
 * square, a zoom slider on the left, a light-sensitivity slider on the right, a bottom row of
 * icons and, in the free build, two top-corner buttons. onTouch hit-tests the same regions with
 * matching layout arithmetic, so a layout change must be made in both methods. Several float
 * timers are set to 1 by touches or callbacks, and onDraw decays them by the frame delta to fade
 * their overlays. onResume starts a ViewThread and onPause stops it, so onPause depends on an
 * earlier onResume.
 */
package com.talrira.camera;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserView
	extends View
	implements
		View.OnTouchListener,
		Camera.AutoFocusCallback
{
	/**
	 * Wall-clock time of the previous onDraw, in seconds. Zero means no frame has been drawn yet,
	 * so the first delta is treated as 0. Because the field is static, every instance shares it.
	 */
	static double mLastFrameTime = 0;
	Bitmap mTakenPhoto = null;
	Bitmap mProcessedImg = null;
	/**
	 * Created in onResume. onPause dereferences it, so onPause must not run before the first
	 * onResume.
	 */
	ViewThread mThread = null;
	Canvas mPhotoCanvas = null;
	Toast mToast = null;

	/**
	 * reportAverageDiff raises this value, capped at 1. onDraw lowers it by 2 per second with a
	 * floor of 0.1 and passes it to SoundManager on every frame.
	 */
	float mMusicVolume = 0.0f;
	int mMaxTasks = 1;

	float mStateTime = 0;
	float mShootPhotoState = 1;
	float mTimeSinceLastFap = 0;
	float mTimeSinceLastAh = 0;
	float mTimeSinceAutoFocus = 0;
	boolean mAutoFocusResult = false;
	float mImageScaleX = 1;
	float mImageScaleY = 1;
	boolean mSwitchOverlay = false;
	float mOverlayTimer = 0;
	/**
	 * Scale relative to a density of 1.5. For example, density 1.5 gives 1.0 and density 3.0 gives
	 * 2.0. It sizes the top-corner buttons and the top of both sliders.
	 */
	float mScreenScale = 1.0f;

	/**
	 * Label fade timers for the two sliders: onTouch sets them to 1, and onDraw counts them down
	 * only after the matching released flag is true again.
	 */
	float mZoomTimer = 0;
	boolean mZoomReleased = true;
	float mSensitivityTimer = 0;
	boolean mSensitivityReleased = true;

	float mPhotoTakenTime = 0;

	private boolean mFlashEnabled = false;
	private boolean mPhotosAvailable = false;

	float[] mLastSensorValues = new float[3];
	boolean mInitialSensorValuesSet = false;
	boolean mSensorRegistered = false;
	boolean mShootPhotos = false;
	boolean mPhotoShot = true;
	boolean mImgIconFlashPressed = false;
	boolean mImgIconFocusPressed = false;
	/**
	 * Effect index, cycled through 0 to 4 by the effect button in onTouch.
	 */
	int mOverlayMode = 0;

	/**
	 * Set at the end of onDraw. onTouch reads it to request at most one redraw per 150 ms while a
	 * slider is dragged.
	 */
	long mMillisLastDraw = 0;
	DisplayMetrics mMetrics = new DisplayMetrics();
	MainActivity mActivity;
	int mAskFullCounter = 0;

	boolean mFartingEnabled = false;
	float mFartTimer = 0;
	int mLastFartSound = -1;
	
	long mProcessMillis = 0;
	long mProcessCount = 0;
	
	/**
	 * Paints, rectangles and the matrix are reused on every frame to avoid allocating during
	 * drawing. mSrcRect and mDestRect are also overwritten by drawNonScaledBitmap, so no caller
	 * may rely on them across that call.
	 */
	Paint mOnDrawPaint = new Paint();
	Paint mZoomPaint = new Paint();
	Rect mSrcRect = new Rect();
	Rect mDestRect = new Rect();
	Paint mOnDoDrawPaint = new Paint();
	Matrix mDoDrawMatrix = new Matrix();
	Paint mDrawNonScaledPaint = new Paint();
	
	UserView(MainActivity activity)
	{
		super(activity);
		
		mActivity = activity;

		// mPhotosAvailable must be set before the first draw, which dims the gallery icon, and
		// before the first touch, which gates the gallery button.
		verifyImagesExist();

		setOnTouchListener(this);
		// Both touch hit-testing and drawing read these display metrics for densityDpi and for the
		// scaled icon sizes.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		mScreenScale = mMetrics.density / 1.5f;
	}
	
	/**
	 * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
	 * behind it. Centre gravity is applied only when the Toast is first created.
	 */
	public void showToast(String text, int length) {
		if (mToast != null) {
			mToast.setText(text);
			mToast.setDuration(length);
			mToast.show();
		}
		else {
			mToast = Toast.makeText(mActivity, text, length);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
	}

	/**
	 * Sets mPhotosAvailable to true only when the app's photo folder lists at least one entry.
	 * File.listFiles returns null for a missing folder; the resulting exception is caught and the
	 * flag stays false.
	 */
	void verifyImagesExist()
	{
		mPhotosAvailable = false;
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/CartoonCamera/");
			if (dir.listFiles().length>0)
			{
				mPhotosAvailable = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Lifting the finger lets both slider labels start fading in onDraw.
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			mZoomReleased = true;
			mSensitivityReleased = true;
		}
		boolean handled = false;
		if (event.getAction()==MotionEvent.ACTION_DOWN ||
			event.getAction()==MotionEvent.ACTION_MOVE)
		{
			if (mActivity.getCameraPreview().isZoomSupported())
			{
				// Both sliders run from y1 to y2. The press is mapped to a level clamped to 0..1
				// and inverted so that the top means 1. For example, with y1=100, y2=500 and a
				// touch at y=200, dist is 100, level is 0.25 and the zoom is 0.75. The hit band
				// extends 10 px past each end, and the clamp absorbs that overshoot.
				int y1 = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale)+60;
				int y2 = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50 - (6*mMetrics.densityDpi/17);
				if (event.getX()<70 && event.getY()>y1-10 && event.getY()<y2+10)
				{
					int dist = (int)event.getY()-y1;
					float level = Math.min( Math.max( (float)dist / (float)(y2 - y1), 0 ), 1 );
					// DOWN and MOVE pass different second arguments to setZoom, so a drag and the
					// initial press are reported differently.
					if (event.getAction()==MotionEvent.ACTION_MOVE) {
						// Not released yet
						mActivity.getCameraPreview().setZoom(1.0f-level, false);
					} else {
						mActivity.getCameraPreview().setZoom(1.0f-level, true);
					}
					if ((System.currentTimeMillis() - mMillisLastDraw)>150)
					{
						postInvalidate();
					}
					mZoomTimer = 1.0f;
					mZoomReleased = false;
					handled = true;
				}
			}

			// The right-hand slider spans the same vertical range and accepts presses within 70 px
			// of the right edge. It writes the activity's mLightSensitivity directly.
			int y1 = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale)+60;
			int x1 = getWidth()-30;
			int y2 = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50 - (6*mMetrics.densityDpi/17);
			if (event.getX()>x1-40 && event.getY()>y1-10 && event.getY()<y2+10)
			{
				int dist = (int)event.getY()-y1;
				float level = Math.min( Math.max( (float)dist / (float)(y2 - y1), 0 ), 1 );
				mActivity.mLightSensitivity = 1.0f-level;
				handled = true;
				if ((System.currentTimeMillis() - mMillisLastDraw)>150)
				{
					postInvalidate();
				}
				mSensitivityTimer = 1.0f;
				mSensitivityReleased = false;
			}
		}
		// Only press events are reported as consumed
		if (event.getAction()==MotionEvent.ACTION_DOWN ||
				event.getAction()==MotionEvent.ACTION_POINTER_2_DOWN   ||
			event.getAction()==MotionEvent.ACTION_POINTER_DOWN)
		{
			int pressX = (int)event.getX();
			int pressY = (int)event.getY();
			int imgw = (int)(Resources.mImgMoreApps.getWidth()*mScreenScale);
			int imgh = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale);
			// When more than one pointer is down, the second pointer's position is hit-tested for
			// the buttons.
			if (event.getPointerCount()>1)
			{
				pressX = (int)event.getX(1);
				pressY = (int)event.getY(1);
			}
			// The top-right button in the free build opens a dialog of three rows. onItemClick
			// dispatches on row position, so the order of list.add calls must match the position
			// checks.
			if (MainActivity.isFree())
			{
				if (pressX>getWidth()-imgw-20 && pressY<imgh+20)
				{
					AdManager.trackPageView("more");				
					Dialog dlg = new Dialog(mActivity);
			    	dlg.setContentView(R.layout.more);
			    	dlg.setTitle("更多");
			    	ListView listView = (ListView) dlg.findViewById(R.id.morelist);
			    	
					List<AboutListViewItem> list = new ArrayList<AboutListViewItem>();

			    	list.add(new AboutListViewItem(
			    			R.drawable.icon_moreapps,
			    			"更多应用",
			    			"查看更多由 ExampleStudio 出品的有趣应用和游戏")); 
			    	list.add(new AboutListViewItem(
			    			R.drawable.icon_facebook,
			    			"关注 ExampleStudio",
			    			"请继续关注所有发布信息和更新")); 
					list.add(new AboutListViewItem(
			    			R.drawable.icon_signup ,
			    			"独家赞助",
			    			"与我们的赞助商签署了独家赞助"));
			    	listView.setAdapter(new AboutViewListAdapter(mActivity, R.layout.more_row, list));
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							if (position == 0) {
								AdManager.trackPageView("more/moreapps");
								Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setData(Uri.parse("market://search?q=pub:ExampleStudio"));
							    mActivity.startActivity(intent);
							} else if (position == 1) {
								AdManager.trackPageView("more/facebook");
								Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setData(Uri.parse("http://www.facebook.com/ExampleStudio"));
							    mActivity.startActivity(intent);
							} else if (position == 2){
								AdManager.trackPageView("more/pontiflex_appleads");								
								mActivity.getAdManager().showPontiflexOfferAd();								
							}
						}
			    	});
					
					dlg.show();
			    	
			    	handled = true;
				}
			}
			
			// The top-left button in the free build takes precedence. The bottom-row buttons are
			// checked only when the press misses it.
			if (MainActivity.isFree() && (event.getX()<imgw+20 && event.getY()<imgh+20))
			{
				mActivity.askUpgradeToFull("感谢您对无广告版的支持.\nSampleTeam汉化组 www.sampleteam.example");
				handled = true;
			}
			else
			{
				// Bottom-row layout: x starts at 20, and each present icon advances x by dx (icon
				// width plus 10). Every hit box is padded by 10 px on each side. The paid build
				// places the row lower, flush with the bottom edge.
				int y = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - (6*mMetrics.densityDpi/17);
				int x = 20;
				int dx = Resources.mImgIconGallery.getScaledWidth(mMetrics)+10;
				if (!MainActivity.isFree())
					y = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics);
				// The folder is checked again before opening it, because files may have been
				// removed since the last check. The first entry returned by listFiles is viewed;
				// that method does not guarantee any order.
				if (mPhotosAvailable && (pressX>10 && pressY>y-10 && pressX<30+Resources.mImgIconGallery.getScaledWidth(mMetrics) && pressY<10+y+Resources.mImgIconGallery.getScaledHeight(mMetrics)))
				{
					{
						verifyImagesExist();
						if (!mPhotosAvailable)
							return false;

						File dir = new File(Environment.getExternalStorageDirectory().toString()+"/CartoonCamera/");

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://"+dir.listFiles()[0].getAbsolutePath()), "image/*");
						mActivity.startActivity(intent);
					}
					handled = true;
				}
				// x advances only past icons that are present. When flash or a second camera is
				// missing, the later buttons shift left, as they do in onDraw.
				x+=dx;
				if (mActivity.getCameraPreview().isFlashSupported())
				{
					if (pressX>x-10 && pressY>y-10 && pressX<x+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && pressY<y+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
					{
						{								
							// The flash state flips only when setFlashMode reports success.
							// Otherwise the icon keeps its old state and an error toast is shown.
							if (mActivity.getCameraPreview().setFlashMode(mFlashEnabled?Camera.Parameters.FLASH_MODE_OFF:Camera.Parameters.FLASH_MODE_TORCH))
								mFlashEnabled = !mFlashEnabled;
							else
							{
								Toast.makeText(mActivity, "Error: Unable to control flash", Toast.LENGTH_SHORT).show();
							}
						}
						handled = true;
					}
					x+=dx;
				}
				if (mActivity.getCameraPreview().getNbCameras()>1)
				{
					if (!mSwitchOverlay && pressX>x-10 && pressY>y-10 && pressX<x+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && pressY<y+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
					{
						{
							if (mActivity.getCameraPreview().switchCamera())
								showToast( "Camera switched", Toast.LENGTH_SHORT);
							else
								showToast( "无法切换相机, 此设备仅有一个相机.", Toast.LENGTH_SHORT);
						}
						handled = true;
					}
					x+=dx;
				}
				// Each press advances the effect mode by one and wraps from 4 back to 0, then
				// names the new mode in a toast.
				if (!mSwitchOverlay && pressX>x-10 && pressY>y-10 && pressX<x+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && pressY<y+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
				{
					{
						mOverlayMode++;
						if (mOverlayMode>4)
							mOverlayMode = 0;
						switch (mOverlayMode)
						{
						case 0	: showToast( "卡通效果", Toast.LENGTH_SHORT); break;
						case 1	: showToast( "褐色效果", Toast.LENGTH_SHORT); break;
						case 2	: showToast( "白色笔划", Toast.LENGTH_SHORT); break;
						case 3	: showToast( "黑色笔划", Toast.LENGTH_SHORT); break;
						case 4	: showToast( "彩色边缘", Toast.LENGTH_SHORT); break;
						}
					}
					handled = true;
				}
				// Save the rendered view
				x = getWidth()-10-dx;
				// Renders the frame through doDraw with filtering into an off-screen bitmap the
				// size of the view. The saved image therefore has no controls on it. The bitmap is
				// recycled as soon as mActivity.save returns.
				if (pressX>x-10 && pressY>y-10 && pressX<x+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && pressY<y+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
				{
					Bitmap photo = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(photo);
					doDraw(canvas, true);
					mActivity.save(photo);
					photo.recycle();
					showToast("相片已保存", Toast.LENGTH_SHORT);
					handled = true;
				}
				// A press that hits no control starts autofocus, and the result arrives in
				// onAutoFocus.
				if (!handled)
				{
					mActivity.getCameraPreview().autoFocus(this);
				}
			}
			// Every press returns true, whether or not it hit a control.
			return true;
		}

		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			mImgIconFocusPressed = false;
			mImgIconFlashPressed = false;
		}
		return false;
	}

	/**
	 * Clearing mRunning asks the thread to finish, and join waits for it to exit before the view
	 * is paused. An interrupted join is ignored.
	 */
	public void onPause()
	{
		mThread.mRunning = false;
		try
		{
			mThread.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * A new thread is created on every resume, because a Java Thread cannot be started twice.
	 */
	public void onResume()
	{
		mThread = new ViewThread(this);
		mThread.start();
	}
	
	/**
	 * Each difference of 50 adds 1.0 to the volume, capped at 1. For example, a diff of 25 adds
	 * 0.5.
	 */
	public void reportAverageDiff( int diff ) {
		mMusicVolume = Math.min(mMusicVolume + diff/50.0f, 1.0f);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// The frame delta is in seconds. For example, if the volume is 0.5 and the frame took 0.1
		// s, the next line lowers it to 0.3.
		double now = System.currentTimeMillis()/1000.0;
		double timeDelta = now - mLastFrameTime;
		if (mLastFrameTime == 0)
			timeDelta = 0;
		mMusicVolume = (float) Math.max(mMusicVolume-2*timeDelta, 0.1f);
		SoundManager.setMusicVolume(mMusicVolume);
		mLastFrameTime = now;

		// The step is capped at 0.1 s, so a stalled frame cannot advance the state clock by a
		// large jump.
		mStateTime += Math.min(timeDelta, 0.1f);

				doDraw(canvas, false);

			// The focus square is grey at half alpha while autofocus runs, and its timer is frozen
			// meanwhile. Afterwards it is green on success or red on failure, fading from alpha
			// 255 to 0 over half a second as the timer drops by 2 per second.
			if (mTimeSinceAutoFocus>0 || mActivity.getCameraPreview().isAutoFocusInProgress())
			{
				Paint paint = new Paint();
				paint.setColor(Color.GREEN);
				if (!mAutoFocusResult)
					paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setAlpha( (int)Math.max(255.0f*mTimeSinceAutoFocus, 0) );
				if (mActivity.getCameraPreview().isAutoFocusInProgress())
				{
					paint.setColor(Color.GRAY);
					paint.setAlpha(128);
				}
				else
				{
					mTimeSinceAutoFocus -= 2*timeDelta;
				}
				int cx = getWidth()/2;
				int cy = getHeight()/2;
				canvas.drawRect(new Rect(cx-30, cy-30, cx+30, cy+30), paint);
			}

			// The gallery icon is drawn at half alpha when no photos exist.
			mOnDrawPaint.setAlpha(255);
			if (!mPhotosAvailable)
				mOnDrawPaint.setAlpha(128);

			int y = canvas.getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - (6*mMetrics.densityDpi/17);
			int x = 10;
			int dx = Resources.mImgIconGallery.getScaledWidth(mMetrics)+10;
			if (!MainActivity.isFree())
				y = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 10;
			
			if (mActivity.getCameraPreview().isZoomSupported())
			{
				mZoomPaint.setStrokeWidth(3*mMetrics.scaledDensity);
				mZoomPaint.setAlpha(192);
				int y1 = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale)+60;
				int y2 = canvas.getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50 - (6*mMetrics.densityDpi/17);
				int x1 = 30;
				// Inverse of the mapping in onTouch: zoom level 1 sits at y1 and level 0 at y2.
				int zpos = (int)(y1+(y2-y1)*(1.0f-mActivity.getCameraPreview().getZoomLevel()));
				mZoomPaint.setColor(0x44FC9C6E);
				mZoomPaint.setAlpha(64);
				mSrcRect.set(x1-15, y1-5, x1+15, y2+5);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha(192);
				canvas.drawLine(x1, y1, x1, y2, mZoomPaint);
				canvas.drawLine(x1-10, y1, x1+10, y1, mZoomPaint);
				canvas.drawLine(x1-10, y2, x1+10, y2, mZoomPaint);
				mSrcRect.set(x1-8, zpos-3, x1+8, zpos+3);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha(192);
				canvas.drawLine(x1-6, zpos, x1+6, zpos, mZoomPaint);

				drawNonScaledBitmap(canvas, Resources.mImgIconZoomIn, x1-15, y1-40);
				drawNonScaledBitmap(canvas, Resources.mImgIconZoomOut, x1-15, y2+8);

				// Draw text
				if (mZoomTimer>0)
				{
					mZoomPaint.setFilterBitmap(true);
					mZoomPaint.setAntiAlias(true);
					mZoomPaint.setColor(Color.BLACK);
					mZoomPaint.setAlpha((int)(128*mZoomTimer));
					mSrcRect.set(70, zpos-15, 170, zpos+15);
					canvas.drawRect(mSrcRect, mZoomPaint);
					mZoomPaint.setColor(Color.WHITE);
					mZoomPaint.setAlpha((int)(255*mZoomTimer));
					mZoomPaint.setTextSize(18);
					mZoomPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText("缩放 "+(int)(mActivity.getCameraPreview().getZoomLevel()*100)+"%", 120, zpos+6, mZoomPaint);
					if (mZoomReleased)
						mZoomTimer -= timeDelta;
					mZoomPaint.setFilterBitmap(false);
					mZoomPaint.setAntiAlias(false);
				}
			}

			{
				mZoomPaint.setStrokeWidth(3*mMetrics.scaledDensity);
				mZoomPaint.setAlpha(192);
				int y1 = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale)+60;
				int y2 = canvas.getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50 - (6*mMetrics.densityDpi/17);
				int x1 = canvas.getWidth()-30;
				mZoomPaint.setColor(0x44FC9C6E);
				mZoomPaint.setAlpha(64);
				mSrcRect.set(x1-15, y1-5, x1+15, y2+5);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha(192);
				canvas.drawLine(x1, y1, x1, y2, mZoomPaint);
				canvas.drawLine(x1-10, y1, x1+10, y1, mZoomPaint);
				canvas.drawLine(x1-10, y2, x1+10, y2, mZoomPaint);
				// The sensitivity marker uses the same mapping as the zoom marker, with 1 at the
				// top.
				int zpos = (int)(y1+(y2-y1)*(1.0f-mActivity.mLightSensitivity));
				mSrcRect.set(x1-8, zpos-3, x1+8, zpos+3);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha(192);
				canvas.drawLine(x1-6, zpos, x1+6, zpos, mZoomPaint);

				drawNonScaledBitmap(canvas, Resources.mImgIconSensitivityMore, x1-15, y1-40);
				drawNonScaledBitmap(canvas, Resources.mImgIconSensitivityLess, x1-15, y2+8);

				// Draw text
				if (mSensitivityTimer>0)
				{
					mZoomPaint.setFilterBitmap(true);
					mZoomPaint.setAntiAlias(true);
					mZoomPaint.setColor(Color.BLACK);
					mZoomPaint.setAlpha((int)(128*mSensitivityTimer));
					mSrcRect.set(x1-160, zpos-15, x1-40, zpos+15);
					canvas.drawRect(mSrcRect, mZoomPaint);
					mZoomPaint.setColor(Color.WHITE);
					mZoomPaint.setAlpha((int)(255*mSensitivityTimer));
					mZoomPaint.setTextSize(18);
					mZoomPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText("光感度 "+(int)(mActivity.mLightSensitivity*100), x1-100, zpos+6, mZoomPaint);
					if (mSensitivityReleased)
						mSensitivityTimer -= timeDelta;
					mZoomPaint.setFilterBitmap(false);
					mZoomPaint.setAntiAlias(false);
				}
			}

			canvas.drawBitmap(Resources.mImgIconGallery, x, y, mOnDrawPaint);

			x+=dx;
			mOnDrawPaint.setAlpha(255);
			if (mActivity.getCameraPreview().isFlashSupported())
			{
				if (mFlashEnabled)
					canvas.drawBitmap(Resources.mImgIconFlashOn, x, y, mOnDrawPaint);
				else
					canvas.drawBitmap(Resources.mImgIconFlashOff, x, y, mOnDrawPaint);
				x+=dx;
			}
			else
				mFlashEnabled = false;
			if (mActivity.getCameraPreview().getNbCameras()>1)
			{
				canvas.drawBitmap(Resources.mImgIconSwitchCamera, x, y, mOnDrawPaint);
				x+=dx;
			}
			canvas.drawBitmap(Resources.mImgIconFocus, x, y, mOnDrawPaint);

			x = canvas.getWidth()-10-dx;
			canvas.drawBitmap(Resources.mImgIconSave, x, y, mOnDrawPaint);
			
        	// The corner images are scaled by mScreenScale and inset 10 px, matching the hit boxes
        	// that onTouch pads by 20 px.
        	if( MainActivity.isFree() ){
				mSrcRect.set(0, 0, Resources.mImgMoreApps.getWidth(), Resources.mImgMoreApps.getHeight());
				int imgw = (int)(Resources.mImgMoreApps.getWidth()*mScreenScale);
				int imgh = (int)(Resources.mImgMoreApps.getHeight()*mScreenScale);				
				mDestRect.set(canvas.getWidth()-10-imgw, 10, canvas.getWidth()-10, imgh+10);
        		canvas.drawBitmap(Resources.mImgMoreApps, mSrcRect, mDestRect, mOnDrawPaint);

        		mSrcRect.set(0, 0, Resources.mImgAdFree.getWidth(), Resources.mImgAdFree.getHeight());
        		mDestRect.set(10, 10, imgw+10, imgh+10);
        		canvas.drawBitmap(Resources.mImgAdFree, mSrcRect, mDestRect, mOnDrawPaint);

			}

			super.onDraw(canvas);
			mMillisLastDraw = System.currentTimeMillis();
	}
	/**
	 * Centres the bitmap on the origin, scales it (a negative scale mirrors it), rotates it by the
	 * camera rotation, and then moves it to the canvas centre. Filtering is enabled only for saved
	 * images. Before the first frame arrives, the canvas is filled with black.
	 */
	private void doDraw(Canvas dcanvas, boolean doublebuffer) {
		if (mProcessedImg != null) {
			if (doublebuffer)
			{
				mOnDoDrawPaint.setFilterBitmap(true);
				mOnDoDrawPaint.setAntiAlias(true);
			}
			else
			{
				mOnDoDrawPaint.setFilterBitmap(false);
				mOnDoDrawPaint.setAntiAlias(false);
			}
			mDoDrawMatrix.setTranslate(-mProcessedImg.getWidth() / 2.0f, -mProcessedImg.getHeight() / 2.0f);
			mDoDrawMatrix.postScale(mImageScaleX, mImageScaleY);
			mDoDrawMatrix.postRotate(mActivity.getCameraPreview().getCameraRotation());
			mDoDrawMatrix.postTranslate(dcanvas.getWidth() / 2.0f, dcanvas.getHeight() / 2.0f);
			dcanvas.drawBitmap(mProcessedImg, mDoDrawMatrix, mOnDoDrawPaint);
		} else {
			dcanvas.drawARGB(255, 0, 0, 0);
		}
	}
	
	/**
	 * Draws the bitmap at its own pixel size with its top-left corner at (x, y). It overwrites the
	 * shared mSrcRect and mDestRect.
	 */
	private void drawNonScaledBitmap(Canvas canv, Bitmap bitmap, int x, int y) {
		mSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mDestRect.set(x, y, bitmap.getWidth()+x, bitmap.getHeight()+y);
		canv.drawBitmap(bitmap, mSrcRect, mDestRect, mDrawNonScaledPaint);		
	}
	
	/**
	 * Chooses a single uniform scale so the frame covers the whole view, swapping the bitmap's
	 * dimensions when the rotation is 90 or 270. The larger of the two scales wins, so the edges
	 * may be cropped. For example, a 480x800 view showing a 640x480 bitmap at rotation 90 gives
	 * 1.0 and 1.25, so both become 1.25. For the front camera, negating the axis that ends up
	 * horizontal after rotation mirrors the image on screen.
	 */
	public void imageProcessed(Bitmap bitmap) {
		if (mActivity.getCameraPreview().getCameraRotation()!=90 && mActivity.getCameraPreview().getCameraRotation()!=270) {
			mImageScaleX = (float)getWidth() / (float)bitmap.getWidth();
			mImageScaleY = (float)getHeight() / (float)bitmap.getHeight();
		} else {
			mImageScaleX = (float)getWidth() / (float)bitmap.getHeight();
			mImageScaleY = (float)getHeight() / (float)bitmap.getWidth();
		}
		if (mImageScaleX>mImageScaleY)
			mImageScaleY = mImageScaleX;
		else if (mImageScaleX<mImageScaleY)
			mImageScaleX = mImageScaleY;
		if (mActivity.getCameraPreview().isFrontCamera()) {
			if (mActivity.getCameraPreview().getCameraRotation()!=90 && mActivity.getCameraPreview().getCameraRotation()!=270) {
				mImageScaleX *= -1.0f;
			}
			else
				mImageScaleY *= -1.0f;
		}
		mProcessedImg = bitmap;
	}
	/**
	 * Plays the shutter sound, enables the gallery button and starts the photo-taken timer at 1.
	 */
	public void onPreviewFrameSave() {
		SoundManager.playSound(R.raw.shutter, 1.0f, 1.0f);
		mPhotosAvailable = true;
		mPhotoTakenTime = 1.0f;
	}
	
	/**
	 * Starting the timer at 1 makes onDraw show the green or red square at full alpha, then fade
	 * it out.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		SoundManager.playSound(R.raw.beep, 1.0f, 0.2f);
		mTimeSinceAutoFocus = 1.0f;
		mAutoFocusResult = success;
	}
}
