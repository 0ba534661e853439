/*
 * Stand-in for the "renderscript-toolkit" library that ai.velteren.sdk.preprocessing.YUVToBitmapProcessor
 * loads: YUV 4:2:0 frames to ARGB bitmaps (BT.601, limited range), rotated and mirrored.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FORMAT_NV21 17
#define FORMAT_YUV_420_888 35

/* The pixel buffer handed to Bitmap.setPixels, kept from frame to frame. */
typedef struct { jintArray pixels; jsize capacity; } converter;

JNIEXPORT jlong JNICALL Java_ai_velteren_sdk_preprocessing_YUVToBitmapProcessor_createNative(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(converter));
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/*
 * data holds the Y plane, then the chroma: for YUV_420_888 the U and V planes back to back (same
 * size); for NV21 one plane of interleaved V and U. The output is turned clockwise by rotation (a
 * quarter turn swaps its width and height) and then, when mirror is set, flipped left to right.
 */
JNIEXPORT void JNICALL Java_ai_velteren_sdk_preprocessing_YUVToBitmapProcessor_nativeYuvToRotatedRgbBitmap(
        JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint width, jint height, jint row_stride_y,
        jint row_stride_uv, jobject bitmap_out, jint pixel_format, jint rotation, jboolean mirror) {
    converter *cv = (converter *) (intptr_t) handle;
    long len = (*env)->GetArrayLength(env, data), y_size = (long) row_stride_y * height, u, v;
    int pixel_stride, cw = (width + 1) / 2, ch = (height + 1) / 2;
    if (pixel_format == FORMAT_YUV_420_888) {
        long c_size = (len - y_size) / 2;
        /* The chroma pixel stride is not passed: interleaved planes (2) are the ones long enough for it. */
        pixel_stride = c_size >= (long) row_stride_uv * (ch - 1) + 2 * (cw - 1) + 1 ? 2 : 1;
        u = y_size;
        v = y_size + c_size;
    } else if (pixel_format == FORMAT_NV21) {
        pixel_stride = 2;
        v = y_size;
        u = y_size + 1;
    } else {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "unsupported image format");
        return;
    }

    int quarter = rotation == 90 || rotation == 270;
    jint out_w = quarter ? height : width, out_h = quarter ? width : height;
    if (cv->capacity < out_w * out_h) {
        if (cv->pixels) (*env)->DeleteGlobalRef(env, cv->pixels);
        jintArray pixels = (*env)->NewIntArray(env, out_w * out_h);
        cv->pixels = (*env)->NewGlobalRef(env, pixels);
        cv->capacity = out_w * out_h;
        (*env)->DeleteLocalRef(env, pixels);
    }

    const uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    jint *out = (*env)->GetPrimitiveArrayCritical(env, cv->pixels, NULL);
    for (int oy = 0; oy < out_h; oy++) {
        for (int ox = 0; ox < out_w; ox++) {
            int mx = mirror ? out_w - 1 - ox : ox, sx, sy;
            switch (rotation) {
                case 90: sx = oy; sy = height - 1 - mx; break;
                case 180: sx = width - 1 - mx; sy = height - 1 - oy; break;
                case 270: sx = width - 1 - oy; sy = mx; break;
                default: sx = mx; sy = oy;
            }
            long c = (long) (sy / 2) * row_stride_uv + (long) (sx / 2) * pixel_stride;
            int Y = src[(long) sy * row_stride_y + sx] - 16, U = src[u + c] - 128, V = src[v + c] - 128;
            int r = clamp((298 * Y + 409 * V + 128) >> 8);
            int g = clamp((298 * Y - 100 * U - 208 * V + 128) >> 8);
            int b = clamp((298 * Y + 516 * U + 128) >> 8);
            out[(long) oy * out_w + ox] = (jint) (0xff000000u | (unsigned) r << 16 | (unsigned) g << 8 | (unsigned) b);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, cv->pixels, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, data, (void *) src, JNI_ABORT);

    jmethodID set_pixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap_out), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap_out, set_pixels, cv->pixels, 0, out_w, 0, 0, out_w, out_h);
}
