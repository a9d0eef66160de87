/*
 * Downloads one material's file on a background thread, then reports the outcome on the main
 * thread to an optional listener and to a completion callback. The file is written to a temp file
 * in the target directory and renamed to its final name only after a successful download, so a
 * partial download never sits under the final name. If the final file already exists, no download
 * is made and only the listener's onSuccess is called, not onCached. An inner counter adds up the
 * progress reports, and its total becomes the size passed to onCached.
 */
package com.sensetime.sensear.cache;

import android.os.AsyncTask;

import com.sensetime.sensear.ReportLogger;
import com.sensetime.sensear.SenseArMaterial;
import com.sensetime.sensear.SenseArMaterialService.DownloadMaterialListener;
import com.sensetime.sensear.codec.ApiHttpClient;
import com.sensetime.sensear.constant.ErrorCode;
import com.sensetime.sensear.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private SenseArMaterial material;

    private URL url;

    /**
     * The final path is the directory plus the file name that FileUtil.getFileName takes from the
     * URL's file part. It stays null without a URL, which makes download fail at once.
     */
    private String filePath = null;

    private String directory;

    private DownloadMaterialListener listener = null;

    private CompletionCallback callback;

    /**
     * Set only when a download is attempted. It stays null when the file already existed, and that
     * is how publishResult tells a fresh download from a cache hit.
     */
    private File tempFile;

    private ProgressCounter progress = new ProgressCounter();

    public DownloadTask(SenseArMaterial material, URL url, String directory, DownloadMaterialListener listener, CompletionCallback callback) {
        super();
        this.listener = listener;
        this.callback = callback;
        this.url = url;
        this.material = material;
        this.directory = directory;
        if (this.url != null) {
            this.filePath = directory + File.separator + FileUtil.getFileName(url.getFile());
        }
    }

    protected Boolean download(Void... params) {

        if (url == null || filePath == null) {
            return false;
        }

        boolean success = false;

        if (new File(filePath).exists()) {
            success = true;
        } else {
            try {
                // If creating the temp file fails, tempFile stays null and is passed to
                // downloadFile in that state.
                tempFile = File.createTempFile("temp", null, new File(directory));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Adds nothing to the count and uses total 0, so the listener sees progress 0.0 before
            // any data arrives.
            progress.onProgress(0, 0);

            success = ApiHttpClient.downloadFile(url, tempFile, progress);
            // A failed download deletes the partial temp file, so nothing is left to rename.
            if (!success && tempFile != null) {
                tempFile.delete();
            }
        }

        return success;
    }



    protected void publishResult(Boolean result) {

        if (!result) {

            if (listener != null) {

                listener.onFailure(material, ErrorCode.DOWNLOAD_FAILED, "Download failed!");

                if (ReportLogger.enabled && material != null) {
                    ReportLogger.reportMaterialFailure(material.id, "download ad failed");
                }
            }

            // The callback is told of the failure whether or not a listener is set.
            callback.onFailed(material);
        } else {

            if (tempFile != null) {

                // If the rename fails, no file is kept: the temp copy is deleted and the outcome
                // is reported as RENAME_FAILED instead of success.
                boolean renameSuccess = tempFile.renameTo(new File(filePath));

                if (!renameSuccess) {
                    tempFile.delete();

                    if (listener != null) {
                        listener.onFailure(material, ErrorCode.RENAME_FAILED, "Rename file failed!");
                    }

                    if (ReportLogger.enabled && material != null) {
                        ReportLogger.reportMaterialFailure(material.id, "rename file failed");
                    }

                    callback.onFailed(material);
                    return;
                }

                if (callback != null) {
                    // The size reported is the sum of the values from every onProgress call during
                    // this download.
                    callback.onCached(material.id, FileUtil.getFileName(filePath), progress.getCount());
                }
            }

            if (listener != null) {

                listener.onSuccess(material);
            }
        }
    }

    public void setListener(DownloadMaterialListener listener) {

        // Replacing the listener while the task runs redirects later progress and result calls,
        // because the counter reads the outer field each time.
        if (this.listener != listener) {

            this.listener = listener;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        publishResult(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        return download(params);
    }

    public interface CompletionCallback {

        void onFailed(SenseArMaterial material);

        void onCached(String materialId, String fileName, int size);
    }

    public interface ProgressListener {

        void onProgress(int total, int progress);
    }

    private class ProgressCounter implements ProgressListener {

        private int count = 0;

        public int getCount() {

            return count;
        }

        @Override
        public void onProgress(int total, int values) {

            // values is added as an increment, not a running total. For example, total 1000 with
            // chunks of 400 then 600 reports 0.4, then 1.0, with count 1000.
            count += values;

            if (listener != null) {

                float progress = 0.0f;
                // A total of 0, as in the first call, reports 0.0 instead of dividing by zero.
                if (total != 0) {
                    progress = (float) count / total;
                }
                listener.onProgress(material, progress, count);
            }
        }
    }
}
