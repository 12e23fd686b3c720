/*
 * Binds to a native library, loaded once when the class initializes, that decodes YUV frame data
 * into a Bitmap.
 */
package com.talrira.camera;

import android.graphics.Bitmap;

public class NativeYUVDecoder {
    static {
        System.loadLibrary("NativeYUVDecode");
    }
    
    public native static void intialize();
    public native static void cleanup();
    public native static int getNumberOfProcessors();
    public native static int decodeYUV(Bitmap bitmap,byte[] yuvData,int w,int h,int orientation,int startX,int filter);
}
