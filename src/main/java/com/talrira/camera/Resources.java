/*
 * Decodes the app's toolbar and overlay icons once into static Bitmaps, so any code in the package
 * can draw them without a Context. Constructing an instance loads, or replaces, every icon.
 */
package com.talrira.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Resources {
	/**
	 * All fields are static: each construction overwrites the bitmaps for every user.
	 */
	static Bitmap mImgIconFocus;
	static Bitmap mImgIconFlashOn;
	static Bitmap mImgIconFlashOff;
	static Bitmap mImgIconGallery;
	static Bitmap mImgIconSave;
	static Bitmap mImgIconSwitchCamera;
	static Bitmap mImgMoreApps;
	static Bitmap mImgAdFree;
	static Bitmap mImgIconZoomIn;
	static Bitmap mImgIconZoomOut;
	static Bitmap mImgIconSensitivityMore;
	static Bitmap mImgIconSensitivityLess;

	Resources(Context context) {
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// ARGB_8888 keeps full alpha for the icons drawn over the camera preview.
		opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
		// Setting the source density explicitly overrides the density implied by the resource
		// folder. Every icon is then treated as drawn at the same density, whatever folder it
		// comes from.
		opts.inDensity=230;
		opts.inScreenDensity=230;
		// Each decode shares one options object, so every icon gets the same pixel format and
		// density handling.
		mImgIconFocus=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_focus,opts);
		mImgIconFlashOn=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_flash_on,opts);
		mImgIconFlashOff=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_flash_off,opts);
		mImgIconGallery=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_gallery,opts);
		mImgIconSave=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_save,opts);
		mImgIconSwitchCamera=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_switch_camera,opts);
		mImgMoreApps=BitmapFactory.decodeResource(context.getResources(),R.drawable.moreapps,opts);
		mImgAdFree=BitmapFactory.decodeResource(context.getResources(),R.drawable.adfree,opts);
		mImgIconZoomIn=BitmapFactory.decodeResource(context.getResources(),R.drawable.zoom_in,opts);
		mImgIconZoomOut=BitmapFactory.decodeResource(context.getResources(),R.drawable.zoom_out,opts);
		mImgIconSensitivityMore=BitmapFactory.decodeResource(context.getResources(),R.drawable.sensitivity_more,opts);
		mImgIconSensitivityLess=BitmapFactory.decodeResource(context.getResources(),R.drawable.sensitivity_less,opts);
		
	}
}
