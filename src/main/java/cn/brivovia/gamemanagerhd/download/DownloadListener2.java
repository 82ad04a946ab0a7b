/*
 * Callback contract for one download: start, progress with or without speed, failure with the
 * bytes so far, and completion with an average speed.
 */
package cn.brivovia.gamemanagerhd.download;

public interface DownloadListener2 {
    void onProgress(long downloaded, long fileSize);
    void onProgressDetailed(long downloaded, long fileSize, int speed);
    void onError(long downloaded, Exception e);
    void onFinished(long downloaded, long fileSize, int averageSpeed);
    void onStart();
}
