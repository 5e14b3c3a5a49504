/*
 * Stand-in for the game's native engine (C++), which is not part of this project.
 * It holds the JNI functions of ARCameraHandler's native methods; each prints one line of what
 * it received to System.out, so a run (and a test) shows what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void print_line(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Appends "[a,b,...]" (or "null") of a float array to buf. */
static int floats(JNIEnv *env, jfloatArray array, char *buf, int size)
{
    if (array == NULL)
        return snprintf(buf, size, "null");
    jsize n = (*env)->GetArrayLength(env, array);
    jfloat *v = (*env)->GetFloatArrayElements(env, array, NULL);
    int len = snprintf(buf, size, "[");
    for (jsize i = 0; i < n && len < size; i++)
        len += snprintf(buf + len, size - len, i ? ",%g" : "%g", v[i]);
    if (len < size)
        len += snprintf(buf + len, size - len, "]");
    (*env)->ReleaseFloatArrayElements(env, array, v, JNI_ABORT);
    return len;
}

static jsize length(JNIEnv *env, jarray array)
{
    return array == NULL ? 0 : (*env)->GetArrayLength(env, array);
}

JNIEXPORT void JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_UpdateARAnchorNative(JNIEnv *env, jobject self,
    jstring id, jint type, jfloatArray modelMtx, jfloatArray extXZ, jfloatArray vertData, jfloatArray normData,
    jfloatArray uvData, jshortArray idxData)
{
    char mtx[512], ext[64];
    floats(env, modelMtx, mtx, sizeof mtx);
    floats(env, extXZ, ext, sizeof ext);
    const char *name = (*env)->GetStringUTFChars(env, id, NULL);
    print_line(env, "engine: UpdateARAnchor id=%s type=%d mtx=%s ext=%s verts=%d norms=%d uvs=%d indices=%d",
        name, type, mtx, ext, length(env, vertData), length(env, normData), length(env, uvData), length(env, idxData));
    (*env)->ReleaseStringUTFChars(env, id, name);
}

JNIEXPORT jboolean JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_RemoveARAnchorNative(JNIEnv *env, jobject self, jstring id)
{
    const char *name = (*env)->GetStringUTFChars(env, id, NULL);
    print_line(env, "engine: RemoveARAnchor id=%s", name);
    (*env)->ReleaseStringUTFChars(env, id, name);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_SetCameraImageHardwareBufferNative(JNIEnv *env, jobject self,
    jobject hwb, jfloatArray quadUVs)
{
    char uvs[256];
    floats(env, quadUVs, uvs, sizeof uvs);
    jclass cls = (*env)->GetObjectClass(env, hwb);
    jint width = (*env)->CallIntMethod(env, hwb, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, hwb, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    print_line(env, "engine: SetCameraImage %dx%d uvs=%s", width, height, uvs);
}

JNIEXPORT void JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_SetCameraDepthByteBufferNative(JNIEnv *env, jobject self,
    jobject byteBuffer, jint width, jint height, jint pitch, jint pixStride, jint screenOrientation)
{
    print_line(env, "engine: SetCameraDepth buffer=%s %dx%d pitch=%d pixStride=%d orientation=%d",
        byteBuffer == NULL ? "null" : "set", width, height, pitch, pixStride, screenOrientation);
}

JNIEXPORT void JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_UpdateLightingMetaDataNative(JNIEnv *env, jobject self,
    jlong timestamp, jfloatArray colourCorrection, jfloatArray mainLightDir, jfloatArray mainLightIN, jfloatArray ambientSH)
{
    char cc[128], dir[128], in[128];
    floats(env, colourCorrection, cc, sizeof cc);
    floats(env, mainLightDir, dir, sizeof dir);
    floats(env, mainLightIN, in, sizeof in);
    print_line(env, "engine: UpdateLighting timestamp=%lld colourCorrection=%s mainLightDir=%s mainLightIN=%s ambientSH=%d",
        (long long) timestamp, cc, dir, in, length(env, ambientSH));
}

JNIEXPORT void JNICALL Java_com_dorririx_sky_ui_ARCameraHandler_onStopARCameraNative(JNIEnv *env, jobject self)
{
    print_line(env, "engine: onStopARCamera");
}
