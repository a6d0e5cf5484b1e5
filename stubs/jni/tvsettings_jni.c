/*
 * Stand-in for libxiaomi_tvsettins-jni, the TV's picture and sound driver that
 * com.xiaomi.Settings.TVSettingsNative loads. There is no panel or audio path here: it hands out
 * a non-zero handle and every setter succeeds (answers 1) without touching any hardware.
 */
#include <jni.h>

#define FN(name) Java_com_xiaomi_Settings_TVSettingsNative_##name

JNIEXPORT jint JNICALL FN(nativeInit)(JNIEnv *env, jobject self) { return 1; }

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jobject self, jint ctx) {}

JNIEXPORT void JNICALL FN(SPDIFSwitch)(JNIEnv *env, jobject self, jint ctx, jint on) {}

JNIEXPORT void JNICALL FN(SpeakerSwitch)(JNIEnv *env, jobject self, jint ctx, jint on) {}

JNIEXPORT jint JNICALL FN(setColorTemp)(JNIEnv *env, jobject self, jint ctx, jint mode, jstring name) { return 1; }

JNIEXPORT jint JNICALL FN(setDUBIMode)(JNIEnv *env, jobject self, jint ctx, jint mode, jstring name) { return 1; }

JNIEXPORT jint JNICALL FN(setSoundMode)(JNIEnv *env, jobject self, jint ctx, jint mode, jstring name) { return 1; }

JNIEXPORT jint JNICALL FN(setHSIC)(JNIEnv *env, jobject self, jint ctx, jfloat h, jfloat s, jfloat i, jfloat c) { return 1; }

JNIEXPORT jint JNICALL FN(setSharpness)(JNIEnv *env, jobject self, jint ctx, jfloat sharpness) { return 1; }
