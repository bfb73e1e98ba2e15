/*
 * Stand-in for the game's native library libgame.so (not the game): each native method that the
 * Java side declares prints its name and arguments through System.out and returns. Once the start
 * hands it "1", it reports its login screen ready by calling lobby.onNativeLoginUiReady(), as the
 * game does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *text = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(text, n + 1, fmt, ap);
    va_end(ap);

    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
    free(text);
}

/* A Java string's characters, or "null"; give them back with let_go. */
static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void let_go(JNIEnv *env, jstring s, const char *c)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeSendUserData(JNIEnv *env, jclass cls, jstring data)
{
    const char *c = chars(env, data);
    say(env, "game: nativeSendUserData(%s)", c);
    int ready = strcmp(c, "1") == 0;
    let_go(env, data, c);
    if (ready) {
        jclass lobby = (*env)->FindClass(env, "com/pelranor/lobby/lobby");
        jmethodID onReady = (*env)->GetStaticMethodID(env, lobby, "onNativeLoginUiReady", "()V");
        (*env)->CallStaticVoidMethod(env, lobby, onReady);
    }
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeSendSetUserNameAndPwdReq(JNIEnv *env, jclass cls, jstring name, jstring pwd)
{
    const char *n = chars(env, name), *p = chars(env, pwd);
    say(env, "game: nativeSendSetUserNameAndPwdReq(%s, %s)", n, p);
    let_go(env, name, n);
    let_go(env, pwd, p);
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeCallBackImageTake(JNIEnv *env, jclass cls, jint ret)
{
    say(env, "game: nativeCallBackImageTake(%d)", (int) ret);
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeCallBackIntentMsg(JNIEnv *env, jclass cls, jstring name, jstring pwd, jstring msg)
{
    const char *n = chars(env, name), *p = chars(env, pwd), *m = chars(env, msg);
    say(env, "game: nativeCallBackIntentMsg(%s, %s, %s)", n, p, m);
    let_go(env, name, n);
    let_go(env, pwd, p);
    let_go(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeCallBackWebMsg(JNIEnv *env, jclass cls, jstring msg)
{
    const char *m = chars(env, msg);
    say(env, "game: nativeCallBackWebMsg(%s)", m);
    let_go(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_pelranor_common_AndroidApi_nativeCallBackSavePicture(JNIEnv *env, jclass cls, jstring name, jint ret)
{
    const char *n = chars(env, name);
    say(env, "game: nativeCallBackSavePicture(%s, %d)", n, (int) ret);
    let_go(env, name, n);
}

JNIEXPORT void JNICALL Java_com_pelranor_sdk_SafeCallNative_nativeCommonData(JNIEnv *env, jclass cls, jint type, jstring data)
{
    const char *d = chars(env, data);
    say(env, "game: nativeCommonData(%d, %s)", (int) type, d);
    let_go(env, data, d);
}
