package cn.brivovia.gamemanagerhd.download;

/**
 * Download progress listener. Sizes are in bytes.
 */
public interface DownloadListener2 {
    void onProgress(long downloaded, long fileSize);
    void onProgressDetailed(long downloaded, long fileSize, int percent);
    void onError(long state, Exception e);
    void onStatusChanged(long downloaded, long fileSize, int status);
    void onComplete();
}
