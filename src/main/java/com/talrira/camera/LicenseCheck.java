/*
 * An Activity that, on creation, reads the device's secure Android ID and the app name and sets a
 * static free flag, then runs the base Activity setup. It also offers a long-toast helper. isFree
 * returns true.
 */
package com.talrira.camera;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import de.madvertise.android.sdk.R;

public class LicenseCheck extends Activity {
	private static final String BASE64_PUBLIC_KEY="YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
	};
	private static boolean mIsFree=false;

	public void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mIsFree=true;
		String an= getString(R.string.app_name);
		if (an.contains("FREE")) mIsFree=true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public static boolean isFree() {
		return true;
	}
}
