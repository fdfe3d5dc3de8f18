// Stand-in for the DownloadManagerPro download library's listener (com.golshadi.majid), written
// from the callbacks CityMapDownloadService implements. Callbacks come on the manager's download
// thread, except onDownloadPaused, which comes on the thread that called pauseDownload.
package com.golshadi.majid.report.listener;

public interface DownloadManagerListener {

    void onDownloadStarted(long taskId);

    void onDownloadPaused(long taskId);

    void onDownloadProcess(long taskId, double percent, long downloadedLength);

    /** All bytes are in the file at filePath. */
    void onDownloadFinished(long taskId, String filePath);

    /** Not called by this stand-in: a task is one chunk, so there is nothing to rebuild. */
    void onDownloadRebuildStart(long taskId);

    void onDownloadRebuildFinished(long taskId);

    /** The file at path is complete; it follows onDownloadFinished. */
    void onDownloadCompleted(long taskId, String path);

    /** The transfer broke (network or HTTP error); the partial file is kept. */
    void connectionLost(long taskId);
}
