/*
 * Starts the download for one upgrade item. If the database already holds a download record for
 * the item, that download is resumed. Otherwise a download request is built from the game's server
 * JSON and a new download is started with a size check.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.download.DownloadTaskHelper;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 更新下载帮助类
 *
 */
public class UpgradeDownloadHelper {

    /**
     * Returns true when a download was resumed or started, and false only when building the
     * request throws. When appInfo.path is null or empty, the package label is used as the name.
     */
    public static boolean startUpgrade(UpgradeItem item) {

        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        String appName = item.appInfo.path;
        if (appName == null || "".equals(appName))
            appName = PackageUtil.loadLabel(app.getPackageManager(),
                    item.appInfo.packageInfo.applicationInfo);
        boolean upgraded = false;
        DaoManager db = app.getDbManager();
        // The lookup uses extra.count and extra.tag. A found record is also attached to the item.
        DownloadRecord downloadRecord = db.findDownloadRecord(item.appInfo.extra.count, item.appInfo.extra.tag);
        if (downloadRecord != null) {
            item.downloadRecord = downloadRecord;
            DownloadServiceHelper.resumeDownloadTask(downloadRecord);
            upgraded = true;
        } else {
            try {
                DownloadTaskHelper
                        .downloadWithSizeCheck(buildDownloadJson(item.appInfo.extra.json,
                                item.appInfo.packageInfo.packageName, appName));
                upgraded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return upgraded;
    }

    /**
     * 
     * 转换成下载所需的json数据
     * @param json 服务器返回的游戏json对象
     * @return 转换后的json对象
     * @throws JSONException
     */
    private static JSONObject buildDownloadJson(JSONObject json, String packageName,
            String appName) throws JSONException {
        json.put("appIconUrl", json.getString("iconUrl"));
        json.put("appName", appName);
        json.put("pkgName", packageName);
        if (json.has("packageId"))
            json.put("id", json.get("packageId"));
        return json;
    }
    
}
