/*
 * Declares static native methods whose bodies live in the libraries loaded below, so every result
 * comes straight from native code. The static block loads those libraries when the class is first
 * used. A load failure is only logged, and any native method called afterwards throws
 * UnsatisfiedLinkError.
 */
package com.sensetime.sensear;

import com.sensetime.sensear.util.LogUtil;

/**
 * SenseAr 本地库的JNI接口。
 */
class SenseArJni {
    @SuppressWarnings("unused")
    private static final String TAG = SenseArJni.class.getSimpleName();
    static {
        // st_mobile is loaded before st_sensear. UnsatisfiedLinkError is an Error, not an
        // Exception, so it must be named in the catch to be caught here.
        try{
            System.loadLibrary("st_mobile");
            System.loadLibrary("st_sensear");
        }catch (Exception | UnsatisfiedLinkError e){
            LogUtil.error(TAG, "load library failed: " + TAG);
        }
    }

    /**
     * 通过license文件路径生成激活码
     *
     * @param licensePath   license文件路径
     * @param activeCodeLen 激活码长度
     * @return 激活码
     */
    public static native String generateActiveCodeWithLicensePath(String licensePath, Integer activeCodeLen);

    /**
     * 通过license数据生成激活码
     *
     * @param licenseData   license文件数据
     * @param activeCodeLen 激活码长度
     * @return 激活码
     */
    public static native String generateActiveCodeWithLicenseData(byte[] licenseData, Integer activeCodeLen);

    /**
     * 通过license文件路径校验激活码
     *
     * @param activeCode  待校验的激活码
     * @param licensePath license文件路径
     * @param activeCodeLen 激活码长度
     * @return 校验结果
     */
    public static native boolean checkActiveCodeWithLicensePath(String activeCode, String licensePath, Integer activeCodeLen);

    /**
     * 通过license数据校验激活码
     *
     * @param activeCode  待校验的激活码
     * @param licenseData license文件数据
     * @param activeCodeLen 激活码长度
     * @return 校验结果
     */
    public static native boolean checkActiveCodeWithLicenseData(String activeCode, byte[] licenseData, Integer activeCodeLen);

    public static native int init(int imageMaxByteLength, String actionModelDir);

    public static native int setMaxImageMemory(float memInMB);

    public static native int setParam(int type, float value);

    public static native int initGLResource();

    public static native void releaseGLResource();

    //CHECKSTYLE:OFF
    public static native int setMaterialPath(String directory, String configs);
    //CHECKSTYLE:ON

    public static native SenseArMaterialPart[] getMaterialParts();

    public static native int setMaterialParts(int[] partIDs, int length);

    public static native int getActionInfo(SenseArActionInfo[] outInfo);

    public static native int setFrameSize(int width, int height);

    public static native byte[] getBeautifyAndFrameInfo(byte[] textureData, int width, int height, boolean isFont, int orientation, int format, byte[] bytes, int byteLength);

    public static native int renderAd(int textureBuffer, byte[] quad, int width, byte[] bytes, int byteLength);

    public static native void destroy();

    /**
     * SenseArAudienceClient.showMaterialInfo passes raw frame info here and reads the result as
     * JSON text, treating null or empty as nothing to show.
     */
    public static native byte[] parseFrameInfo(byte[] bytes);
}
