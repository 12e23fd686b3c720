/*
 * NativeYUVDecode: the cartoon decoder behind NativeYUVDecoder. It turns a camera NV21 frame into
 * opaque ARGB pixels through one of five effects, and writes them into the bitmap with
 * Bitmap.setPixels.
 */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

/* What V and U add to (or, for green, take from) the brightness, filled by intialize */
static int sRedV[256], sGreenU[256], sGreenV[256], sBlueU[256];
/* The pixels handed to setPixels, kept between frames and grown when a frame is larger */
static jintArray sPixels;
static jint sPixelCount;

static int clamp(int c) {
	return c < 0 ? 0 : c > 255 ? 255 : c;
}

static jint rgb(int y, int u, int v) {
	return 0xff000000 | clamp(y + sRedV[v]) << 16 | clamp(y - sGreenU[u] - sGreenV[v]) << 8 | clamp(y + sBlueU[u]);
}

JNIEXPORT void JNICALL Java_com_talrira_camera_NativeYUVDecoder_intialize(JNIEnv *env, jclass cls) {
	for (int i = 0; i < 256; i++) {
		sRedV[i] = (int)(1.402 * (i - 128));
		sGreenU[i] = (int)(0.344 * (i - 128));
		sGreenV[i] = (int)(0.714 * (i - 128));
		sBlueU[i] = (int)(1.772 * (i - 128));
	}
}

JNIEXPORT void JNICALL Java_com_talrira_camera_NativeYUVDecoder_cleanup(JNIEnv *env, jclass cls) {
	if (sPixels)
		(*env)->DeleteGlobalRef(env, sPixels);
	sPixels = NULL;
	sPixelCount = 0;
}

JNIEXPORT jint JNICALL Java_com_talrira_camera_NativeYUVDecoder_getNumberOfProcessors(JNIEnv *env, jclass cls) {
	return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

/*
 * filter carries the effect in its low byte (0 cartoon, 1 sepia, 2 white strokes, 3 black strokes,
 * 4 colour edges) and the light sensitivity (0..255) in the byte above it: the higher it is, the
 * smaller the change in brightness that becomes an outline. orientation is not used: the user view
 * rotates and mirrors the bitmap. Columns from startX on are written. Returns the number of pixels
 * written, or -1, with the bitmap left alone, when yuvData is shorter than an NV21 frame of w x h.
 */
JNIEXPORT jint JNICALL Java_com_talrira_camera_NativeYUVDecoder_decodeYUV(JNIEnv *env, jclass cls,
		jobject bitmap, jbyteArray yuvData, jint w, jint h, jint orientation, jint startX, jint filter) {
	if ((*env)->GetArrayLength(env, yuvData) < w * h * 3 / 2)
		return -1;
	int effect = filter & 0xff;
	int threshold = 8 + (255 - ((filter >> 8) & 0xff)) * 120 / 255;
	if (sPixelCount < w * h) {
		Java_com_talrira_camera_NativeYUVDecoder_cleanup(env, cls);
		jintArray local = (*env)->NewIntArray(env, w * h);
		sPixels = (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
		sPixelCount = w * h;
	}
	jbyte *yuv = (*env)->GetByteArrayElements(env, yuvData, NULL);
	jint *out = (*env)->GetIntArrayElements(env, sPixels, NULL);
	const unsigned char *lum = (const unsigned char *)yuv;
	for (int y = 0; y < h; y++) {
		const unsigned char *row = lum + y * w;
		const unsigned char *up = y > 0 ? row - w : row;
		const unsigned char *down = y < h - 1 ? row + w : row;
		/* NV21: after the brightness plane, one V,U pair for each 2x2 block */
		const unsigned char *vu = lum + w * h + (y >> 1) * w;
		for (int x = startX; x < w; x++) {
			int left = row[x > 0 ? x - 1 : x], right = row[x < w - 1 ? x + 1 : x];
			int edge = abs(right - left) + abs(down[x] - up[x]) > threshold;
			int luma = row[x], v = vu[x & ~1], u = vu[x | 1];
			int flat = (luma & 0xc0) + 32; /* four levels of brightness */
			jint c;
			switch (effect) {
			case 0: c = edge ? 0xff000000 : rgb(flat, u, v); break;
			case 1: c = edge ? 0xff000000 : 0xff000000 | clamp(flat * 9 / 8 + 16) << 16 | (flat * 7 / 8 + 8) << 8 | flat * 5 / 8; break;
			case 2: c = edge ? 0xffffffff : 0xff000000; break;
			case 3: c = edge ? 0xff000000 : 0xffffffff; break;
			default: c = edge ? rgb(luma, u, v) : 0xff000000; break;
			}
			out[y * w + x] = c;
		}
	}
	(*env)->ReleaseByteArrayElements(env, yuvData, yuv, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, sPixels, out, 0);
	jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, sPixels, startX, w, startX, 0, w - startX, h);
	return (w - startX) * h;
}
