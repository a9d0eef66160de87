/*
 * A client for a backend's broadcaster, fan, material and authorization endpoints, kept as a
 * single lazily created instance. Most public methods build a JSON body and pass it to sendRequest
 * on one background thread. The parsed and verified reply then goes to an ObjectCallback or
 * ArrayCallback on that same thread. sendRequest adds a timestamp, the static appKey and a
 * version, appends a signature made with the static signingKey, and posts through a shared
 * CookieManager. The static appKey, userToken and signingKey are read when each task runs, so they
 * must be set before requests are submitted. Cached report logs upload on their own thread, and
 * getFanAd blocks the caller's thread.
 */
package com.sensetime.sensear.api;

import android.graphics.Point;
import android.text.TextUtils;

import com.sensetime.sensear.ReportLogger;
import com.sensetime.sensear.codec.ApiHttpClient;
import com.sensetime.sensear.codec.JsonSigner;
import com.sensetime.sensear.codec.SignUtils;
import com.sensetime.sensear.constant.ApiKeys;
import com.sensetime.sensear.util.FileUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Each path is appended to ApiKeys.baseUrl to form a request URL, so editing one changes where
     * its method posts.
     */
    private String enterPath = "/sensear/v1/broadcaster/enter";
    private String adListPath = "/sensear/v1/broadcaster/ad/list";
    private String quitPath = "/sensear/v1/broadcaster/quit";
    private String heartbeatPath = "sensear/v1/broadcaster/heartbeat";
    private String adCheckPath = "/sensear/v1/broadcaster/ad/check";
    private String adActionPath = "/sensear/v1/broadcaster/ad/action";
    private String prelistPath = "/sensear/v1/materials/prelist";
    private String fansEnterPath = "/sensear/v1/fans/enter";
    private String fansAdPath = "/sensear/v1/fans/ad";
    private String fansAdShowPath = "/sensear/v1/fans/ad/show";
    private String fansAdActionPath = "/sensear/v1/fans/ad/action";
    private String fansQuitPath = "/sensear/v1/fans/quit";
    private String materialsListPath = "/sensear/v1/materials/list";
    private String groupListPath = "/sensear/v1/group/list";
    private String authorizePath = "/sensear/v1/sdk/authorize";

    /**
     * All three are static and read at task run time. appKey goes into every signed request and
     * into some bodies, userToken is sent only by authorize, and signingKey both signs requests
     * and verifies replies.
     */
    public static String appKey = null;
    public static String userToken = null;
    public static String signingKey = null;


    /**
     * Installing the cookie manager as the default CookieHandler affects the whole process, not
     * just this client. The single-thread executor runs tasks one at a time in submission order,
     * so a quit submitted after an enter is sent after it.
     */
    private ApiClient() {
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        executor = Executors.newSingleThreadExecutor();

    }
    /**
     * These initializers run before the constructor body, so assigning null here does not
     * overwrite the objects the constructor creates.
     */
    private CookieManager cookieManager = null;
    private ExecutorService executor = null;
    private static ApiClient instance = null;
    /**
     * The lock ensures concurrent first calls build one instance. Every call still takes the lock
     * before returning.
     */
    public static ApiClient getInstance(){
        synchronized (ApiClient.class){
            if (instance == null){
                instance = new ApiClient();
            }
        }
        return instance;
    }

    /**
     * Sends the broadcaster's JSON text as the data parameter. The callback gets
     * code 0 even when the reply is null or fails verification, so callers must check data for
     * null.
     */
    public void enterBroadcaster(final String parameter, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + enterPath;
                String timestamp = String.valueOf(System.currentTimeMillis());
                // Like the other broadcaster and fan calls, this passes false for keepCookie. Only
                // authorize, getGroupList and getMaterialList pass true.
                String resp = sendRequest(url, parameter, timestamp, false);
                if (callback != null) {
                    JSONObject json = JsonSigner.parseAndVerify(resp, signingKey);
                    callback.onResult(json, 0);
                }
            }
        });
    }

    /**
     * Where codes vary, the methods use 0 for delivered data, 1 for a null or unverified reply,
     * and 4 for a non-OK status or malformed JSON. Callbacks run on the executor thread, not the
     * caller's.
     */
    public interface ArrayCallback {
        void onResult(JSONArray data, int code);
    }

    public interface ObjectCallback {
        void onResult(JSONObject data, int code);
    }

    /**
     * The appKey, userToken and version are sent as a plain query, with no timestamp or sign, and
     * cookies are kept. This is the only task that catches exceptions itself, reporting code 4.
     * Otherwise the callback gets code 0 even when the verified reply is null.
     */
    public void authorize(final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                String url = ApiKeys.baseUrl + authorizePath;
                Map<String, Object> map = new HashMap<>();
                map.put(ApiKeys.appKeyKey, appKey);
                map.put(ApiKeys.userTokenKey, userToken);
                // The same version string is hard-coded in sendRequest, so changing one without
                // the other sends two different versions.
                map.put(ApiKeys.versionKey, "143");

                try {
                    String query = SignUtils.buildQuery(map);
                    String response = ApiHttpClient.post(url, query, cookieManager, true);
                    JSONObject json = JsonSigner.parseAndVerify(response, signingKey);
                    if (callback != null) {
                        // Log upload and the timing report happen only when a callback was given
                        // and reporting is enabled. uploadCachedLogs starts its own thread, so it
                        // does not delay the callback.
                        if (ReportLogger.enabled) {
                            uploadCachedLogs();
                            long duration = System.currentTimeMillis() - start;
                            // The duration covers the whole task, including the network call. For
                            // example, a start of 1000 and a current time of 1350 reports "350".
                            ReportLogger.reportDownloadTime(url + "?" + query, String.valueOf(duration));
                        }
                        callback.onResult(json, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(null, 4);
                    }
                }
            }
        });
    }

    public void getGroupList(final ArrayCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                String url = ApiKeys.baseUrl + groupListPath;
                String timestamp = String.valueOf(System.currentTimeMillis());
                // A null body makes sendRequest omit the data parameter, so only timestamp, appKey
                // and version are signed.
                String reply = sendRequest(url, null, timestamp, true);
                JSONObject json = JsonSigner.parseAndVerify(reply, signingKey);
                // A verified reply gives code 0 with the data array, or code 4 when the status is
                // not OK or a field is missing. A null reply gives code 1.
                if (json != null){
                    try {
                        String status = json.getString(ApiKeys.STATUS);
                        if (status.equals("OK")){
                            JSONArray array = json.getJSONArray(ApiKeys.dataKey);
                            // Without a callback, the result and the timing report are both
                            // dropped.
                            if (null != callback) {
                                if (ReportLogger.enabled) {
                                    long duration = System.currentTimeMillis() - start;
                                    ReportLogger.reportDownloadTime(url, String.valueOf(duration));
                                }
                                callback.onResult(array, 0);
                            }
                        }else{
                            if (callback != null) {
                                callback.onResult(null, 4);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResult(null, 4);
                        }
                    }
                }else{
                    if (callback != null) {
                        callback.onResult(null, 1);
                    }
                }
            }
        });
    }

    public void getMaterialList(final String userId, final String materialGroupId, final ArrayCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                String url = ApiKeys.baseUrl + materialsListPath;
                JSONObject json = new JSONObject();
                try {
                    // userId is optional. materialGroupId is put as given, and with Android's
                    // org.json a null value removes the key, so a null group id sends no group
                    // field.
                    if (userId != null) {
                        json.put(ApiKeys.userIdKey, userId);
                    }
                    json.put(ApiKeys.GROUP_ID, materialGroupId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String response = sendRequest(url, request, timestamp, true);
                JSONObject respJson = JsonSigner.parseAndVerify(response, signingKey);
                if (respJson != null){
                    try {
                        String status = respJson.getString(ApiKeys.STATUS);
                        if (status.equals("OK")){
                            JSONArray array = respJson.getJSONArray(ApiKeys.dataKey);
                            if (callback != null) {
                                if (ReportLogger.enabled) {
                                    long duration = System.currentTimeMillis() - start;
                                    // The reported URL includes the request passed through
                                    // ReportLogger.toQueryString, so each timing entry shows which
                                    // group was fetched.
                                    ReportLogger.reportDownloadTime(url + "?" + ReportLogger.toQueryString(request), String.valueOf(duration));
                                }
                                callback.onResult(array, 0);
                            }
                        }else{
                            if (callback != null) {
                                callback.onResult(null, 4);
                            }
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onResult(null, 4);
                        }
                        e.printStackTrace();
                    }
                }else{
                    if (callback != null) {
                        callback.onResult(null, 1);
                    }
                }
            }
        });
    }

    /**
     * The work runs on a new thread rather than the executor. It can therefore overlap queued API
     * requests that share the same cookie manager.
     */
    public void uploadCachedLogs() {
        Thread t = new Thread(){
            public void run(){
                // When no log directory is set, the default is adopted only if
                // FileUtil.ensureDirectory reports success. Otherwise nothing is uploaded.
                if (ReportLogger.logDir == null && FileUtil.ensureDirectory(ReportLogger.defaultLogDir)) {
                    ReportLogger.logDir = ReportLogger.defaultLogDir;
                }
                if (ReportLogger.logDir != null) {
                    ArrayList<File> logs = ReportLogger.listLogFiles(ReportLogger.logDir);
                    if (logs != null && logs.size() > 0) {
                        // Uploading starts only with more than one file, or a single file over
                        // 51200 bytes. For example, one 40 KB file is left in place, while any two
                        // files are processed.
                        if (logs.size() > 1 || logs.get(0).length() > 50 * 1024){
                            for (int i = 0; i < logs.size(); i++) {
                                if (logs.get(i).exists()) {
                                    // Files of 512000 bytes or more are not sent. For example,
                                    // files of 10 KB and 600 KB send only the first.
                                    if (logs.get(i).length() < 500 * 1024) {
                                        uploadLogFile(logs.get(i));
                                    }
                                    // Each processed file is deleted whether or not its upload
                                    // succeeded or was skipped, so a failed upload loses those
                                    // entries.
                                    logs.get(i).delete();
                                }
                            }
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Runs synchronously on the calling thread and blocks until the request ends. uploadCachedLogs
     * calls it from its own thread.
     */
    public void uploadLogFile(File logFile) {
        String existingJson = ReportLogger.readFile(logFile);
        // an empty or unreadable file has no entries to send
        if (existingJson.length() == 0) {
            return;
        }
        // entries end with a separator; drop the last one and wrap them into a JSON array
        existingJson = "[" + existingJson.substring(0, existingJson.length() - 1) + "]";
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The post goes to ReportLogger.reportUrl rather than baseUrl, signed like other requests,
        // without keeping cookies.
        String res = sendRequest(ReportLogger.reportUrl, existingJson, timestamp, false);
        JSONObject json = null;
        try {
            // A null or non-JSON reply makes parsing throw, leaving json null, so this method does
            // not delete the file.
            json = new JSONObject(res);
        }catch (Throwable e){}
        try {
            // The reply is parsed directly, without JsonSigner verification, and the file is
            // deleted only when the status is OK.
            if (res != null && json != null && json.getString(ApiKeys.STATUS).equals("OK")) {
                logFile.delete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void quitBroadcaster(final String userId, final int quitType, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + quitPath;
                JSONObject json = new JSONObject();
                try {
                    // The body carries quitType as given plus the userId. The callback gets code 0
                    // whatever the reply, including null.
                    json.put(ApiKeys.TYPE, quitType);
                    json.put(ApiKeys.userIdKey, userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String response = sendRequest(url, request, timestamp, false);
                if (callback != null) {
                    JSONObject respJson = JsonSigner.parseAndVerify(response, signingKey);
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    public void checkBroadcasterAd(final String materialId, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + adCheckPath;
                JSONObject json = new JSONObject();
                try {
                    json.put(ApiKeys.MATERIAL_ID, materialId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                if (respJson != null){
                    try {
                        String status = respJson.getString(ApiKeys.STATUS);
                        if (status.equals("OK")){
                            // The data field must be a JSON object. A missing or non-object value
                            // throws JSONException and is reported as code 4.
                            JSONObject data = respJson.getJSONObject(ApiKeys.dataKey);
                            if (null != callback)
                                callback.onResult(data, 0);
                        }else{
                            if (callback != null) {
                                callback.onResult(null, 4);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null){
                            callback.onResult(null, 4);
                        }
                    }
                }else{
                    if (callback != null) {
                        callback.onResult(null, 1);
                    }
                }
            }
        });
    }

    public void reportBroadcasterAdShow(final String userId, final String materialId, final int adId, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + adActionPath;
                JSONObject json = new JSONObject();
                try {
                    json.put(ApiKeys.userIdKey, userId);
                    json.put(ApiKeys.MATERIAL_ID, materialId);
                    json.put(ApiKeys.adIdKey, adId);
                    // Action type 1 is the only difference from reportBroadcasterAdResult, which
                    // posts the same fields to the same endpoint with 2.
                    json.put(ApiKeys.actionTypeKey, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                if (callback != null) {
                    JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    public void reportBroadcasterAdResult(final String userId, final String materialId, final int adId, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + adActionPath;
                JSONObject json = new JSONObject();
                try {
                    json.put(ApiKeys.userIdKey, userId);
                    json.put(ApiKeys.MATERIAL_ID, materialId);
                    json.put(ApiKeys.adIdKey, adId);
                    // Action type 2 marks this report apart from reportBroadcasterAdShow, which
                    // uses 1 on the same endpoint.
                    json.put(ApiKeys.actionTypeKey, 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                if (callback != null) {
                    JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    public void enterFan(final String parameter, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + fansEnterPath;
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The caller supplies the full JSON text. As in enterBroadcaster, the callback
                // gets code 0 with a reply that may be null.
                String resp = sendRequest(url, parameter, timestamp, false);
                if (callback != null) {
                    JSONObject json = JsonSigner.parseAndVerify(resp, signingKey);
                    callback.onResult(json, 0);
                }
            }
        });
    }

    /**
     * Unlike the other calls, this runs on the caller's thread and blocks for the whole request.
     * It returns the data object only for a verified reply with status OK. It returns null for a
     * null reply, a non-OK status or a missing field.
     */
    public JSONObject getFanAd(String fanId, String broadcasterId, String materialId){
        String url = ApiKeys.baseUrl + fansAdPath;
        JSONObject json = new JSONObject();
        try {
            json.put(ApiKeys.AUDIENCE_ID, fanId);
            // The broadcaster id is sent under userIdKey, as in the other fan calls.
            json.put(ApiKeys.userIdKey, broadcasterId);
            json.put(ApiKeys.MATERIAL_ID, materialId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String request = json.toString();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String reply = sendRequest(url, request, timestamp, false);
        JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
        if (respJson != null){
            try {
                String status = respJson.getString(ApiKeys.STATUS);
                if (status.equals("OK")){
                    return respJson.getJSONObject(ApiKeys.dataKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void showFanAd(final String fanId, final String broadcasterId,
                          final String materialId, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + fansAdShowPath;
                JSONObject json = new JSONObject();
                try {
                    // appKey is sent in the body as well as among the signed parameters that
                    // sendRequest adds.
                    json.put(ApiKeys.appKeyKey, appKey);
                    json.put(ApiKeys.userIdKey, broadcasterId);
                    json.put(ApiKeys.AUDIENCE_ID, fanId);
                    json.put(ApiKeys.MATERIAL_ID, materialId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                // The callback gets code 0 even when the verified reply is null, so callers must
                // check data.
                if (callback != null) {
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    /**
     * screenSize, position, offset and imageSize must be non-null, and the arrays need at least
     * two elements. Otherwise the runtime exception is not caught by the JSONException handler,
     * the task ends, and the callback never runs.
     */
    public void reportFanAdAction(final String fanId, final String broadcasterId,
                                  final String materialId, final int index,
                                  final float[] position, final float[] offset,
                                  final Point screenSize, final int[] imageSize,
                                  final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + fansAdActionPath;
                JSONObject json = new JSONObject();
                try {
                    json.put(ApiKeys.userIdKey, broadcasterId);
                    json.put(ApiKeys.AUDIENCE_ID, fanId);
                    json.put(ApiKeys.MATERIAL_ID, materialId);
                    // For example, screen 1080x1920 gives "1080x1920", and position {0.5f,
                    // 0.25f} gives "0.5,0.25".
                    json.put(ApiKeys.screenSizeKey, screenSize.x + "x" + screenSize.y);
                    json.put(ApiKeys.positionKey, position[0] + "," + position[1]);
                    // Image size and offset use the same formats. For example, {720, 1280} gives
                    // "720x1280", and an offset of {0.1f, 0.2f} gives "0.1,0.2".
                    json.put(ApiKeys.frameSizeKey, imageSize[0] + "x" + imageSize[1]);
                    json.put(ApiKeys.offsetKey, offset[0] + "," + offset[1]);
                    json.put(ApiKeys.faceIndexKey, index);
                    // The action type is fixed at 1, so this method reports only this one kind of
                    // fan action.
                    json.put(ApiKeys.actionTypeKey, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                if (callback != null) {
                    JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    public void quitFan(final String fanId, final String broadcasterId,
                        final long duration, final ObjectCallback callback){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = ApiKeys.baseUrl + fansQuitPath;
                JSONObject json = new JSONObject();
                try {
                    json.put(ApiKeys.appKeyKey, appKey);
                    json.put(ApiKeys.userIdKey, broadcasterId);
                    json.put(ApiKeys.AUDIENCE_ID, fanId);
                    // Duration is stored as a JSON number in whatever unit the caller uses. No
                    // conversion happens here.
                    json.put(ApiKeys.durationKey, duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String request = json.toString();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String reply = sendRequest(url, request, timestamp, false);
                if (callback != null) {
                    JSONObject respJson = JsonSigner.parseAndVerify(reply, signingKey);
                    callback.onResult(respJson, 0);
                }
            }
        });
    }

    /**
     * This is shared by every request except authorize. It returns the raw reply text, or null
     * when building, signing or posting throws.
     */
    private String sendRequest(String url, String body, String timestamp, boolean keepCookie) {
        String ret = null;
        try {
            //add sign
            Map<String, Object> map = new HashMap<>();
            // TextUtils.isEmpty treats null and "" alike, so both send no data parameter.
            if (!TextUtils.isEmpty(body)) {
                map.put(ApiKeys.dataKey, body);
            }
            map.put(ApiKeys.timestampKey, timestamp);
            map.put(ApiKeys.appKeyKey, appKey);

            // This must match the version in authorize. It is part of the signed parameters, so
            // changing it changes every signature.
            map.put(ApiKeys.versionKey, "143");

            // The query string follows HashMap order, but the signature is computed over a TreeMap
            // sorted by key. The signature therefore does not depend on iteration order, and the
            // sign parameter itself is not signed.
            StringBuilder sb = new StringBuilder(SignUtils.buildQuery(map));
            sb.append("&sign=");
            sb.append(SignUtils.signQuery(new TreeMap<>(map), signingKey));

            ret = ApiHttpClient.post(url, sb.toString(), cookieManager, keepCookie);
        } catch (Exception e) {
            // Exceptions are only printed, and callers see a null reply. Depending on the method,
            // that becomes code 1, a null result with code 0, or a null return.
            e.printStackTrace();
        }
        return ret;
    }


}
