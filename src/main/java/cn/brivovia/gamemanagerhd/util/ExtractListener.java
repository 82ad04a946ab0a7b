package cn.brivovia.gamemanagerhd.util;

/**
 * Progress of unpacking a data package (CommonUtil.unzipFile, DeviceHelper.extract).
 */
public interface ExtractListener {
	public void onStart();

	/**
	 * @param progress percent done, 0 to 100
	 */
	public void onProgress(int progress);

	public void onSuccess();

	public void onFailure();
}
