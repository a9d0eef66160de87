/*
 * Drives the native AR renderer through a singleton that wraps SenseArJni, loads materials on one
 * background thread and renders frames on the caller's thread. setMaterial records the requested
 * material at once; the executor then resolves its cached path, loads it natively and records it
 * as currentMaterial only on success. Each renderMaterial call first asks the material service
 * whether to render and whether the client wants a different material. It then sends action info
 * and pending part flags while a material is loaded, and finally renders. Part info is fetched
 * only after enablePartsFeature(true).
 */
package com.sensetime.sensear;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.sensetime.sensear.util.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SenseArMaterialRender {
    public static final int ST_SENSEAR_ENABLE_HUMAN_ACTION = 1;
    public static final int ST_SENSEAR_ENABLE_BEAUTIFY = 2;
    /**
     * Each action bit apart from ST_MOBILE_NON is a distinct power of two, as are the two ENABLE
     * values, so a set is their OR: FACE | MOUTH_AH = 1 | 4 = 5, and 0 means none.
     */
    public static final int ST_MOBILE_NON = 0;
    public static final int ST_MOBILE_FACE = 1;
    public static final int ST_MOBILE_EYE_BLINK = 2;
    public static final int ST_MOBILE_MOUTH_AH = 4;
    public static final int ST_MOBILE_HEAD_YAW = 8;
    public static final int ST_MOBILE_HEAD_PITCH = 16;
    public static final int ST_MOBILE_BROW_JUMP = 32;
    public static final int ST_MOBILE_HAND_GOOD = 2048;
    public static final int ST_MOBILE_HAND_PALM = 4096;
    public static final int ST_MOBILE_HAND_LOVE = 16384;
    public static final int ST_MOBILE_HAND_HOLDUP = 32768;
    public static final int ST_MOBILE_HAND_CONGRATULATE = 131072;
    public static final int ST_MOBILE_HAND_FINGER_HEART = 262144;

    /**
     * Most recently requested material, set by setMaterial or by a change inside renderMaterial;
     * it can differ from currentMaterial while a load is queued or after a failed load.
     */
    SenseArMaterial material;
    /**
     * A single worker thread, so material loads run one at a time in submission order.
     */
    ExecutorService executor;
    Context context;
    /**
     * Material whose last native load succeeded, null while none is; written on the executor
     * thread and cleared by releaseGLResource.
     */
    private SenseArMaterial currentMaterial;
    // holds the action info of the current frame, filled by the native layer
    private SenseArActionInfo[] actionInfos = new SenseArActionInfo[1];
    /**
     * Parts of the loaded material as reported by the native layer; refreshed only after a
     * successful load while the parts feature is on.
     */
    private SenseArMaterialPart[] materialParts;
    /**
     * Replaced as a whole array by enableMaterialParts, so the render thread always reads a
     * complete set.
     */
    private volatile int[] partEnableFlags;
    private int partCount = 0;
    private volatile boolean partsDirty = false;
    private boolean partsFeatureEnabled = false;

    /**
     * If the native library cannot be linked, the error is printed and construction still
     * completes with context and executor set.
     */
    private SenseArMaterialRender(Context context, int isOnline, String modelPath) {
        try {
            SenseArJni.init(isOnline, modelPath);
            SenseArJni.setMaxImageMemory(200f);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    private static SenseArMaterialRender instance = null;

    /**
     * The first call's context, online flag and model path create the instance and run native
     * init; later calls ignore their arguments until release clears the instance.
     */
    public static SenseArMaterialRender instanceWithModelPath(Context context, int isOnline, String modelPath) {
        synchronized (SenseArMaterialRender.class) {
            if (instance == null) {
                instance = new SenseArMaterialRender(context, isOnline, modelPath);
            }
        }
        return instance;
    }

    public interface SetMaterialCallback {
        void callback(RenderStatus status);
    }

    /**
     * The field is set before the load is queued, so renderMaterial and getClickedMaterialURL see
     * the new material at once. callback must not be null and runs on the executor thread.
     */
    public void setMaterial(final SenseArMaterial material, final SetMaterialCallback callback) {
        this.material = material;
        LogUtil.debug("MaterialRender", "material: " + this.material);
        LogUtil.debug("MaterialRender", "current material: " + currentMaterial);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // A null material unloads: the native path is cleared, the service hears of the
                // switch, and success is reported whatever the native call returns.
                if (material == null) {
                    int result = SenseArJni.setMaterialPath(null, null);
                    LogUtil.debug("MaterialRender", "null material init result is " + result);
                    SenseArMaterialService.shareInstance().notifyMaterialChanged(currentMaterial, material);
                    currentMaterial = material;
                    callback.callback(RenderStatus.RENDER_SUCCESS);
                    if (partsFeatureEnabled) {
                        materialParts = null;
                        partCount = 0;
                    }
                    return;
                }
                // The service is told of the switch before loading, so it hears of it even when
                // the load then fails.
                SenseArMaterialService.shareInstance().notifyMaterialChanged(currentMaterial, material);
                String path = MaterialCache.getInstance(context).getMaterialPath(material.id);
                LogUtil.debug("MaterialRender", "set material path: " + path);
                int result = SenseArJni.setMaterialPath(path, material.id);
                RenderStatus status;
                // Cleared first, so a failed load leaves no material marked as loaded; only result
                // 0 sets it again.
                currentMaterial = null;
                // Native results map as 0 to success, -7 to material not found and -8 to
                // unsupported; any other value, such as -1, becomes RENDER_UNKNOWN.
                switch (result) {
                    case 0: {
                        status = RenderStatus.RENDER_SUCCESS;
                        currentMaterial = material;
                        break;
                    }
                    case -7: {
                        status = RenderStatus.RENDER_MATERIAL_NOT_EXIST;
                        break;
                    }
                    case -8: {
                        status = RenderStatus.RENDER_UNSUPPORTED_MATERIAL;
                        break;
                    }
                    default: {
                        status = RenderStatus.RENDER_UNKNOWN;
                    }
                }
                // The callback runs before the parts are fetched, so reading
                // getCurrentMaterialPartsInfo inside it still gives the previous material's parts.
                callback.callback(status);
                if (partsFeatureEnabled && status == RenderStatus.RENDER_SUCCESS) {
                    materialParts = SenseArJni.getMaterialParts();
                    partCount = materialParts != null ? materialParts.length : 0;
                }
            }
        });
    }

    public void setFrameSize(int width, int height) {
        SenseArJni.setFrameSize(width, height);
    }

    /**
     * Both formats go to the native call as their int codes, with width, isFlipPoints and height
     * kept in this order; the native layer's array is returned as is.
     */
    public byte[] generateBeautyAndRenderInfo(byte[] beauty, SenseArImageFormat beautyFormat, int width,
                                              boolean isFlipPoints,
                                              int height,
                                              int rotateTimes,
                                              byte[] render,
                                              SenseArImageFormat renderFormat) {
        return SenseArJni.getBeautifyAndFrameInfo(beauty, beautyFormat.getValue(), width, isFlipPoints, height, rotateTimes,
                render, renderFormat.getValue());
    }

    /**
     * Returns the native status; for example, ST_AR_BEAUTIFY_WHITEN_STRENGTH sends code 0x04 with
     * the value.
     */
    public int setParam(SenseArParamType type, float value) {
        return SenseArJni.setParam(type.getValue(), value);
    }

    public RenderStatus renderMaterial(int gl_texture, byte[] image, int rotateTimes, byte[] result,
                                       SenseArImageFormat format) {
        // While the service reports the client inactive, the frame is not rendered and
        // RENDER_UNKNOWN is returned.
        if (!SenseArMaterialService.shareInstance().isRenderReady()) {
            return RenderStatus.RENDER_UNKNOWN;
        }
        // Without an audience client, the service calls back at once with this same material, so
        // nothing changes; otherwise the audience client is given the material, frame and
        // listener.
        SenseArMaterialService.shareInstance().requestMaterialChange(material, image, new MaterialChangeListener() {
            @Override
            public void onMaterialChanged(final SenseArMaterial newMaterial) {
                // On a different material, the field is replaced and the native path is set on the
                // executor, queued behind any pending setMaterial load. Unlike setMaterial, this
                // leaves currentMaterial and the parts list as they are and invokes no callback.
                if (material != newMaterial) {
                    LogUtil.error("MaterialRender", "changeMaterial");
                    material = newMaterial;
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Loads the material asked for here; null clears the native material.
                            String id = newMaterial == null ? null : newMaterial.id;
                            String path = id == null ? null : MaterialCache.getInstance(context).getMaterialPath(id);
                            SenseArJni.setMaterialPath(path, id);
                        }
                    });
                }
            }
        });
        // Action info and pending part flags go to the native layer only while a material is
        // loaded; until then partsDirty stays set. The flag is cleared before the flags are read,
        // so flags set meanwhile are sent on the next frame.
        if (currentMaterial != null) {
            SenseArJni.getActionInfo(actionInfos);
            if (partsDirty && partsFeatureEnabled) {
                partsDirty = false;
                int[] flags = partEnableFlags;
                SenseArJni.setMaterialParts(flags, flags.length);
            }
        }
        int ret = SenseArJni.renderAd(gl_texture, image, rotateTimes, result, format.getValue());
        LogUtil.debug("MaterialRender", "render result: " + ret);
        return ret == 0 ? RenderStatus.RENDER_SUCCESS : RenderStatus.RENDER_UNKNOWN;
    }

    public int initGLResource() {
        return SenseArJni.initGLResource();
    }

    /**
     * Both material references are cleared, so renderMaterial sends no action info or part flags
     * until a later setMaterial load succeeds.
     */
    public void releaseGLResource() {
        SenseArJni.releaseGLResource();
        currentMaterial = null;
        material = null;
    }

    public void release() {
        SenseArJni.destroy();
        executor.shutdown();
        // The executor ends after its queued loads. Drops the singleton, so the next
        // instanceWithModelPath call builds a new instance and runs native init again.
        instance = null;
    }

    /**
     * Uses the requested material, which may not be loaded yet. Returns null when no material is
     * set, when the service gives no URL (it gives one only for an audience client) or when the
     * URL is malformed.
     */
    public URL getClickedMaterialURL(PointF xy, int[] viewSize, int[] imageSize,
                                     Point screenSize) {
        if (material == null) {
            return null;
        }
        String url = SenseArMaterialService.shareInstance().
                getClickedMaterialUrl(material.id, viewSize, imageSize, screenSize, xy);
        URL result = null;
        if (url != null) {
            try {
                result = new URL(url);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public interface MaterialChangeListener {
        void onMaterialChanged(SenseArMaterial material);
    }

    public enum RenderStatus {
        RENDER_SUCCESS(0),
        RENDER_UNSUPPORTED_MATERIAL(1),
        RENDER_MATERIAL_NOT_EXIST(2),
        RENDER_NOT_AUTHORIZED(3),
        RENDER_UNKNOWN(4);

        RenderStatus(int value) {
        }
    }

    public enum SenseArParamType {
        ST_AR_BEAUTIFY_CONTRAST_STRENGTH(0x00000001),
        //磨皮强度
        ST_AR_BEAUTIFY_SMOOTH_STRENGTH(0x00000003),
        //美白强度
        ST_AR_BEAUTIFY_WHITEN_STRENGTH(0x00000004),
        //大眼：放大眼睛强度
        ST_AR_MORPH_ENLARGE_EYE_RATIO(0x00000005),
        //瘦脸
        ST_AR_MORPH_SHRINK_FACE_RATIO(0x00000006),
        //下颌骨收缩强度
        ST_AR_MORPH_SHRINK_JAW_RATIO(0x00000007);

        private int value = 0;

        SenseArParamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * getValue gives the code the native calls expect, from 0 for GRAY8 to 6 for RGBA8888.
     */
    public enum SenseArImageFormat {
        ST_PIX_FMT_GRAY8(0x00000000),//GRAY,GRAY,GRAY...
        ST_PIX_FMT_YUV420P(0x00000001),
        ST_PIX_FMT_NV12(0x00000002),
        ST_PIX_FMT_NV21(0x00000003),
        ST_PIX_FMT_BGRA8888(0x00000004),//B,G,R,A,B,G,R,A...
        ST_PIX_FMT_BGR888(0x00000005),//B,G,R,B,G,R...
        ST_PIX_FMT_RGBA8888(0x00000006);//R,G,B,A,R,G,B,A...

        private int value = 0;

        SenseArImageFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * When off, setMaterial skips fetching parts and renderMaterial sends no flags. Flags set
     * meanwhile stay pending and go out on the first frame after the feature is on and a material
     * is loaded.
     */
    public void enablePartsFeature(boolean enable) {
        partsFeatureEnabled = enable;
    }

    /**
     * Slot 0 is refreshed by renderMaterial only while a material is loaded; it starts as null.
     */
    public SenseArActionInfo getCurrentFrameActionInfo() {
        return actionInfos[0];
    }

    /**
     * Returns the stored array itself. It is null until a load succeeds with the parts feature on,
     * and it is reset to null when a null material is set with the feature on.
     */
    public SenseArMaterialPart[] getCurrentMaterialPartsInfo() {
        return materialParts;
    }

    /**
     * 设置素材各分层的启用状态，在启用分层功能后的下一次渲染时生效
     *
     * @return 始终返回 -1
     */
    public int enableMaterialParts(SenseArMaterialPart[] parts) {
        // parts must not be null. Flags are kept in the same order as parts, with 1 for enabled
        // and 0 for disabled. An empty array still marks the flags dirty and sends zero entries.
        // The flags are built before they are published, then marked dirty.
        int[] flags = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A null element throws NullPointerException before any flag is published, leaving the
            // previous flags in place.
            flags[i] = parts[i].partEnable ? 1 : 0;
        }
        partEnableFlags = flags;
        partsDirty = true;
        return -1;
    }
}
