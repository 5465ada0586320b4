/* Stand-in for the channel plugin framework's native library (libPluginProtocol), which
 * SuperStarActivity loads at class load. The framework's work is done by its Java stand-in
 * (stubs/java/com/elravik/framework); this library only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
