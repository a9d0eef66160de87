/*
 * Runs a broadcaster session against the server through the ApiClient singleton. broadcastStart
 * sends the profile along with the duration left from the last session, and an OK answer starts a
 * daemon timer that stores the elapsed seconds under "cost" every 30 seconds. broadcastEnd sends
 * the quit; its answer stops the timer and, on OK, resets "cost" to "0". switchMaterial reports
 * the end of one ad and the start of the next. Values go to the static SharedPreferences when it
 * is set, otherwise to one serialized file, and without an id no request is sent.
 */
package com.sensetime.sensear;

import android.content.SharedPreferences;

import com.sensetime.sensear.api.ApiClient;
import com.sensetime.sensear.constant.ApiKeys;
import com.sensetime.sensear.util.FileUtil;
import com.sensetime.sensear.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公开类：主播客户端
 */
public class SenseArBroadcasterClient extends SenseArClient {
    /**
     * 用户id
     */
    public String id;
    /**
     * 名称
     */
    public String name;
    /**
     * 生日
     */
    public String birthday;
    /**
     * 性别
     */
    public String gender;
    /**
     * 地区
     */
    public String area;
    /**
     * 关注数
     */
    public int followCount;
    /**
     * 粉丝数
     */
    public int fansCount;
    /**
     * 当前观看数
     */
    public int currentFansCount;
    /**
     * 所有观看数
     */
    public int audienceCount;
    /**
     * 主播类型
     */
    public String type;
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
    private ApiClient apiClient = null;
    /**
     * Set when the timer starts on the OK enter answer; CostReportTask measures from it.
     */
    private long broadcastStartTime = 0;
    /**
     * 主播客户端是否正在推流
     */
    boolean isBroadcasting;
    /**
     * Non-null only from an OK enter answer until the quit's answer arrives.
     */
    CostReportTask costTask = null;
    Timer costTimer = null;
    /**
     * Static, so shared by all instances; this class only reads it, and while it is null the
     * values go to the file instead.
     */
    static SharedPreferences sharedPreferences = null;

    public SenseArBroadcasterClient() {
        role = new BroadcasterRole(this);
        if (apiClient == null) {
            apiClient = ApiClient.getInstance();
        }
    }

    /**
     * 用于主播开始推流
     */
    public void broadcastStart() {
        // Set before sendBroadcasterInfo checks id, so it is true even when nothing is sent.
        isBroadcasting = true;
        sendBroadcasterInfo();
    }

