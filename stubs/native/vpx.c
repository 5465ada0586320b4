/* Stand-in for libvpx, the video codec library that com.quariro.env loads before the engine
 * library. Nothing calls into it from Java; it only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
