/*
 * STAND-IN for the gaze library's native part `native-lib` (its tracking engine cannot be had
 * here). Built by the build with gcc and loaded by the JVM through System.loadLibrary.
 *
 * NativeImageConverter: nativeYUV420ToNV21 really converts a planar or semi-planar YUV420 frame,
 * copied plane after plane into one array, into NV21 (Y rows, then V,U pairs) at the array's
 * start. The converter handle owns the scratch buffer the conversion goes through.
 *
 * NativeWrapper: every call keeps plain state under the handle it returns (options, regions,
 * camera spec, calibration), and reports through the JNICallbackDispatcher only what that state
 * holds: starting a calibration asks for the centre of its region, collecting samples finishes it
 * with the region as its data. No gaze is computed, so no gaze or user state is reported.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *scratch;
    size_t capacity;
} converter_t;

JNIEXPORT jlong JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeInitConverter(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(converter_t));
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeDeinitConverter(JNIEnv *env, jobject self, jlong addr) {
    converter_t *c = (converter_t *) (intptr_t) addr;
    if (c == NULL) {
        return JNI_FALSE;
    }
    free(c->scratch);
    free(c);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeYUV420ToNV21(
        JNIEnv *env, jobject self, jlong addr, jbyteArray imageData, jint width, jint height,
        jint strideY, jint strideU, jint strideV, jint pixelStrideY, jint pixelStrideU, jint pixelStrideV,
        jint sizeY, jint sizeU, jint sizeV) {
    converter_t *c = (converter_t *) (intptr_t) addr;
    if (c == NULL || imageData == NULL || width <= 0 || height <= 0) {
        return JNI_FALSE;
    }
    jsize length = (*env)->GetArrayLength(env, imageData);
    size_t out = (size_t) width * height * 3 / 2;
    int cw = width / 2, ch = height / 2;
    /* The last byte each plane is read at must lie inside it, and the planes inside the array. */
    if ((jlong) sizeY + sizeU + sizeV > length || out > (size_t) length
            || (jlong) (height - 1) * strideY + (jlong) (width - 1) * pixelStrideY >= sizeY
            || (jlong) (ch - 1) * strideU + (jlong) (cw - 1) * pixelStrideU >= sizeU
            || (jlong) (ch - 1) * strideV + (jlong) (cw - 1) * pixelStrideV >= sizeV) {
        return JNI_FALSE;
    }
    if (c->capacity < out) {
        unsigned char *grown = realloc(c->scratch, out);
        if (grown == NULL) {
            return JNI_FALSE;
        }
        c->scratch = grown;
        c->capacity = out;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, imageData, NULL);
    const unsigned char *y = (const unsigned char *) data;
    const unsigned char *u = y + sizeY;
    const unsigned char *v = u + sizeU;
    unsigned char *dst = c->scratch;
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            *dst++ = y[row * strideY + col * pixelStrideY];
        }
    }
    for (int row = 0; row < ch; row++) {
        for (int col = 0; col < cw; col++) {
            *dst++ = v[row * strideV + col * pixelStrideV];
            *dst++ = u[row * strideU + col * pixelStrideU];
        }
    }
    memcpy(data, c->scratch, out);
    (*env)->ReleaseByteArrayElements(env, imageData, data, 0);
    return JNI_TRUE;
}

typedef struct {
    jobject dispatcher;
    int userOptions[3];
    int userOptionCount;
    int calibrationType;
    int useGazeFilter;
    float attentionRegion[4];
    int hasAttentionRegion;
    float targetBound[4];
    int attentionInterval;
    int trackingFps;
    float cameraSpec[3];
    int cameraRotation;
    float calibrationRegion[4];
    int calibrating;
    double *calibrationData;
    jsize calibrationDataLength;
    long long lastFrameTimestamp;
    long frameCount;
} wrapper_t;

static wrapper_t *W(jlong addr) {
    return (wrapper_t *) (intptr_t) addr;
}

static void dispatch(JNIEnv *env, wrapper_t *w, const char *name, const char *signature, ...);

