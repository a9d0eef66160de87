/*
 * Stand-in for the st_sensear native library (the AR renderer), for tests and the example; not
 * the real library. It renders nothing and tracks nothing: it keeps which material file is loaded
 * and its part flags, copies input frames to the output, and takes a frame's info to be the frame's
 * bytes as given. Only the functions that SenseArJni declares are here.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

#define MAX_PARTS 16

static char material_id[256];
static int material_loaded = 0;
static jint part_flags[MAX_PARTS];
static jint part_flag_count = 0;

static void drop_material(void) {
    material_loaded = 0;
    material_id[0] = '\0';
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_init(
        JNIEnv *env, jclass cls, jint imageMaxByteLength, jstring actionModelDir) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_setMaxImageMemory(
        JNIEnv *env, jclass cls, jfloat memInMB) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_setParam(
        JNIEnv *env, jclass cls, jint type, jfloat value) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_initGLResource(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_sensetime_sensear_SenseArJni_releaseGLResource(JNIEnv *env, jclass cls) {
    drop_material();
}

/* Both null clears the material; a path to an existing file loads it; else -7 (no material). */
JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_setMaterialPath(
        JNIEnv *env, jclass cls, jstring directory, jstring configs) {
    if (directory == NULL && configs == NULL) {
        drop_material();
        return 0;
    }
    if (directory == NULL) {
        return -7;
    }
    const char *path = (*env)->GetStringUTFChars(env, directory, NULL);
    int found = access(path, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, directory, path);
    if (!found) {
        return -7;
    }
    material_id[0] = '\0';
    if (configs != NULL) {
        const char *id = (*env)->GetStringUTFChars(env, configs, NULL);
        strncat(material_id, id, sizeof(material_id) - 1);
        (*env)->ReleaseStringUTFChars(env, configs, id);
    }
    material_loaded = 1;
    return 0;
}

/* The loaded material has one part, id 0, named after the material. */
JNIEXPORT jobjectArray JNICALL Java_com_sensetime_sensear_SenseArJni_getMaterialParts(
        JNIEnv *env, jclass cls) {
    if (!material_loaded) {
        return NULL;
    }
    jclass partClass = (*env)->FindClass(env, "com/sensetime/sensear/SenseArMaterialPart");
    jobject part = (*env)->AllocObject(env, partClass);
    (*env)->SetIntField(env, part, (*env)->GetFieldID(env, partClass, "partId", "I"), 0);
    (*env)->SetObjectField(env, part, (*env)->GetFieldID(env, partClass, "partName", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, material_id));
    (*env)->SetBooleanField(env, part, (*env)->GetFieldID(env, partClass, "partEnable", "Z"),
            part_flag_count == 0 || part_flags[0] != 0);
    (*env)->SetIntField(env, part, (*env)->GetFieldID(env, partClass, "triggerType", "I"), 0);
    jobjectArray parts = (*env)->NewObjectArray(env, 1, partClass, NULL);
    (*env)->SetObjectArrayElement(env, parts, 0, part);
    return parts;
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_setMaterialParts(
        JNIEnv *env, jclass cls, jintArray partIDs, jint length) {
    part_flag_count = length < MAX_PARTS ? length : MAX_PARTS;
    if (part_flag_count > 0) {
        (*env)->GetIntArrayRegion(env, partIDs, 0, part_flag_count, part_flags);
    }
    return 0;
}

/* No faces and no hands: a fresh SenseArActionInfo in slot 0. */
JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_getActionInfo(
        JNIEnv *env, jclass cls, jobjectArray outInfo) {
    jclass infoClass = (*env)->FindClass(env, "com/sensetime/sensear/SenseArActionInfo");
    jobject info = (*env)->NewObject(env, infoClass, (*env)->GetMethodID(env, infoClass, "<init>", "()V"));
    (*env)->SetObjectArrayElement(env, outInfo, 0, info);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_setFrameSize(
        JNIEnv *env, jclass cls, jint width, jint height) {
    return 0;
}

/* No beautifying: a copy of the input frame. */
JNIEXPORT jbyteArray JNICALL Java_com_sensetime_sensear_SenseArJni_getBeautifyAndFrameInfo(
        JNIEnv *env, jclass cls, jbyteArray textureData, jint width, jint height, jboolean isFont,
        jint orientation, jint format, jbyteArray bytes, jint byteLength) {
    if (textureData == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, textureData);
    jbyteArray copy = (*env)->NewByteArray(env, length);
    jbyte *data = (*env)->GetByteArrayElements(env, textureData, NULL);
    (*env)->SetByteArrayRegion(env, copy, 0, length, data);
    (*env)->ReleaseByteArrayElements(env, textureData, data, JNI_ABORT);
    return copy;
}

/* Copies the input frame into the output buffer, as much as fits. */
JNIEXPORT jint JNICALL Java_com_sensetime_sensear_SenseArJni_renderAd(
        JNIEnv *env, jclass cls, jint textureBuffer, jbyteArray quad, jint width, jbyteArray bytes,
        jint byteLength) {
    if (quad == NULL || bytes == NULL) {
        return 0;
    }
    jsize in = (*env)->GetArrayLength(env, quad);
    jsize out = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, quad, NULL);
    (*env)->SetByteArrayRegion(env, bytes, 0, in < out ? in : out, data);
    (*env)->ReleaseByteArrayElements(env, quad, data, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_com_sensetime_sensear_SenseArJni_destroy(JNIEnv *env, jclass cls) {
    drop_material();
}

/* The stand-in's frame info is the frame's bytes as given. */
JNIEXPORT jbyteArray JNICALL Java_com_sensetime_sensear_SenseArJni_parseFrameInfo(
        JNIEnv *env, jclass cls, jbyteArray bytes) {
    return bytes;
}
