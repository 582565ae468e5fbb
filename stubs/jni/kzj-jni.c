/*
 * Stand-in for the app's native library kzj-jni, whose C source is not in the project.
 * Each of KzjJni's native methods returns an empty string: the hidden merchant values stay hidden,
 * and the app's own check for a missing partner or seller answers.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_obvivik_jni_KzjJni_geta(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_obvivik_jni_KzjJni_getb(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_obvivik_jni_KzjJni_getc(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_obvivik_jni_KzjJni_getd(JNIEnv *env, jobject self) { return empty(env); }
