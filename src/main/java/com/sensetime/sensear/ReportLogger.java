/*
 * Writes analytics events as JSON objects appended to per-day text files on external storage. The
 * four report methods build an object holding an event id (1001 to 1004), a timestamp and a data
 * object, then pass it to writeLog, which does the file work on a new thread. The static logDir is
 * the target and takes defaultLogDir on the first write if that directory can be ensured. The
 * other helpers list the .txt files, read one back as one string, turn a JSON object into a query
 * string through SignUtils, and delete the log directory.
 */
package com.sensetime.sensear;

import android.os.Environment;

import com.sensetime.sensear.codec.SignUtils;
import com.sensetime.sensear.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLogger {

    public static boolean enabled = true;
    public static String reportUrl = "https://log-ad.example/ar/logreport";
    public static String logDir = null;

    public static String defaultLogDir =
            Environment.getExternalStorageDirectory() + "/data/data/arsdk/log/";

    /**
     * Appends a json string followed by a comma to today's log file,
     * rotating the file once it grows beyond 50 KB.
     */
    public static void writeLog(final JSONObject data) {
        // Each call starts its own thread, so two close events may reach the file in either order.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The default directory is adopted only if FileUtil.ensureDirectory accepts
                    // it; otherwise logDir stays null and the event is dropped.
                    if (logDir == null && FileUtil.ensureDirectory(defaultLogDir)) {
                        logDir = defaultLogDir;
                    }

                    if (logDir != null && FileUtil.ensureDirectory(logDir)) {
                        // The file is named from getLogFileDate, giving the pattern yyyyMMdd.txt
                        // under logDir.
                        File file = new File(logDir + getLogFileDate() + ".txt");
                        FileWriter fw = new FileWriter(file, true);
                        try {
                            // Each object is followed by a comma, so a file holds a run of
                            // comma-ended objects rather than one JSON document.
                            fw.write(data.toString() + ",");
                            fw.flush();
                        } finally {
                            fw.close();
                        }
                        // Past 51200 bytes (50 × 1024) the dated file is renamed to the current
                        // epoch milliseconds plus .txt, so the next write that day starts a new
                        // dated file; rotated files keep .txt and listLogFiles still finds them.
                        if (file.length() > 50 * 1024) {
                            String lastFile = logDir + System.currentTimeMillis() + ".txt";
                            file.renameTo(new File(lastFile));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static String getLogFileDate() {
        Calendar today = Calendar.getInstance();
        // Formats with the device's default time zone, so the day a file covers follows local
        // time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(today.getTime());
    }

    /**
     * 1001: Record the time of material downloads
     *
     * @param url material url
     * @param downloadTime download time
     */
    public static void reportDownloadTime(String url, String downloadTime) {

        JSONObject json = new JSONObject();
        try {
            json.put("id", 1001);
            // The timestamp is epoch milliseconds stored as a string, not a number.
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject log = new JSONObject();
            log.put("url", url);
            log.put("time", downloadTime);
            json.put("data", log);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked on the caller's thread, before any write
            // thread is started.
            throw new RuntimeException(e);
        }
        writeLog(json);
    }

    /**
     * 1002: Report failure of material downloads
     *
     * @param url material url
     * @param code error code
     */
    public static void reportDownloadFailure(String url, int code) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", 1002);
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject log = new JSONObject();
            log.put("url", url);
            log.put("reason", code);
            json.put("data", log);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeLog(json);
    }

    /**
     * 1003: Report a material failure
     *
     * @param materialId material ID
     * @param errorMsg error message
     */
    public static void reportMaterialFailure(String materialId, String errorMsg) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", 1003);
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject log = new JSONObject();
            log.put("id", materialId);
            log.put("reason", errorMsg);
            json.put("data", log);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeLog(json);
    }

    /**
     * 1004: Report an error code
     *
     * @param errorCode report an error code
     */
    public static void reportErrorCode(int errorCode) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", 1004);
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject log = new JSONObject();
            log.put("error_code", errorCode);
            json.put("data", log);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeLog(json);
    }

    public static String readFile(File file) {
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String tmp;
            // readLine drops line breaks, so the lines are joined with no separator; after an
            // IOException the text read so far, possibly empty, is returned.
            while ((tmp = bufferedReader.readLine()) != null)
                sb.append(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(bufferedReader);
        }
        return sb.toString();
    }

    public static Map<String, Object> parseJsonToMap(String json) {
        try {
            // Only top-level keys are copied; nested values stay as JSONObject or JSONArray
            // instances, and input that does not parse gives null.
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();

            Map<String, Object> jsonMap = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                jsonMap.put(key, jsonObject.get(key));
            }
            return jsonMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a json string to a query string
     *
     * @param json a json string
     * @return a query string
     */
    public static String toQueryString(String json) {
        Map<String, Object> params = parseJsonToMap(json);
        try {
            // Returns null if SignUtils reports an unsupported encoding.
            return SignUtils.buildQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List all .txt files in the given log directory
     * @return file list, or null if the directory does not exist
     */
    public static ArrayList<File> listLogFiles(String logDir) {
        File dir = new File(logDir);

        ArrayList<File> files = new ArrayList<File>();

        if (dir.exists()){
            File[] fileArray = dir.listFiles();
            for (File file: fileArray) {
                // Subdirectories and files not ending in .txt are skipped, so an existing but
                // empty directory gives an empty list.
                if (file.isFile() && file.getName().endsWith(".txt")) {
                    files.add(file);
                }
            }

            return files;
        }

        return null;
    }

    public static void clearLogDir() {

        // Deletes the configured logDir, directory included, and does nothing while it is null or
        // empty; writeLog calls FileUtil.ensureDirectory on it again before the next write.
        if (logDir != null && logDir.length() > 0) {
            File f = new File(logDir);
            MaterialCacheImpl.deleteRecursively(f);
        }
    }

}
