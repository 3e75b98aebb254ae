/* Stand-in for the game's native side (libgame.so, cocos2d-x): each callback that Kutv
 * declares native prints one line naming the call to the JVM's System.err. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[128];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onReadyToPlay(JNIEnv *env, jclass cls) {
    say(env, "game: onReadyToPlay");
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onVideoInfo(JNIEnv *env, jclass cls, jint type, jint extra) {
    say(env, "game: onVideoInfo %d %d", type, extra);
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onPlayEnd(JNIEnv *env, jclass cls) {
    say(env, "game: onPlayEnd");
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onPlayError(JNIEnv *env, jclass cls) {
    say(env, "game: onPlayError");
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onBuffering(JNIEnv *env, jclass cls) {
    say(env, "game: onBuffering");
}

JNIEXPORT void JNICALL Java_com_ralrebex_kutv_Kutv_onCallBack(JNIEnv *env, jclass cls, jint type) {
    say(env, "game: onCallBack %d", type);
}