    /**
     * @param sticker 待显示素材ID
     */
    private void startShowingAd(final String sticker) {
        if (apiClient != null) {
            if (id == null) {
                return;
            }
            // Reports the ad start with audienceCount as the field stands now; the answer is only
            // logged.
            apiClient.reportBroadcasterAdShow(id, sticker, audienceCount, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.debug("SenseArBroadcaster", "startShowingAd success for ad id " + sticker);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void sendBroadcasterInfo() {
        // Device id, support type and network type are fixed values here rather than queried from
        // the device.
        String phoneId = "";
        String network = "not supported";
        String phoneModel;
        String netType = "wifi";
        // Read before the id check; after a failed quit it still holds the last session's seconds,
        // which this enter sends.
        String cost = loadValue("cost", "0");

        if (id == null) {
            return;
        }

        phoneModel = "Android_" + android.os.Build.MANUFACTURER + android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE;

        JSONObject value = new JSONObject();
        try {
            //主播ID
            value.put(ApiKeys.BROADCASTER_ID, id);
            //主播名称
            value.put(ApiKeys.BROADCASTER_NAME, name);
            //主播生日
            value.put(ApiKeys.BIRTHDAY, birthday);
            //主播性别
            value.put(ApiKeys.GENDER, gender);
            //主播所在地区
            value.put(ApiKeys.AREA, area);
            //主播关注数
            value.put(ApiKeys.FOLLOW_COUNT, followCount);
            //主播粉丝总数
            value.put(ApiKeys.FANS_COUNT, fansCount);
            //主播观众总数
            value.put(ApiKeys.AUDIENCE_COUNT, audienceCount);
            //主播类型
            value.put(ApiKeys.TYPE, type);


            //主播设备ID
            value.put(ApiKeys.DEVICE_ID, phoneId);
            //主播支持类型
            value.put(ApiKeys.SUPPORT_TYPE, network);
            //主播设备操作系统名称
            value.put(ApiKeys.OS_NAME, phoneModel);
            //主播设备网络类型
            value.put(ApiKeys.NETWORK_TYPE, netType);
            //主播电话号码
            value.put(ApiKeys.TELEPHONE, telephone);
            //主播邮箱
            value.put(ApiKeys.EMAIL, email);
            //主播纬度
            value.put(ApiKeys.LATITUDE, latitude);
            //主播经度
            value.put(ApiKeys.LONGITUDE, longitude);
            //主播邮编
            value.put(ApiKeys.POSTCODE, postcode);
            value.put("last_broadcast_seconds", cost);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String parameter = value.toString();
        if (apiClient != null) {
            apiClient.enterBroadcaster(parameter, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.debug("SenseArBroadcaster", "sendBroadcasterInfo success");
                            // A TimerTask can be scheduled only once, so a timer that is already
                            // running is kept. The quit's answer cancels it and drops both.
                            if (costTimer == null) {
                                costTask = new CostReportTask(); // 开启TimerTask
                                // A daemon timer thread does not keep the process alive.
                                costTimer = new Timer(true);
                                broadcastStartTime = System.currentTimeMillis();
                                // Delay 0 writes "0" at once, then 30, 60 and 90 seconds; a quit
                                // at 95 s leaves 90 as the last value written.
                                costTimer.schedule(costTask, 0, 30 * 1000);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * 用于主播结束推流
     */
    public void broadcastEnd() {
        isBroadcasting = false;
        sendStopBroadcast();
    }

    private void sendStopBroadcast() {
        if (apiClient != null) {
            if (id == null) {
                return;
            }
            // Sends currentFansCount, not audienceCount.
            apiClient.quitBroadcaster(id, currentFansCount, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    // The timer stops on any answer, before the stored duration is reset, so no
                    // run overwrites the reset.
                    if (costTimer != null) {
                        costTimer.cancel();
                        costTimer = null;
                    }
                    if (costTask != null) {
                        costTask = null;
                    }
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.debug("SenseArBroadcaster", "sendStopBroadcast success");
                            // The stored duration is reset only on an OK status; after a failed
                            // quit it is sent with the next enter.
                            saveValue("cost", "0");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * @param sticker  待结束显示的素材ID
     */
    private void endShowingAd(final String sticker) {
        if (apiClient != null) {
            if (id == null) {
                return;
            }
            // Reports the ad end with the current audienceCount; the answer is only logged.
            apiClient.reportBroadcasterAdResult(id, sticker, audienceCount, new ApiClient.ObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int responseCode) {
                    try {
                        if (jsonObject != null && jsonObject.getString(ApiKeys.STATUS).equals("OK")) {
                            LogUtil.debug("SenseArBroadcaster", "endShowingAd success for ad id " + sticker);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Ends the previous ad before starting the next. Either may be null, and the same material in
     * both places is reported twice.
     */
    void switchMaterial(SenseArMaterial preMaterial, SenseArMaterial curMaterial) {
        if (preMaterial != null) {
            endShowingAd(preMaterial.id);
        }
        if (curMaterial != null) {
            startShowingAd(curMaterial.id);
        }
    }

    /**
     * With preferences the key is used. The file path ignores it and overwrites one file with a
     * single serialized String, so only the last value of any key is kept there. defaultLogDir
     * must end with a separator for the file to sit inside the directory just ensured.
     */
    private void saveValue(String key, String value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        } else {
            FileUtil.ensureDirectory(ReportLogger.defaultLogDir);
            String dataFilePath = ReportLogger.defaultLogDir + "data";
            FileOutputStream fileOutStream = null;
            try {
                fileOutStream = new FileOutputStream(dataFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the file cannot be opened, the value is dropped after logging.
                return;
            }
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(fileOutStream);
                out.writeObject(value);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtil.close(out);
                FileUtil.close(fileOutStream);
            }
        }
    }

    /**
     * The file path also ignores the key; a missing file, a non-String object or any other failure
     * is logged and yields defaultValue.
     */
    private String loadValue(String key, String defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, defaultValue);
        }
        String dataFilePath = ReportLogger.defaultLogDir + "data";
        ObjectInputStream in = null;
        FileInputStream fileInputStream = null;
        String value = null;
        try {
            fileInputStream = new FileInputStream(dataFilePath);
            in = new ObjectInputStream(fileInputStream);
            value = (String) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(in);
            // Also closes the file when the object stream could not be built.
            FileUtil.close(fileInputStream);
        }
        return (value != null) ? value : defaultValue;
    }


    /**
     * 定时记录推流时长
     */
    private class CostReportTask extends TimerTask {
        @Override
        public void run() {
            long now = System.currentTimeMillis();// 当前时间
            long time = (now - broadcastStartTime) / 1000;// 单位为秒
            saveValue("cost", time + "");
        }
    }
}
