/*
 * Stand-in for the native HadsSDK ad engine, which can't be had here. It implements the native
 * methods of MidaraAdsInterface and HadsAndroidInterface: it keeps the storage folder and the
 * config, shows a placement from the files <internal folder>/<name>.mp4 and <name>.png, and
 * passes the ad events from MidaraAdsInterface on to HadsAndroidInterface.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define ADS_INTERFACE "com/midara/hads_interface/MidaraAdsInterface"
#define ANDROID_INTERFACE "com/midara/hads_controller/HadsAndroidInterface"

static char internalDir[PATH_MAX] = "";
static char activePlacement[PATH_MAX] = "";
static int configured = 0;

static void copyString(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars;
    to[0] = '\0';
    if (from == NULL) return;
    chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

static void callStatic(JNIEnv *env, const char *className, const char *name, const char *signature, ...) {
    va_list args;
    jclass cls = (*env)->FindClass(env, className);
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature);
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, cls, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeHadsSetContext(JNIEnv *env, jclass cls, jobject context) {
    callStatic(env, ADS_INTERFACE, "init", "(Landroid/app/Activity;)V", context);
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeInitStorage(JNIEnv *env, jclass cls, jstring internal, jstring external) {
    copyString(env, internal, internalDir, sizeof internalDir);
}

static int nonEmpty(JNIEnv *env, jstring value) {
    return value != NULL && (*env)->GetStringLength(env, value) > 0;
}

JNIEXPORT jboolean JNICALL Java_com_midara_hads_1controller_HadsAndroidInterface_setConfig(JNIEnv *env, jclass cls, jstring ukey, jstring value, jstring type) {
    configured = nonEmpty(env, ukey) && nonEmpty(env, value) && nonEmpty(env, type);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_midara_hads_1controller_HadsAndroidInterface_canDisplay(JNIEnv *env, jclass cls) {
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_midara_hads_1controller_HadsAndroidInterface_getActivePlacementName(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, activePlacement);
}

JNIEXPORT void JNICALL Java_com_midara_hads_1controller_HadsAndroidInterface_showPlacement(JNIEnv *env, jclass cls, jstring name) {
    char video[PATH_MAX], image[PATH_MAX];
    jint options[] = {0, 0, 0, 0};
    jintArray playerOptions;

    copyString(env, name, activePlacement, sizeof activePlacement);
    snprintf(video, sizeof video, "%s/%s.mp4", internalDir, activePlacement);
    snprintf(image, sizeof image, "%s/%s.png", internalDir, activePlacement);

    if (access(video, F_OK) == 0) {
        playerOptions = (*env)->NewIntArray(env, 4);
        (*env)->SetIntArrayRegion(env, playerOptions, 0, 4, options);
        callStatic(env, ADS_INTERFACE, "playVideo", "(Ljava/lang/String;Ljava/lang/String;II[I)V",
                   (*env)->NewStringUTF(env, video), (*env)->NewStringUTF(env, image), 1, 1, playerOptions);
    } else {
        callStatic(env, ADS_INTERFACE, "showBanner", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, image), 1);
    }
}

JNIEXPORT void JNICALL Java_com_midara_hads_1controller_HadsAndroidInterface_closePlacement(JNIEnv *env, jclass cls) {
    callStatic(env, ADS_INTERFACE, "closeActivePlacement", "()V");
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeVideoStarted(JNIEnv *env, jobject self) {
    callStatic(env, ANDROID_INTERFACE, "onVideoStarted", "()V");
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeVideoFinished(JNIEnv *env, jobject self, jboolean completed) {
    callStatic(env, ANDROID_INTERFACE, "onVideoFinished", "(Z)V", completed);
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeVideoError(JNIEnv *env, jobject self) {
    callStatic(env, ANDROID_INTERFACE, "onVideoError", "()V");
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeBannerShown(JNIEnv *env, jobject self) {
    callStatic(env, ANDROID_INTERFACE, "onBannerShown", "()V");
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeOnAction(JNIEnv *env, jobject self) {
    callStatic(env, ANDROID_INTERFACE, "onAction", "()V");
}

JNIEXPORT void JNICALL Java_com_midara_hads_1interface_MidaraAdsInterface_nativeOnClose(JNIEnv *env, jobject self) {
    callStatic(env, ANDROID_INTERFACE, "onClose", "()V");
}
