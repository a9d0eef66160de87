/*
 * Maps the two download failure codes onto DownloadErrorCode values, so listeners receive the
 * service's public codes.
 */
package com.sensetime.sensear.constant;

import com.sensetime.sensear.SenseArMaterialService.DownloadErrorCode;

/**
 * Codes handed to DownloadMaterialListener.onFailure.
 */
public interface ErrorCode {
    int DOWNLOAD_FAILED = DownloadErrorCode.NetworkUnAvailable;
    int RENAME_FAILED = DownloadErrorCode.UnknownError;
}