JNIEXPORT jlong JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeInitWrapper(
        JNIEnv *env, jobject self, jobject context, jstring userId, jintArray statusOption,
        jint calibrationType, jboolean useGazeFilter, jobject dispatcher) {
    wrapper_t *w = calloc(1, sizeof(wrapper_t));
    if (w == NULL) {
        return 0;
    }
    jsize count = statusOption == NULL ? 0 : (*env)->GetArrayLength(env, statusOption);
    w->userOptionCount = count > 3 ? 3 : count;
    if (w->userOptionCount > 0) {
        (*env)->GetIntArrayRegion(env, statusOption, 0, w->userOptionCount, w->userOptions);
    }
    w->calibrationType = calibrationType;
    w->useGazeFilter = useGazeFilter;
    w->dispatcher = dispatcher == NULL ? NULL : (*env)->NewGlobalRef(env, dispatcher);
    return (jlong) (intptr_t) w;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeIsTrackerInitialized(JNIEnv *env, jobject self, jlong addr) {
    return W(addr) != NULL;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeDeinitWrapper(JNIEnv *env, jobject self, jlong addr) {
    wrapper_t *w = W(addr);
    if (w == NULL) {
        return JNI_FALSE;
    }
    if (w->dispatcher != NULL) {
        (*env)->DeleteGlobalRef(env, w->dispatcher);
    }
    free(w->calibrationData);
    free(w);
    return JNI_TRUE;
}

static void set4(float *to, float a, float b, float c, float d) {
    to[0] = a;
    to[1] = b;
    to[2] = c;
    to[3] = d;
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetAttentionRegion(JNIEnv *env, jobject self, jlong addr,
        jfloat left, jfloat top, jfloat right, jfloat bottom) {
    wrapper_t *w = W(addr);
    if (w != NULL) {
        set4(w->attentionRegion, left, top, right, bottom);
        w->hasAttentionRegion = 1;
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeRemoveAttentionRegion(JNIEnv *env, jobject self, jlong addr) {
    if (W(addr) != NULL) {
        W(addr)->hasAttentionRegion = 0;
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetTargetBoundRegion(JNIEnv *env, jobject self, jlong addr,
        jfloat left, jfloat top, jfloat right, jfloat bottom) {
    if (W(addr) != NULL) {
        set4(W(addr)->targetBound, left, top, right, bottom);
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetAttentionInterval(JNIEnv *env, jobject self, jlong addr, jint interval) {
    if (W(addr) != NULL) {
        W(addr)->attentionInterval = interval;
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartCalibration(JNIEnv *env, jobject self, jlong addr,
        jfloat left, jfloat top, jfloat right, jfloat bottom, jint boundWidth, jint boundHeight) {
    wrapper_t *w = W(addr);
    if (w == NULL) {
        return;
    }
    set4(w->calibrationRegion, left, top, right, bottom);
    w->calibrating = 1;
    dispatch(env, w, "onCalibrationNextPoint", "(FF)V", (double) ((left + right) / 2), (double) ((top + bottom) / 2));
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCalibrationData(JNIEnv *env, jobject self, jlong addr, jdoubleArray data) {
    wrapper_t *w = W(addr);
    if (w == NULL) {
        return;
    }
    free(w->calibrationData);
    w->calibrationData = NULL;
    w->calibrationDataLength = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (w->calibrationDataLength > 0) {
        w->calibrationData = malloc(sizeof(double) * w->calibrationDataLength);
        (*env)->GetDoubleArrayRegion(env, data, 0, w->calibrationDataLength, w->calibrationData);
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartCollectSamples(JNIEnv *env, jobject self, jlong addr) {
    wrapper_t *w = W(addr);
    if (w == NULL || !w->calibrating) {
        return;
    }
    w->calibrating = 0;
    dispatch(env, w, "onCalibrationProgress", "(F)V", 1.0);
    jdoubleArray result = (*env)->NewDoubleArray(env, 4);
    jdouble region[4];
    for (int i = 0; i < 4; i++) {
        region[i] = w->calibrationRegion[i];
    }
    (*env)->SetDoubleArrayRegion(env, result, 0, 4, region);
    Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCalibrationData(env, self, addr, result);
    dispatch(env, w, "onCalibrationFinished", "([D)V", result);
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStopCalibration(JNIEnv *env, jobject self, jlong addr) {
    if (W(addr) != NULL) {
        W(addr)->calibrating = 0;
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCallbackInterface(JNIEnv *env, jobject self, jlong addr, jobject dispatcher) {
    wrapper_t *w = W(addr);
    if (w == NULL) {
        return;
    }
    if (w->dispatcher != NULL) {
        (*env)->DeleteGlobalRef(env, w->dispatcher);
    }
    w->dispatcher = dispatcher == NULL ? NULL : (*env)->NewGlobalRef(env, dispatcher);
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCameraSpec(JNIEnv *env, jobject self, jlong addr,
        jfloat vertFov, jfloat width, jfloat height, jint rotation) {
    wrapper_t *w = W(addr);
    if (w != NULL) {
        w->cameraSpec[0] = vertFov;
        w->cameraSpec[1] = width;
        w->cameraSpec[2] = height;
        w->cameraRotation = rotation;
    }
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetTrackingFps(JNIEnv *env, jobject self, jlong addr, jint fps) {
    if (W(addr) != NULL) {
        W(addr)->trackingFps = fps;
    }
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeAddFrame(JNIEnv *env, jobject self, jlong addr, jlong timestamp,
        jbyteArray imageData, jint width, jint height, jint colorFormat) {
    wrapper_t *w = W(addr);
    /* A frame is taken when it holds a whole YUV420 picture of the size given. */
    if (w == NULL || imageData == NULL || width <= 0 || height <= 0 || colorFormat < 0
            || (*env)->GetArrayLength(env, imageData) < (jlong) width * height * 3 / 2) {
        return JNI_FALSE;
    }
    w->lastFrameTimestamp = timestamp;
    w->frameCount++;
    return JNI_TRUE;
}

JNIEXPORT jfloatArray JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeGetAttentionRegion(JNIEnv *env, jobject self, jlong addr) {
    wrapper_t *w = W(addr);
    int n = (w != NULL && w->hasAttentionRegion) ? 4 : 0;
    jfloatArray result = (*env)->NewFloatArray(env, n);
    if (n > 0) {
        (*env)->SetFloatArrayRegion(env, result, 0, 4, w->attentionRegion);
    }
    return result;
}

JNIEXPORT jfloat JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeGetAttentionScore(JNIEnv *env, jobject self, jlong addr) {
    /* No gaze is computed, so no attention has been measured. */
    return 0.0f;
}

JNIEXPORT jfloatArray JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeGetDeviceParameters(JNIEnv *env, jclass type) {
    /* The stand-in knows no device's camera position. */
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jint JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeGetAuthorizationResult(JNIEnv *env, jobject self, jlong addr) {
    /* 0: not authorized (the licence server refuses every key). */
    return 0;
}

static void dispatch(JNIEnv *env, wrapper_t *w, const char *name, const char *signature, ...) {
    if (w->dispatcher == NULL) {
        return;
    }
    jclass type = (*env)->GetObjectClass(env, w->dispatcher);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    if (method == NULL) {
        return;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, w->dispatcher, method, args);
    va_end(args);
}
