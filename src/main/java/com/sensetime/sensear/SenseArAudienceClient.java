/*
 * Runs an audience viewing session against the server through the ApiClient singleton, and turns
 * material info carried in video frames into shown materials. watchBroadcastStart sends the viewer
 * profile. Its answer starts a thread that keeps the elapsed watch time in SharedPreferences, so
 * an unfinished session can be reported at the next start; watchBroadcastEnd stops that thread and
 * sends the quit. showMaterialInfo decodes each frame's JSON, fetches server data when the
 * material id changes, downloads missing materials and tells the listener. updateMaterialState
 * then schedules or cancels a delayed shown report on a Handler, and mapPosition reports touched
 * hotlink regions. id must be set first, or the start, quit, fetch and shown report send nothing.
 */
package com.sensetime.sensear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.sensetime.sensear.api.ApiClient;
import com.sensetime.sensear.hotlink.HotlinkParser;
import com.sensetime.sensear.constant.ApiKeys;
import com.sensetime.sensear.util.LogUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公开类：观众客户端
 */
public class SenseArAudienceClient extends SenseArClient {

    /**
     * 是否正在观看
     */
    boolean isWatching;
    /**
     * 主播id
     */
    String broadcastId;
    /**
     * 观众id
     */
    public String id;
    /**
     * 观众名称
     */
    public String name;
    /**
     * 性别
     */
    public String gender;
    /**
     * 地区
     */
    public String area;
    /**
     * 生日
     */
    public String birthday;
    /**
     * 手机号
     */
    public String telephone;
    /**
     * 邮箱
     */
    public String email;
    /**
     * 邮编
     */
    public String postcode;
    /**
     * 纬度
     */
    public float latitude;
    /**
     * 经度
     */
    public float longitude;
    /**
     * Set in the constructor to ApiClient.getInstance(); every server call below is skipped while
     * it is null.
     */
    private ApiClient apiClient = null;

    /**
     * Delay in seconds before the shown report, taken from the server's EFFECT_TIME or from the
     * frame's default; the initial -1 makes scheduleShowMaterial schedule nothing.
     */
    private long effectTime = -1;
    /**
     * Read from the frame JSON's "action" flag; it keeps its previous value when that key, or an
     * earlier one, fails to parse.
     */
    private boolean isAction;
    /**
     * Material id of the latest frame. A frame with a different non-empty id triggers a new
     * SenseArMaterial and a server fetch, and each frame's id, even a null one, overwrites it.
     */
    private String currentMaterialId = "-1000";
    /**
     * The id whose arrival last scheduled a shown report, so that an id schedules at most once
     * while it stays current.
     */
    private String lastShownMaterialId;
    /**
     * Rebuilt only when the id changes; frames that repeat the same id reuse it and its download
     * link.
     */
    private SenseArMaterial material;
    /**
     * Delivers the delayed shown report on the Looper of the thread that built this client.
     */
    private ShowMaterialHandler handler;
    private static final int SHOW_MATERIAL_INFO = 1;
    private Context context;

    /**
     * Display size in pixels, read once in the constructor and sent with every position report; it
     * is not read again later.
     */
    private Point screenSize = new Point();
    /**
     * Reloaded from each parsed frame's hotlink data, then used by mapPosition to hit-test
     * touches.
     */
    private HotlinkParser positionMapper = new HotlinkParser();

    /**
     * Must run on a thread with a Looper, such as the main thread: elsewhere Looper.myLooper() is
     * null and the Handler cannot be built on it.
     */
    public SenseArAudienceClient(Context context) {
        this.context = context;
        //CHECKSTYLE:OFF
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        //CHECKSTYLE:ON
        handler = new ShowMaterialHandler(Looper.myLooper());
        role = new AudienceRole(this);
        if (apiClient == null) {
            apiClient = ApiClient.getInstance();
        }
    }


