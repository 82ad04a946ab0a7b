/*
 * Holds a fixed table of Android permission names with descriptions for the user, and looks
 * entries up by a one-based id; lookups only read the shared static array.
 */
package cn.brivovia.gamemanagerhd.bridge;

/**
 * The permissions a game page can ask the legacy bridge to describe, by id (the position in
 * this table, starting at 1).
 */
public class PermissionRegistry {

	/**
	 * An entry's index plus one is its id, so inserting or reordering entries changes what
	 * existing ids mean, while appending keeps them.
	 */
	private static final PermissionInfo[] PERMISSIONS = new PermissionInfo[] {
		new PermissionInfo("android.permission.INTERNET", "访问网络"),
		new PermissionInfo("android.permission.ACCESS_NETWORK_STATE", "查看网络状态"),
		new PermissionInfo("android.permission.ACCESS_WIFI_STATE", "查看WLAN状态"),
		new PermissionInfo("android.permission.READ_PHONE_STATE", "读取手机状态和身份"),
		new PermissionInfo("android.permission.WRITE_EXTERNAL_STORAGE", "修改或删除SD卡中的内容"),
		new PermissionInfo("android.permission.ACCESS_FINE_LOCATION", "精确位置(GPS)"),
		new PermissionInfo("android.permission.ACCESS_COARSE_LOCATION", "大致位置(基于网络)"),
		new PermissionInfo("android.permission.CALL_PHONE", "直接拨打电话号码"),
		new PermissionInfo("android.permission.SEND_SMS", "发送短信"),
		new PermissionInfo("android.permission.READ_CONTACTS", "读取联系人数据"),
		new PermissionInfo("android.permission.CAMERA", "拍摄照片和视频"),
		new PermissionInfo("android.permission.RECORD_AUDIO", "录音"),
		new PermissionInfo("android.permission.VIBRATE", "控制振动器"),
		new PermissionInfo("android.permission.WAKE_LOCK", "防止手机休眠"),
		new PermissionInfo("android.permission.GET_TASKS", "检索正在运行的应用程序"),
		new PermissionInfo("android.permission.RECEIVE_BOOT_COMPLETED", "开机时自动启动"),
	};

	/**
	 * Returns null for an unknown id.
	 */
	public static PermissionInfo getPermission(int permissionId) {
		// With 16 entries, ids 1 to 16 pass; 0, negatives and 17 give null instead of an
		// out-of-bounds index.
		if (permissionId < 1 || permissionId > PERMISSIONS.length) {
			return null;
		}
		// Id 1 gives INTERNET, id 16 RECEIVE_BOOT_COMPLETED; the shared instance is returned, so
		// changing its public fields affects later lookups.
		return PERMISSIONS[permissionId - 1];
	}
}
