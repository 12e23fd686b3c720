/*
 * A SurfaceView that owns one android.hardware.Camera: it opens the camera when its surface is
 * created and releases it when the surface is destroyed. On each surface change it picks preview
 * and picture sizes close to the view's aspect ratio, then restarts the preview with the stored
 * frame callback. mCameraReady gates takePicture: startPreview sets it, and each shot or release
 * clears it. mAutoFocusInProgress lets only one focus request run at a time. Most public methods
 * assume the camera has already been opened.
 */
package com.talrira.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
	SurfaceHolder mHolder;
	Camera mCamera;

	List<Camera.Size> mPreviewSizes;
	List<Camera.Size> mPictureSizes;
	Camera.Size mPreviewSize;
	Camera.Size mPictureSize;
	Camera.PictureCallback mPictureCallback;
	Camera.PreviewCallback mPreviewCallback;
	Camera.AutoFocusCallback mAutoFocusCallback;
	boolean mShowFlashButton=false;
	boolean mFrontFacing=false;
	/**
	 * Set to 90 for a back camera and 270 for a front one by openCamera; initCameraParameters
	 * swaps width and height for either value.
	 */
	int mRotation=90;
	boolean mCameraReady=false;
	boolean mPreviewStarted=false;
	boolean mAutoFocusInProgress=false;
	int mPreviewWidth=0;
	int mPreviewHeight=0;
	int mNbCameras=0;
	int mCameraIdx=0;
	int mCameraRotation=0;
	/**
	 * Holds Display.getRotation(), refreshed whenever the surface is created or changed.
	 */
	int mDisplayOrientation=90;
	float mZoomLevel=0;
	/**
	 * Last flash mode applied successfully; cleared on camera switch because the new camera starts
	 * from its own parameters.
	 */
	String mFlashMode="";
	
	MainActivity mActivity;
	
	CameraPreview(MainActivity context,Camera.PictureCallback picCallback,Camera.PreviewCallback preCallback) {
		super(context);
		mActivity=context;
		mPictureCallback=picCallback;
		mPreviewCallback=preCallback;
		// Camera.getNumberOfCameras exists from API 9; older platforms expose a single camera
		// through Camera.open().
		if (Build.VERSION.SDK_INT>=9) {
			mNbCameras=Camera.getNumberOfCameras();
		} else {
			mNbCameras=1;
		}

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older platforms need a push-buffer surface for camera preview; newer ones ignore this
		// setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

	    Display display = wm.getDefaultDisplay();
		mDisplayOrientation=display.getRotation();
		// Only the preview target is set here; the preview itself starts in surfaceChanged, which
		// follows creation. If the camera cannot be opened, the activity is closed.
		if (openCamera(mCameraIdx)) {

			// The Surface has been created, acquire the camera and tell it where
			// to draw.
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(mActivity,"Unable to initialize camera, make sure no other camera apps are running or try rebooting your phone.",Toast.LENGTH_LONG).show();
			mActivity.finish();
		}
	}
	
	/**
	 * Cycles the index, so with two cameras it goes 0→1→0. It returns false when there are fewer
	 * than two cameras or the open fails; in the second case the index has already advanced and
	 * mCamera is null.
	 */
	public boolean switchCamera() {
		boolean ret=false;
		if (mNbCameras>=2) {
			mCameraIdx++;
			if (mCameraIdx>=mNbCameras) mCameraIdx=0;
			
			if (openCamera(mCameraIdx)) {
				try {
					mCamera.setPreviewDisplay(mHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFlashMode="";
				initCameraParameters(getWidth(),getHeight());
				startPreview(mPreviewCallback);
				ret=true;
			} 
		}
		return ret;
	}
	
	public int getNbCameras() {
		return mNbCameras;
	}
	
	public int getCameraRotation() {
		return mRotation;
	}
	
	/**
	 * Any camera held is released first, since a device lets only one Camera be held. Any
	 * exception while opening returns false. Display orientation is fixed at 90 degrees, portrait,
	 * for either facing.
	 */
	public boolean openCamera(int cameraId) {
		System.out.println("Talrira: Opening camera "+cameraId);
		if (mCamera!=null) {
			releaseCamera();
		}
		try {
			if (Build.VERSION.SDK_INT>=9) {
				mCamera = Camera.open(cameraId);
				Camera.CameraInfo info=new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				if (info.facing==Camera.CameraInfo.CAMERA_FACING_BACK) {
					mFrontFacing=false;
					mRotation=90;
					
				} else {
					mFrontFacing=true;
					mRotation=270;
				}
			} else {
				// Pre-API 9 path: mRotation keeps its previous value, and parameters are applied
				// right away.
				mCamera = Camera.open();
				initCameraParameters(getWidth(),getHeight());
			}
		} catch (Exception e) {
			return false;
		}
		mCamera.setDisplayOrientation(90);
		return true;
	}
	
	public boolean isFrontCamera() {
		return mFrontFacing;
	}
	/**
	 * The first pass keeps only sizes whose width/height ratio is within 0.1 of the request's,
	 * then picks the nearest height; ties keep the earlier entry. Example: request 800x480 (ratio
	 * 1.667): 640x480 (1.333) and 854x480 (1.779) are skipped, and 800x480 wins. The second pass
	 * ignores ratio. The result is null for a null or empty list.
	 */
	private Camera.Size pickBestSizeMatch(int requestedWidth, int requestedHeight,List<Camera.Size> sizes) {
		double ratio=((double)requestedWidth)/requestedHeight;
		
		Camera.Size bestSize=null;
		if (sizes!=null) {
			double bestDiff=Double.MAX_VALUE;
			for (Camera.Size s:sizes) {
				double sizeRatio=((double)s.width)/s.height;
				if (Math.abs(sizeRatio-ratio)>0.1) continue;
				if (Math.abs(s.height-requestedHeight)<bestDiff) {
					bestSize=s;
					bestDiff=Math.abs(s.height-requestedHeight);
				}
			}
			// No size with a matching aspect ratio: fall back to the closest height
			if (bestSize==null) {
				bestDiff=Double.MAX_VALUE;
				for (Camera.Size s:sizes) {
					if (Math.abs(s.height-requestedHeight)<bestDiff) {
						bestSize=s;
						bestDiff=Math.abs(s.height-requestedHeight);
					}
				}
			}
		}
		return bestSize;
	}
	/**
	 * The camera is freed whenever the surface goes away; surfaceCreated opens it again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}
	
	public int getCameraIdx() {
		return mCameraIdx;
	}

	/**
	 * The preview callback is cleared before release, so no frames arrive afterwards. Ready is
	 * reset, so takePicture does nothing until a new preview starts. A pending focus request's
	 * callback never arrives after release, so its flag is cleared too.
	 */
	private void releaseCamera() {
		if (mCamera!=null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera=null;
			mCameraReady=false;
			mAutoFocusInProgress=false;
		}
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}
	/**
	 * startPreview repeats initCameraParameters using getWidth/getHeight, so parameters are
	 * applied twice per change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		
	    Display display = wm.getDefaultDisplay();

		mDisplayOrientation=display.getRotation();
		if (mCamera!=null) {
			initCameraParameters(w, h);
			startPreview(mPreviewCallback);
		}
	}
	
	public void setExposureCompensation(float target) {
	}
	
	public void setSceneMode(String mode) {
	}
	
	/**
	 * Requires an open camera. The flash becomes auto, and the flash button is shown, only if the
	 * camera reports a flash mode and MainActivity.isFree() is false.
	 */
	private void initCameraParameters(int w,int h) {
		Camera.Parameters parameters = mCamera.getParameters();
		
		if (parameters.getFlashMode()!=null && parameters.getFlashMode().length()>1 && !MainActivity.isFree()) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			mShowFlashButton=true;
		}
		

		// Camera sizes are listed landscape while the view is portrait. Since mRotation is only
		// ever 90 or 270, this swap always happens.
		if (mRotation==90 || mRotation==270) { 
			int t=w;w=h;h=t;
		}
		parameters.setPictureFormat(ImageFormat.JPEG);
		parameters.setJpegQuality(100);
		// Saved JPEGs are tagged with a 90 degree rotation for both facings.
		parameters.setRotation(90);
		
		mPreviewSizes=parameters.getSupportedPreviewSizes();
		mPictureSizes=parameters.getSupportedPictureSizes();
		System.out.println("Talrira: query preview sizes");
		mPreviewSize=pickBestSizeMatch(w,h,mPreviewSizes);
		mPreviewWidth=mPreviewSize.width;
		mPreviewHeight=mPreviewSize.height;
		System.out.println("Talrira: query picture sizes");
		mPictureSize=pickBestSizeMatch(w,h,mPictureSizes);
		
		System.out.println("Talrira: ViewSize "+getWidth()/2+"x"+getHeight()/2);
		System.out.println("Talrira: Suggested preview size "+mPreviewSize.width+"x"+mPreviewSize.height);
		parameters.setPreviewSize(mPreviewSize.width	, mPreviewSize.height);
		System.out.println("Talrira: Suggested picture size "+mPictureSize.width+"x"+mPictureSize.height);

		parameters.setPictureSize(mPictureSize.width	, mPictureSize.height);
		try {
			// If setting the parameters fails, the preview dimensions are zeroed. The user view is
			// then redrawn, so it sees that there is no usable preview size.
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Toast.makeText(mActivity,"Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.",Toast.LENGTH_LONG).show();
			mPreviewHeight=0;
			mPreviewWidth=0;
			mActivity.getUserView().postInvalidate();
		}
	}
	public boolean isFlashSupported() {
		// A null flash mode means the camera has no flash.
		return (mCamera!=null && mCamera.getParameters().getFlashMode()!=null);
	}
	/**
	 * Returns true only when the parameters were applied. Any exception, including a null mode, is
	 * swallowed and yields false, and mFlashMode is left unchanged.
	 */
	public boolean setFlashMode(String flashMode) {
		boolean ret=false;
		if (mCamera!=null) {
			try {
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				}
				Camera.Parameters params=mCamera.getParameters();
				params.setFlashMode(flashMode);
				mCamera.setParameters(params);
				mFlashMode=flashMode;
				ret=true;
			} catch (Exception e) {
			}
		}
		return ret;
	}
	/**
	 * A request is ignored while another is pending. The flag is set only after autoFocus returns,
	 * so a throwing call leaves it clear. onAutoFocus forwards the result to cb and clears the
	 * flag.
	 */
	public void autoFocus(Camera.AutoFocusCallback cb) {
		if (mCamera!=null && !mAutoFocusInProgress) {
			try {
			mAutoFocusCallback=cb;
			mCamera.autoFocus(this);
			mAutoFocusInProgress=true;
			} catch (Exception e) {}
		}
	}
	
	public boolean isAutoFocusInProgress() {
		return mAutoFocusInProgress;
	}
	
	/**
	 * The platform stops the preview after a capture, so the ready flag is cleared until
	 * startPreview runs again.
	 */
	public void takePicture(Camera.PictureCallback cb) {
		if (mCameraReady) {
			mPictureCallback=cb;
			mCamera.takePicture(null, null, mPictureCallback);
			mCameraReady=false;
		}
	}
	
	public boolean isReady() {
		return mCameraReady;
	}
	
	/**
	 * The preview is stopped first because its size cannot change while it runs. The ready flag is
	 * set only after startPreview succeeds. A failure, including having no camera, shows a warning
	 * and zeroes the preview size.
	 */
	public void startPreview(Camera.PreviewCallback cb) {

		try {
			mPreviewCallback=cb;
			mCamera.stopPreview();
			initCameraParameters(getWidth(),getHeight());
			mCamera.setPreviewCallback(cb);

			mCamera.startPreview();
			mCameraReady=true;
		} catch (Exception e) {
			Toast.makeText(mActivity,"Warning: Unable to start preview properly. Your device might be incompatible or your device needs a reboot.",Toast.LENGTH_LONG).show();
			mPreviewHeight=0;
			mPreviewWidth=0;
			mActivity.getUserView().postInvalidate();
		}
	}

	public void onAutoFocus(boolean success, Camera camera) {
		if (mAutoFocusCallback!=null)
			mAutoFocusCallback.onAutoFocus(success,camera);
		mAutoFocusInProgress=false;
	}

	public boolean isZoomSupported() {
		return (mCamera!=null)?mCamera.getParameters().isZoomSupported():false;
	}
	
	/**
	 * Requires an open camera; the level is stored even when zoom is unsupported. It is scaled to
	 * the camera's steps, then capped at the maximum. Example: with max 30, 0.5 gives
	 * (int)(30.499*0.5)=15. 0.99 gives 30, and 1.5 is capped to 30.
	 */
	public void setZoom(float zoomLevel,boolean smoothZoom) {
		mZoomLevel=zoomLevel;
		Camera.Parameters params=mCamera.getParameters();
		if (params.isZoomSupported()) {
			int nbZoomLevels=params.getMaxZoom();
			int zoom=Math.min((int)((nbZoomLevels+0.499f)*zoomLevel),nbZoomLevels);
			params.setZoom(zoom);
			try {
			mCamera.setParameters(params);
			} catch (Exception e) {}
		}
	}
	
	public float getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * Only the preview stops; the camera stays open, and the ready flag is not cleared.
	 */
	public void onPause() {
		if (mCamera!=null) {
			mCamera.stopPreview();
		}
	}

	/**
	 * Reapplies the parameters and the frame callback before restarting. The ready flag is left as
	 * it was.
	 */
	public void onResume() {
		if (mCamera!=null) {
			initCameraParameters(getWidth(),getHeight());
			mCamera.setPreviewCallback(mPreviewCallback);
			try {
				mCamera.startPreview();
			} catch (Exception e) {
				mPreviewHeight=0;
				mPreviewWidth=0;
				mActivity.getUserView().postInvalidate();
			}
		}
	}
}
