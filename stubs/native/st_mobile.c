/*
 * Stand-in for the st_mobile native library (face tracking and the licence check), for tests and
 * the example; not the real library. It holds only the licence functions that SenseArJni
 * declares, and they always refuse: no active code is generated and none checks out.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_sensetime_sensear_SenseArJni_generateActiveCodeWithLicensePath(
        JNIEnv *env, jclass cls, jstring licensePath, jobject activeCodeLen) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_sensetime_sensear_SenseArJni_generateActiveCodeWithLicenseData(
        JNIEnv *env, jclass cls, jbyteArray licenseData, jobject activeCodeLen) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_sensetime_sensear_SenseArJni_checkActiveCodeWithLicensePath(
        JNIEnv *env, jclass cls, jstring activeCode, jstring licensePath, jobject activeCodeLen) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_sensetime_sensear_SenseArJni_checkActiveCodeWithLicenseData(
        JNIEnv *env, jclass cls, jstring activeCode, jbyteArray licenseData, jobject activeCodeLen) {
    return JNI_FALSE;
}
