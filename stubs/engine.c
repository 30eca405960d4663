/* Stand-in for the game's native engine, which is not rebuilt here: it prints what init receives
 * and draws, steps and plays nothing. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_miveza_android014_MainActivity_init(JNIEnv *env, jclass cls,
        jint screenWidth, jint screenHeight, jint realWidth, jint realHeight,
        jfloat scaleX, jfloat scaleY)
{
    printf("engine init: screen %dx%d, real %dx%d, scale %gx%g\n", screenWidth, screenHeight,
            realWidth, realHeight, scaleX, scaleY);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_miveza_android014_MainActivity_step(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_miveza_android014_MainActivity_sound(JNIEnv *env, jclass cls)
{
}
