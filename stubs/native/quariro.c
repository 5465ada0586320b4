/* Stand-in for the native engine library libquariro: the two native methods of com.quariro.env.
 * The engine reads its files through the AssetManager it is handed: it keeps a global reference
 * to it until it is told to let it go. */
#include <jni.h>

static jobject asset_manager = NULL;

JNIEXPORT void JNICALL Java_com_quariro_env_onLoadAssetManager(JNIEnv *env, jclass cls, jobject assets) {
    if (asset_manager != NULL) {
        (*env)->DeleteGlobalRef(env, asset_manager);
    }
    asset_manager = assets == NULL ? NULL : (*env)->NewGlobalRef(env, assets);
}

JNIEXPORT void JNICALL Java_com_quariro_env_onUnloadAssetManager(JNIEnv *env, jclass cls) {
    if (asset_manager != NULL) {
        (*env)->DeleteGlobalRef(env, asset_manager);
        asset_manager = NULL;
    }
}