    /**
     * 用于观众客户端开始观看
     *
     * @param broadcastId 主播客户端id
     */
    public void watchBroadcastStart(String broadcastId) {
        // Set before the id check, like broadcastId, so the client counts as watching even when
        // nothing is sent.
        isWatching = true;

        LogUtil.debug("SenseArAudienceClient", "startWatching");
        this.broadcastId = broadcastId;

        String phoneId;
        String marketChannelId = "not-support";
        String phoneModel;
        String netType;

        // Without an audience id the method stops here, with no leftover time sent, no enter
        // request and no saver thread.
        if (id == null) {
            return;
        }

        // A stored time means the last session with this broadcaster ended without an OK quit. It
        // is sent as a quit carrying that many milliseconds, with no callback, and the entry is
        // removed at once whatever the answer: a stored "45000" goes out as 45000. It always
        // parses because only saveInlineTime writes it, from a long.
        if(inlineTimeEnabled){
            String str=getInlineTime(broadcastId);
            if(str!=null){
                LogUtil.debug("SenseArAudienceClient", "send last Inline time "+str);
                apiClient.quitFan(id, this.broadcastId, Long.valueOf(str), null);
                clearInlineTime(this.broadcastId);
            }
        }

        TelephonyManager tm = null;
        // getDeviceId can throw, for example a SecurityException without phone-state permission;
        // any exception leaves the device id empty.
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneId = tm.getDeviceId();
        } catch (Exception ex) {
            phoneId = "";
        }
        try {
            //获取手机网络类型(是移动还是WiFi等)
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, so with both links up the type is "mobile". getNetworkInfo
            // returns null for a type the device lacks, and the resulting exception lands in the
            // catch with an empty type.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                netType = "mobile";
            } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                netType = "wifi";
            } else {
                netType = "";
            }
        } catch (Exception e) {
            netType = "";
        }

        // Manufacturer and model are joined with no separator: "M", "X1" and release "9" give
        // "Android_MX1_9".
        phoneModel = "Android_" + android.os.Build.MANUFACTURER + android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE;

        // org.json drops a key whose value is null, so unset profile fields are left out; a
        // JSONException leaves a partly filled object that is still sent.
        JSONObject value = new JSONObject();
        try {
            //主播ID
            value.put(ApiKeys.BROADCASTER_ID, this.broadcastId);
            //观众昵称
            value.put(ApiKeys.AUDIENCE_NAME, name);
            //观众性别
            value.put(ApiKeys.GENDER, gender);
            //观众ID
            value.put(ApiKeys.AUDIENCE_ID, id);
            //观众生日
            value.put(ApiKeys.BIRTHDAY, birthday);

            //观众设备ID
            value.put(ApiKeys.DEVICE_ID, phoneId);
            //观众所在地区
            value.put(ApiKeys.AREA, area);
            //观众支持类型
            value.put(ApiKeys.SUPPORT_TYPE, marketChannelId);
            //观众设备操作系统名称
            value.put(ApiKeys.OS_NAME, phoneModel);
            //观众设备网络类型
            value.put(ApiKeys.NETWORK_TYPE, netType);
            //观众电话号码
            value.put(ApiKeys.TELEPHONE, telephone);
            //观众邮箱
            value.put(ApiKeys.EMAIL, email);
            //观众纬度
            value.put(ApiKeys.LATITUDE, latitude);
            //观众经度
            value.put(ApiKeys.LONGITUDE, longitude);
            //观众邮编
            value.put(ApiKeys.POSTCODE, postcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String parameter = value.toString();
        if (apiClient != null) {
            apiClient.enterFan(parameter, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.info("SenseArAudienceClient", "send startWatching status success");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //periodically save inline time
                    watchStartTime = System.currentTimeMillis();
                    if (inlineTimeEnabled) {
                        // Every 10 seconds this stores the elapsed milliseconds under the current
                        // broadcastId, until watchBroadcastEnd stops it or the next session's
                        // saver replaces it. watchBroadcastStart resends that stored value for an
                        // unfinished session.
                        stopInlineTimeSaver();
                        inlineTimeSaver = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each pass writes first and then sleeps, so the first stored
                                // value is close to 0 ms; an interrupt during the sleep or between
                                // passes ends the loop.
                                while (!Thread.currentThread().isInterrupted()) {
                                    long time = System.currentTimeMillis() - watchStartTime;
                                    // Reads the broadcastId field on each pass, so the key follows
                                    // the field's current value.
                                    saveInlineTime(SenseArAudienceClient.this.broadcastId, time);
                                    try {
                                        Thread.sleep(10 * 1000);
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }
                            }
                        });
                        inlineTimeSaver.start();
                    }
                }
            });
        }
    }

    long watchStartTime;
    /**
     * Turns on both the resend of leftover time at start and the periodic saver.
     */
    boolean inlineTimeEnabled = true;
    /**
     * Volatile so that a thread interrupting the saver sees the one assigned last.
     */
    private volatile Thread inlineTimeSaver;

    /**
     * Only interrupts: the thread ends at its next check or sleep, and the field still refers to
     * it afterwards.
     */
    private void stopInlineTimeSaver() {
        if (inlineTimeSaver != null) {
            inlineTimeSaver.interrupt();
        }
    }

    /**
     * Stores milliseconds as a string keyed by broadcaster id. It is synchronized with the read
     * and the remove below, and commit writes before returning, so a saver pass and a clear never
     * run at the same moment.
     */
    final synchronized void saveInlineTime(String broadcastId, long inlineTime) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("audience_inline_time", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(broadcastId, String.valueOf(inlineTime));
        editor.commit();
    }

    /**
     * Null when nothing is stored for that broadcaster.
     */
    private synchronized String getInlineTime(String broadcastId) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("audience_inline_time", Context.MODE_PRIVATE);
        return pref.getString(broadcastId, null);
    }

    private synchronized void clearInlineTime(String broadcastId) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("audience_inline_time", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(broadcastId);
        editor.commit();
    }


    /**
     * 用于观众客户端结束观看
     */
    public void watchBroadcastEnd() {
        // Cleared before the id check, so ending always marks the client as not watching.
        isWatching = false;
        // Stopped before the quit, so the time that an OK quit clears is not saved again.
        stopInlineTimeSaver();

        LogUtil.debug("SenseArAudienceClient", "endWatching");

        if (id == null) {
            return;
        }
        if (apiClient != null) {
            // Sends -1 as the time, unlike the resend in watchBroadcastStart. Only an OK answer
            // clears the stored time; otherwise it is resent at the next start with this
            // broadcaster. The callback reads broadcastId when the answer arrives.
            apiClient.quitFan(id, broadcastId, -1, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            clearInlineTime(broadcastId);
                            LogUtil.info("SenseArAudienceClient", "send endWatching  status success");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from mapPosition only after a hotlink region was hit. It sends action code 2 with the
     * touch in screen and image coordinates plus screen and image sizes, and has no id check,
     * unlike the other reports.
     */
    void reportMaterialPosition(final String materialId, PointF screenPoint, PointF imagePos, int[] imageSize) {
        if (apiClient != null) {
            LogUtil.error("SenseArAudienceClient","screenSize: "+screenSize.toString()+" imagePos: "+imagePos.toString()+" imageSize: "+ Arrays.toString(imageSize)+" screenPos: "+screenPoint.toString());
            apiClient.reportFanAdAction(id, broadcastId, materialId,2,
                    new float[]{screenPoint.x,screenPoint.y},
                    new float[]{imagePos.x,imagePos.y},
                    screenSize, imageSize, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.info("SenseArAudienceClient", "Enter the material detail " + materialId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Handles one frame's raw info; empty input or an empty parse result returns before any state
     * changes.
     */
    void showMaterialInfo(SenseArMaterial renderMaterial, byte[] materialInfo, final SenseArMaterialRender.MaterialChangeListener listener) {
        if (materialInfo == null || materialInfo.length == 0) {
            return;
        }
        byte[] info = SenseArJni.parseFrameInfo(materialInfo);

        if (info == null || info.length == 0) {
            return;
        }

        String materialInfoString = new String(info);

        LogUtil.error("SenseArAudienceClient", "materialInfo: " + materialInfoString);

        String materialID = null;
        double defaultValidateTime = 0.0;
        try {
            // Keys are read in order and the first failure skips the rest: a frame without
            // "action" keeps the id and the default time, leaves isAction as it was and does not
            // reload the hotlinks.
            JSONObject jsonObject = new JSONObject(materialInfoString);
            materialID = jsonObject.getString(ApiKeys.MATERIAL_ID);
            defaultValidateTime = jsonObject.getDouble("defaultValidateTime");
            isAction = jsonObject.getBoolean("action");
            positionMapper.load(jsonObject.getString(ApiKeys.HOTLINK_DATA));//parse hotlink data
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.debug("SenseArAudienceClient", "the material id is " + materialID + ", mIsAction is " + isAction);

        // Only a change to a different non-empty id fetches; getFanAd returns its answer directly
        // rather than through a callback.
        if (materialID != null && materialID.length() != 0 && !materialID.equals(currentMaterialId)) {
            material = new SenseArMaterial();
            LogUtil.debug("SenseArAudienceClient", "get current material info from server");
            JSONObject fansAd = fetchMaterialInfo(materialID);

            if (fansAd != null) {
                try {
                    material.id = materialID;
                    material.materials = fansAd.getString(ApiKeys.MATERIALS);
                    // Keys are read in order, so one missing key skips the rest; with no MD5, for
                    // example, effectTime keeps its previous value.
                    fansAd.getString(ApiKeys.MD5);
                    this.effectTime = fansAd.getLong(ApiKeys.EFFECT_TIME);

                    LogUtil.debug("SenseArAudienceClient", "the materials link is " + material.materials);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //服务器无数据时使用默认有效时间
                // With no server data, the default time is truncated toward zero: 2.7 becomes 2
                // seconds.
                this.effectTime = (long) defaultValidateTime;
            }
        }
        // Stored even when null or empty, so a later frame carrying the earlier id counts as a
        // change again and fetches once more.
        currentMaterialId = materialID;
        if (currentMaterialId != null && currentMaterialId.length() != 0) {
            //如果已下载则调用回来,未下载则下载
            if (!MaterialCache.getInstance(context).isDownloaded(currentMaterialId)) {
                LogUtil.debug("SenseArAudienceClient", "showMaterial the material is not downloaded, go to download it");
                if (listener != null) {
                    listener.onMaterialChanged(null);
                }
                // Runs before the download finishes, so the report delay counts from the id
                // change, not from when the material is ready.
                updateMaterialState();
                // Without a link from the server there is nothing to download.
                if (material.materials == null) {
                    return;
                }
                MaterialCache.getInstance(context).downloadMaterial(material, new SenseArMaterialService.DownloadMaterialListener() {
                    @Override
                    public void onFailure(SenseArMaterial material, int errorCode, String errorMsg) {
                        LogUtil.error("SenseArAudienceClient", "download material failed");
                    }

                    @Override
                    public void onSuccess(SenseArMaterial material) {
                        if (listener != null) {
                            listener.onMaterialChanged(material);
                        }
                    }

                    @Override
                    public void onProgress(SenseArMaterial material, float progress, int size) {

                    }
                });
                return;
            } else if (material != null && currentMaterialId != null && currentMaterialId.length() != 0) {
                LogUtil.debug("SenseArAudienceClient", "showMaterial the material is downloaded: " + material);
                material.id = currentMaterialId;
            }
        }

        // When the frame carried no id, the listener receives the material object built last, or
        // null if none was built yet.
        if (listener != null) {
            listener.onMaterialChanged(material);
        }
        updateMaterialState();
    }

    /**
     * imagePos is handed to findRegion and then reported as is. A found region is reported and
     * returned; null means the touch hit no region.
     */
    String mapPosition(String materialId, int[] viewSize, int[] imageSize, Point windowSize, PointF screenPoint) {
        PointF imagePos = new PointF();
        String region = positionMapper.findRegion(viewSize, imageSize, windowSize, screenPoint, imagePos);
        if (region != null) {
            reportMaterialPosition(materialId, screenPoint, imagePos, imageSize);
        }
        return region;
    }

    /**
     * Null without an audience id or ApiClient, which sends showMaterialInfo down its default-time
     * path.
     */
    private JSONObject fetchMaterialInfo(String materialId) {
        if (id == null) {
            return null;
        }
        JSONObject value = null;
        if (apiClient != null) {
            value = apiClient.getFanAd(id, broadcastId, materialId);
        }
        return value;
    }

    /**
     * Example: an action frame with new id "A" sets lastShownMaterialId to "A" and schedules one
     * report, and further "A" frames do nothing. A non-action frame cancels a pending report, and
     * because lastShownMaterialId stays "A", a later action frame with "A" does not schedule
     * again.
     */
    private void updateMaterialState() {
        boolean isCurrentChanged = false;
        if (currentMaterialId != null && !currentMaterialId.equals(lastShownMaterialId)) {
            lastShownMaterialId = currentMaterialId;
            isCurrentChanged = true;
        }
        if (isAction) {
            if (isCurrentChanged) {
                scheduleShowMaterial();
            }
        } else {
            if (handler.hasMessages(SHOW_MATERIAL_INFO)) {
                LogUtil.debug("SenseArAudienceClient", "did not achieve the effect time, remove the message");
                handler.removeMessages(SHOW_MATERIAL_INFO);
            }
        }
    }

    /**
     * effectTime is in seconds, so 3 becomes a 3000 ms delay; a negative value schedules nothing.
     */
    private void scheduleShowMaterial() {
        LogUtil.info("SenseArAudienceClient", "send showMaterial info to Ar Server, effect time is " + effectTime);
        if (effectTime >= 0) {
            handler.sendMessageDelayed(handler.obtainMessage(SHOW_MATERIAL_INFO), effectTime * 1000);
        }
    }

    /**
     * Sends currentMaterialId as it stands when the message fires, which a later frame may have
     * changed since scheduling.
     */
    private void reportCurrentMaterial() {
        if (id == null) {
            return;
        }
        if (apiClient != null) {
            apiClient.showFanAd(id, broadcastId, currentMaterialId, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.info("SenseArAudienceClient", "the currentID is " + lastShownMaterialId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only SHOW_MATERIAL_INFO triggers the report; other message codes are ignored.
     */
    private class ShowMaterialHandler extends Handler {

        public ShowMaterialHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MATERIAL_INFO:
                    reportCurrentMaterial();
                    break;
                default:
                    break;
            }

        }
    }
}
