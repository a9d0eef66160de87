/*
 * Acts as the SDK's central service: a lazily built singleton that authorizes the app with the
 * server, records which client types it may use and holds the one configured client.
 * authorizeWithAppId must succeed before configureClientWithType accepts a client, since a type is
 * allowed only if an authorization reply listed it. Material and group lists arrive through
 * ApiClient callbacks and are parsed for the caller's listener, while downloads and cache queries
 * go to the MaterialCache singleton. The renderer calls the package-private methods at the end,
 * and each answers according to the configured client's type.
 */
package com.sensetime.sensear;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.Log;

import com.sensetime.sensear.SenseArClient.Type;
import com.sensetime.sensear.api.ApiClient;
import com.sensetime.sensear.constant.ApiKeys;
import com.sensetime.sensear.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenseArMaterialService {

    public static final String MODEL_FILE_NAME = "action3.3.1.model";
    private static SenseArMaterialService instance = null;
    public static final int AUTHORIZE_ERROR_KEY_NOT_MATCHED = 0x01;
    public static final int AUTHORIZE_ERROR_NETWORK_NOT_AVAILABLE = 0x02;
    public static final int AUTHORIZE_ERROR_UNKNOWN = 0x03;
    private SenseArClient client;
    /**
     * isRenderReady consults the client only while this is true.
     */
    private boolean checkEnabled = true;
    /**
     * Set only by a successful authorization reply and never reset on this instance, so after one
     * success authorizeWithAppId keeps returning true.
     */
    private boolean authorized = false;
    /**
     * Monitor that the authorization callback notifies to wake the caller waiting in
     * authorizeWithAppId.
     */
    private Object lock = new Object();
    /**
     * Client types granted by authorization replies; each reply appends to it, so a type listed
     * twice is stored twice, and the list never shrinks on this instance.
     */
    private ArrayList<Type> clientTypes = new ArrayList<>();

    private SenseArMaterialService() {
    }

    /**
     * Creates the instance on the first call and logs the SDK version once per creation; after
     * release, the next call builds a fresh instance with no client, types or authorization.
     */
    public static SenseArMaterialService shareInstance() {
        synchronized (SenseArMaterialService.class) {
            if (instance == null) {
                instance = new SenseArMaterialService();
                Log.e("sensetime", "sdk version: " + getSdkVersionCode());
            }
        }
        return instance;
    }

    /**
     * Fills the shared log directory and preferences only while they are unset, so the first
     * non-null context wins; a null context changes nothing.
     */
    public void initialize(Context context) {
        if (context != null) {
            if (ReportLogger.logDir == null) {
                ReportLogger.logDir = context.getExternalCacheDir() + File.separator + "/log/";
            }
            if (SenseArBroadcasterClient.sharedPreferences == null) {
                SenseArBroadcasterClient.sharedPreferences = context
                        .getSharedPreferences("seconds", Context.MODE_PRIVATE);
            }
        }
    }

    public static int getSdkVersionCode() {
        return 143;
    }

    public static String generateActiveCodeWithLicensePath(String licensePath, Integer errorCodeBuffer) {
        // With reporting on, the buffer is reported before the native call runs, not after it.
        if (ReportLogger.enabled) {
            ReportLogger.reportErrorCode(errorCodeBuffer);
        }
        return SenseArJni.generateActiveCodeWithLicensePath(licensePath, errorCodeBuffer);
    }

    public static String generateActiveCodeWithLicenseData(byte[] license, Integer errorCodeBuffer) {
        return SenseArJni.generateActiveCodeWithLicenseData(license, errorCodeBuffer);
    }

    public static boolean checkActiveCodeWithLicensePath(String activeCode, String licensePath, Integer
            errorCodeBuffer) {
        return SenseArJni.checkActiveCodeWithLicensePath(activeCode, licensePath, errorCodeBuffer);
    }

    public static boolean checkActiveCodeWithLicenseData(String activeCode, byte[] license, Integer errorCodeBuffer) {
        return SenseArJni.checkActiveCodeWithLicenseData(activeCode, license, errorCodeBuffer);
    }

    public interface OnAuthorizedListener {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * Stores the key and token on ApiClient for later requests, starts authorization and blocks
     * this thread until the callback notifies or 5000 ms pass. The flag is read when the wait
     * ends, so a reply arriving later still sets authorized, but this call returns the value as it
     * stood then.
     */
    public boolean authorizeWithAppId(String key, String token) {
        ApiClient.appKey = key;
        ApiClient.userToken = token;
        ApiClient.getInstance().authorize(new ApiClient.ObjectCallback() {
            @Override
            public void onResult(JSONObject jsonObject, int statusCode) {
                // A null reply skips parsing but still reaches the notify below.
                if (jsonObject != null) {
                    try {
                        String response = jsonObject.getString(ApiKeys.STATUS);
                        // Only an OK status authorizes. The status info and its client-type list
                        // arrive as JSON text inside string fields, so each is parsed a second
                        // time.
                        if (response.equals("OK")) {
                            ApiClient.signingKey = jsonObject.getString(ApiKeys.SIGN_KEY);
                            String statusString = jsonObject.optString(ApiKeys.STATUS_INFO, null);
                            if (statusString != null) {
                                JSONObject statusObject = new JSONObject(statusString);
                                String typeString = statusObject.optString(ApiKeys.CLIENT_TYPES, null);
                                if (typeString != null) {
                                    JSONArray typeArray = new JSONArray(typeString);
                                    LogUtil.info("SenseArMaterialService", "size: " + typeArray.length());
                                    ArrayList<Type> types = null;
                                    for (int i = 0; i < typeArray.length(); i++) {
                                        JSONObject typeObject = typeArray.getJSONObject(i);
                                        if (typeObject != null) {
                                            // Each entry's name and report flag, where 1 means on
                                            // and any other or missing value means off, map to a
                                            // list of client types; a null list adds nothing.
                                            types = Type.getClientType(typeObject.optString(ApiKeys.NAME, null),
                                                    typeObject.optInt(ApiKeys.REPORT, 0) == 0x01);
                                            LogUtil.error("SenseArMaterialService", "type: " + types);
                                            if (types != null) {
                                                clientTypes.addAll(types);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only when parsing finishes. A JSONException midway leaves
                            // authorized false, though the signing key and any types already added
                            // stay stored.
                            authorized = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path, success or failure, so a waiting caller is woken either way.
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        // waits up to 5 seconds for the authorization response
        synchronized (lock) {
            try {
                lock.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return this.authorized;
    }

    public void release() {
        // Only drops the singleton, taking the client and types with it; a later shareInstance
        // starts unauthorized.
        instance = null;
    }

    public enum ConfigStatus {
        CONFIG_OK(0x00),
        CONFIG_CLIENT_NOT_ALLOWED(0x01),
        CONFIG_CLIENT_UNKNOWN(0x02);

        ConfigStatus(int i) {
        }
    }

    public ConfigStatus configureClientWithType(Type type,
                                                SenseArClient client) {
        // A client is accepted only if it matches the type and an authorization reply on this
        // instance listed that type. On rejection, the earlier client stays configured and the new
        // one's report flag is left untouched.
        boolean ret = client.matchesType(type) && isClientTypeAllowed(type);
        ConfigStatus status = ConfigStatus.CONFIG_CLIENT_NOT_ALLOWED;
        if (ret) {
            status = ConfigStatus.CONFIG_OK;
            client.reportEnabled = type.getIsReport();
            this.client = client;
        }
        return status;
    }


    private boolean isClientTypeAllowed(Type type) {
        return this.clientTypes.contains(type);
    }

    /**
     * Codes passed to listeners; parse failures use UnknownError, while a null server reply passes
     * the raw status code instead.
     */
    public interface DownloadErrorCode {
        int Success = 0;
        int NetworkUnAvailable = 1;
        int GroupNotFound = 2;
        int NotAuthorized = 3;
        int UnknownError = 4;
    }

    public interface FetchMaterialListener {
        void onSuccess(List<SenseArMaterial> materials);

        void onFailure(int errorCode, String errorMessage);
    }

    public interface FetchGroupslListener {
        void onSuccess(List<SenseArMaterialGroupId> groups);

        void onFailure(int errorCode, String errorMessage);
    }

    public void fetchMaterialsFromGroupId(@Nullable final String userToken, final String groupId,
                                          final FetchMaterialListener listener) {
        // userToken may be null; results reach the listener in the ApiClient callback, not on
        // return.
        ApiClient.getInstance().getMaterialList(userToken, groupId, new ApiClient.ArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray, int statusCode) {
                // A null list yields onFailure with the response status code and no onSuccess.
                if (jsonArray == null) {
                    LogUtil.info("SenseArMaterialService", "No material list");
                    if (listener != null) {
                        listener.onFailure(statusCode, "No Material List");
                    }
                    return;
                }
                List<SenseArMaterial> materials = new ArrayList<>();
                // Each entry is parsed on its own. The using-info and trigger-action fields hold
                // JSON text that is parsed again, and groupId comes from the argument, not the
                // reply.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String materialId = jsonObject.getString(ApiKeys.MATERIAL_ID);
                        String thumbnailUrl = jsonObject.getString(ApiKeys.THUMBNAIL);
                        String zipModel = jsonObject.getString(ApiKeys.MATERIALS);

                        // Create SenseArMaterial Object
                        SenseArMaterial material = new SenseArMaterial();
                        material.id = materialId;
                        material.groupId = groupId;
                        material.type = jsonObject.getInt(ApiKeys.TYPE);
                        material.thumbnail = thumbnailUrl;
                        material.materials = zipModel;

                        material.pricingType = jsonObject.getInt(ApiKeys.PRICING_TYPE);
                        String usingTime = jsonObject.getString(ApiKeys.USING_INFO);
                        JSONObject timeObject = new JSONObject(usingTime);
                        material.usingTime = timeObject.getInt(ApiKeys.USING_TIME);
                        material.audienceCount = timeObject.getInt(ApiKeys.AUDIENCE_COUNT);
                        material.intervalTime = timeObject.getInt(ApiKeys.INTERVAL_TIME);
                        material.price = jsonObject.getString(ApiKeys.PRICE);

                        String action = jsonObject.getString(ApiKeys.TRIGGER_ACTION);
                        JSONObject actionObject = new JSONObject(action);
                        material.triggerActionId = actionObject.getInt(ApiKeys.TRIGGER_ACTION_ID);
                        material.triggerActionTip = actionObject.getString(ApiKeys.TRIGGER_ACTION_TIP);
                        material.name = jsonObject.getString(ApiKeys.MATERIAL_NAME);
                        material.materialInstructions = jsonObject.getString(ApiKeys.MATERIAL_INSTRUCTIONS);
                        material.extend_info = jsonObject.optString(ApiKeys.EXTEND_INFO);
                        materials.add(material);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailure(DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                        }
                    }
                }
                if (listener != null)
                    listener.onSuccess(materials);
            }
        });
    }

    /**
     * Delegates to the cache singleton, which reports through the listener.
     */
    public void downloadMaterial(Context context, SenseArMaterial material, DownloadMaterialListener listener) {
        MaterialCache.getInstance(context).downloadMaterial(material, listener);
    }

    public void fetchAllGroups(final FetchGroupslListener listener) {
        ApiClient.getInstance().getGroupList(new ApiClient.ArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray, int statusCode) {
                if (jsonArray == null) {
                    LogUtil.info("SenseArMaterialService", "No group list");
                    if (listener != null) {
                        listener.onFailure(statusCode, "GROUP LIST IS NULL");
                    }
                    return;
                }
                List<SenseArMaterialGroupId> senseArMaterialGroupIdList = new ArrayList<>();
                // Unlike the material list, an entry lacking a group id or name is skipped
                // silently, while a JSONException ends parsing with onFailure and no onSuccess.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        SenseArMaterialGroupId groupInfo = new SenseArMaterialGroupId();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String groupId = jsonObject.optString(ApiKeys.GROUP_ID, null);
                        if (groupId != null) {
                            groupInfo.mId = groupId;
                            String name = jsonObject.optString(ApiKeys.NAME, null);
                            if (name != null) {
                                groupInfo.mName = name;
                                senseArMaterialGroupIdList.add(groupInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailure(DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onSuccess(senseArMaterialGroupIdList);
                }
            }
        });
    }

    public interface ValidateMaterialListener {
        void onSuccess(SenseArMaterial material, boolean isValid);

        void onFailure(SenseArMaterial material, int errorCode, String errorMessage);
    }

    public interface DownloadMaterialListener {
        void onSuccess(SenseArMaterial material);

        void onFailure(SenseArMaterial material, int errorCode, String errorMessage);

        void onProgress(SenseArMaterial material, float progress, int size);
    }

    /**
     * material and listener must not be null. A zero result code gives onSuccess with true; any
     * other code, a parse error or a null reply gives onFailure, so onSuccess never receives
     * false.
     */
    public void validateMaterial(final SenseArMaterial material, final ValidateMaterialListener listener) {
        ApiClient.getInstance().checkBroadcasterAd(material.id, new ApiClient.ObjectCallback() {
            @Override
            public void onResult(JSONObject jsonObject, int statusCode) {
                if (jsonObject != null) {
                    try {
                        if (jsonObject.getInt(ApiKeys.RESULT_CODE) == 0) {
                            LogUtil.debug("SenseArMaterialService", "the material is valid");
                            listener.onSuccess(material, true);
                        } else {
                            listener.onFailure(material, DownloadErrorCode.UnknownError, "Material is invalid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(material, DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                    }
                    return;
                }
                listener.onFailure(material, statusCode, "the result from AR Server is null");
            }
        });
    }

    /**
     * material must not be null. This method and the three below go through
     * MaterialCache.getInstance, so the cache keeps whichever context reached it first.
     */
    public boolean isMaterialDownloaded(Context context, SenseArMaterial material) {
        return MaterialCache.getInstance(context).isDownloaded(material.id);
    }

    public void setMaterialCacheSize(Context context, int size) {
        MaterialCache.getInstance(context).setCacheSize(size);
    }

    public long getMaterialCacheSize(Context context) {
        return MaterialCache.getInstance(context).getCacheSize();
    }

    /**
     * Removes the report log directory as well as the cached materials.
     */
    public void clearCache(Context context) {
        ReportLogger.clearLogDir();
        MaterialCache.getInstance(context).clearAll();
    }

    /**
     * With no client configured, or with checks off, rendering always proceeds; otherwise it
     * follows the client's active state, and renderMaterial skips the frame when this returns
     * false.
     */
    boolean isRenderReady() {
        if (client == null || !checkEnabled) {
            return true;
        }
        return client.isActive();
    }

    /**
     * Only an audience client maps a click position to a URL; with any other client or none, the
     * result is null.
     */
    String getClickedMaterialUrl(String materialId, int[] viewSize, int[] imageSize, Point screenSize, PointF xy) {
        if (client == null) {
            return null;
        }
        if (client instanceof SenseArAudienceClient) {
            return ((SenseArAudienceClient) client).mapPosition(materialId, viewSize, imageSize, screenSize, xy);
        }
        return null;
    }

    void requestMaterialChange(SenseArMaterial material, byte[] image,
                               SenseArMaterialRender.MaterialChangeListener listener) {
        // Without an audience client, the listener is called at once on the caller's thread with
        // the unchanged material, so the renderer keeps it; a null listener is ignored. Otherwise
        // the material, frame image and listener go to the audience client.
        if (client == null || !(client instanceof SenseArAudienceClient)) {
            if (listener != null) {
                listener.onMaterialChanged(material);
            }
            return;
        }
        ((SenseArAudienceClient) client).showMaterialInfo(material, image, listener);
    }

    /**
     * Called by setMaterial on its executor thread with the previously loaded material and the new
     * one; only a broadcaster client is told, and with any other client or none, nothing happens.
     */
    void notifyMaterialChanged(SenseArMaterial oldMaterial, SenseArMaterial newMaterial) {
        if (client == null) {
            return;
        }
        if (client instanceof SenseArBroadcasterClient) {
            ((SenseArBroadcasterClient) client).switchMaterial(oldMaterial, newMaterial);
            return;
        }
    }
}
