/*
 * Turns a game item, a game-center JSON object or an app-center JSON object into download records
 * for the main package and its optional data package. Each record is checked for storage space and
 * for a target path that stays inside the allowed directory, saved through the database manager,
 * announced on the message center and handed to BackgroundService in an Intent. The main record is
 * always created first, and the data package is queued only if the main record succeeds. For
 * games, the icon is then looked for in local folders, and only if it isn't found there is it
 * fetched from the server through IconDownloadCallback.
 */
package cn.brivovia.gamemanagerhd.download;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.network.HttpDownloader;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.service.BackgroundService;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.RootChecker;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskHelper {

    /**
     * Matches "/sdcard" with zero or more "/mnt" before it, in any letter case, anywhere in a
     * path. replaceAll therefore rewrites every match, not only a leading one.
     */
    private static final Pattern sdcardPathPattern = Pattern.compile("(?:/mnt)*/sdcard",Pattern.CASE_INSENSITIVE);
	
	public static void downloadGame(GameItem game) {
        downloadGameWithDataPackage(game);
        // Runs after the records are attempted, whether or not they were created.
        RootChecker.check();
	}

    private static void downloadGameWithDataPackage(GameItem game) {
        // A game has a data package exactly when that package's download URL is non-empty.
        boolean hasDataPackage = !TextUtils.isEmpty(game.getStringValue("gpkg:dataPkgsField:downUrl"));
        if (hasDataPackage) {
            // Checks the combined size once up front, so neither part starts if both would not
            // fit. createDownloadRecord then checks each part's own size again.
            long totalFileSize = game.getLongValue("gpkg:fileSize") + game.getLongValue("gpkg:dataPkgsField:fileSize");
            if (!checkStorageAvailable(totalFileSize, game.getStringValue("gpkg:dataPkgsField:name"))) {
                return;
            }
        }

        DownloadRecord mainApkRecord = createDownloadRecord(game.getIntValue("game:id"), game.getStringValue("gpkg:packageName"), game.getStringValue("game:name"), game.getStringValue("gpkg:versionName"), game.getIntValue("gpkg:orgVersionCode"), game.getStringValue("gpkg:downUrl"), game.getStringValue("game:logourl"), game.getStringValue("gpkg:signMD5"), game.getLongValue("gpkg:fileSize"), game.getIntValue("gpkg:gameType"), game.getStringValue("game:category"), game.getIntValue("gpkg:type"), game.getStringValue("gpkg:versionUpdateDesc"), game.getIntValue("gpkg:gameId"));

        // A null main record covers three cases: a failed storage check, a rejected path, or the
        // database refusing the record. In any of these, the data package is skipped.
        if ((mainApkRecord != null) && hasDataPackage) {
            createDownloadRecord(game.getIntValue("gpkg:dataPkgsField:gameId"), game.getStringValue("gpkg:packageName"), game.getStringValue("gpkg:name"), game.getStringValue("gpkg:dataPkgsField:versionName"), game.getIntValue("gpkg:dataPkgsField:versionCode"), game.getStringValue("gpkg:dataPkgsField:downUrl"), game.getStringValue("gpkg:dataPkgsField:logoImagePath"), game.getStringValue("gpkg:dataPkgsField:signMD5"), game.getLongValue("gpkg:dataPkgsField:fileSize"), game.getIntValue("gpkg:gameType"), game.getStringValue("game:category"), game.getIntValue("gpkg:dataPkgsField:type"), game.getStringValue("gpkg:dataPkgsField:datapkgInstallPath"), game.getIntValue("gpkg:dataPkgsField:id"));
        }
    }

    /**
     * The size comes from "size" for app-center entries, otherwise from jsonObj.fileSize. If
     * reading it fails, the size stays 0 and the flow carries on. When checkWifiBeforeDownload
     * returns true, the download starts at once. Confirming the dialog callback also starts it,
     * and cancelling only dismisses the dialog.
     */
    public static void downloadWithSizeCheck(final JSONObject game) {
        long size = 0;

        try {
            // 检查是否是"下载应用中心的应用"
            if (game.has("size")) {
                size = game.getLong("size");
            } else {
                size = game.getJSONObject("jsonObj").getLong("fileSize");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (BrivoViaClientApplication.getInstance().checkWifiBeforeDownload(size, new MessageBoxDialog.MessageBoxCallback() {
            @Override
            public void onCancel(MessageBoxDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(MessageBoxDialog dialog) {
                dialog.dismiss();
                DownloadTaskHelper.startDataPackageDownload(game);
            }
        })) {
            startDataPackageDownload(game);
        }
    }

    private static void startDataPackageDownload(JSONObject game) {
        try {
            DownloadRecord category;
            JSONObject jsonGame = null;
            JSONObject dataPackage = null;
            // A "jsonObj" wrapper marks a game-center game. A flat object is read as an app-center
            // app.
            Boolean blnDownloadThirdParty = game.has("jsonObj");

            boolean bValidGame = false;

            // jsonGame is assigned inside the condition, so it is set only when the "jsonObj"
            // wrapper is present.
            if (blnDownloadThirdParty && (jsonGame = game.getJSONObject("jsonObj")).has("dataPkgsField")) {

                JSONArray jarrPackages = jsonGame.getJSONArray("dataPkgsField");
                if (jarrPackages != null && jarrPackages.length() > 0) {

                    // Only the first entry of dataPkgsField is used. An empty array leaves
                    // bValidGame false, so just the main package is queued.
                    dataPackage = jarrPackages.getJSONObject(0);
                    long totalFileSize = dataPackage.getLong("fileSize") + jsonGame.getLong("fileSize");

                    if (!checkStorageAvailable(totalFileSize, jsonGame.getString("gameName"))) {
                        return;
                    }
                    // Set only after the combined-size storage check passes, which also guarantees
                    // that dataPackage is non-null at the later put calls.
                    bValidGame = true;
                }

            }

            if (blnDownloadThirdParty) {
                category = recordFromGameJson(game.getJSONObject("jsonObj"));
            } else {
                category = recordFromAppJson(game);
            }

            if (category != null && bValidGame) {
                // The data package takes the created main record's package name and version code.
                // Its ".zip" path is therefore named after the game's package name and version
                // code.
                dataPackage.put("packageName", category.pkgName);
                dataPackage.put("versionCode", category.versionCode);
                // A required key missing from the data package throws here, after the main record
                // has already been queued. The outer catch then shows the failure toast even
                // though the main download is running.
                recordFromGameJson(dataPackage);
            }
        } catch (Exception e) {
            BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    /**
     * Keys such as gameId, pkgName, versionName, versionCode, appUrl, appIconUrl, gameType and
     * category are required, and a missing one throws JSONException to the caller. sig, size,
     * type, datapkgInstallPath and id are optional, with defaults "", 0, 0, "" and 0. The display
     * name is read from "name" when type is 1, otherwise from "appName".
     */
    public static DownloadRecord recordFromAppJson(JSONObject jsonApp) throws JSONException {
        int gameId = 0;
        String pkgName = "";
        String versionName = "";
        int versionCode = 0;
        String downUrl = "";
        String imageUrl = "";
        String md5Sign = "";
        long fileSize = 0;
        int gameType = 1;
        String category = "";
        // The initial values above are overwritten at once for required keys; only the optional
        // fields keep their defaults.
        gameId = jsonApp.getInt("gameId");
        pkgName = jsonApp.getString("pkgName");
        versionName = jsonApp.getString("versionName");
        versionCode = jsonApp.getInt("versionCode");
        downUrl = jsonApp.getString("appUrl");
        imageUrl = jsonApp.getString("appIconUrl");
        if (jsonApp.has("sig")) {
            md5Sign = jsonApp.getString("sig");
        }
        if (jsonApp.has("size")) {
            fileSize = jsonApp.getLong("size");
        }
        gameType = jsonApp.getInt("gameType");
        category = jsonApp.getString("category");

        int type = 0;
        if (jsonApp.has("type")) {
            type = jsonApp.getInt("type");
        }

        String packetInstallPath = "";
        if (jsonApp.has("datapkgInstallPath")) {
            packetInstallPath = jsonApp.getString("datapkgInstallPath");
        }

        int resId = 0;
        if (jsonApp.has("id")) {
            resId = jsonApp.getInt("id");
        }

        return createDownloadRecord(gameId, pkgName, type == 1 ? jsonApp.getString("name") : jsonApp.getString("appName"), versionName, versionCode, downUrl, imageUrl, md5Sign, fileSize, gameType, category, type, packetInstallPath, resId);
    }
	
	/**
	 * Same mapping as recordFromAppJson, but using game-center key names: packageName, downUrl,
	 * logoImagePath, signMD5 and fileSize. When type is not 1, the name comes from "gameName".
	 */
	public static DownloadRecord recordFromGameJson(JSONObject jsonObject) throws JSONException  {
        int gameId = 0;
		String pkgName = "";
		String versionName = "";
		int versionCode = 0;
		String downUrl = "";
		String imageUrl = "";
		String md5Sign = "";
		long fileSize = 0;
		int gameType = 1;
        String category = "";
		gameId = jsonObject.getInt("gameId");
        pkgName = jsonObject.getString("packageName");
        versionName = jsonObject.getString("versionName");
        versionCode = jsonObject.getInt("versionCode");
        downUrl = jsonObject.getString("downUrl");
        imageUrl = jsonObject.getString("logoImagePath");
		if(jsonObject.has("signMD5"))
			md5Sign = jsonObject.getString("signMD5");

		if(jsonObject.has("fileSize"))
			fileSize = jsonObject.getLong("fileSize");

        gameType = jsonObject.getInt("gameType");
        category = jsonObject.getString("category");

        int type = 0;
        if (jsonObject.has("type"))
            type = jsonObject.getInt("type");

        String packetInstallPath = "";
        if (jsonObject.has("datapkgInstallPath"))
            packetInstallPath = jsonObject.getString("datapkgInstallPath");
        int resId = 0;
        if (jsonObject.has("id"))
            resId = jsonObject.getInt("id");
        return createDownloadRecord(gameId, pkgName, type == 1 ? jsonObject.getString("name") : jsonObject.getString("gameName"), versionName, versionCode, downUrl, imageUrl, md5Sign, fileSize, gameType, category, type, packetInstallPath, resId);
	}
	
	/**
	 * Checks first that external storage is mounted, then that it has room for totalFileSize. Each
	 * failure shows its own toast, and the second toast includes the given app name.
	 */
	public static boolean checkStorageAvailable(long totalFileSize, String app) {
		BrivoViaClientApplication app2 = BrivoViaClientApplication.getInstance();
		if(!CommonUtil.isExternalStorageMounted()) {
			app2.showToast("未找到存储卡,请启用后重试.");
			return false;
		}
		
		if(!CommonUtil.hasFreeSpace(totalFileSize)) {
			app2.showToast("存储卡容量不足,"+app+"未能下载");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when storage is short, when either target path leaves its allowed directory, or
	 * when the database does not add the record. Otherwise it returns the saved record, which has
	 * already been posted and sent to BackgroundService.
	 */
	public static DownloadRecord createDownloadRecord(int gameId, String pkgName, String name, String versionName,
			int versionCode, String downUrl, String imageUrl, String md5Sign, long fileSize, int gameType, final String category, int type, String packetInstallPath, int resId) {

        String appIconDestPath = "";
		String downPath = "";
        String packetDownpath = "";
		//检查存储卡
		if(!checkStorageAvailable(fileSize, name)) {
			return null;
		}
		
		BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();

        String apkDir = CommonUtil.getApkDir(application).toString();
        // 游戏
        if (type == 0) {
            // For example, package "com.x", versionCode 12 and resId 7 give
            // "<apkDir>/com.x.12_7.apk". DownloadOffsetReader looks for the same name with ".cfg"
            // added.
            downPath = CommonUtil.getSharedBuilder().append(apkDir).append('/')
                    .append(pkgName).append('.').append(versionCode)
                    .append('_').append(resId).append(".apk").toString();
            // For games, the install path is passed through unchanged and not checked.
            packetDownpath = packetInstallPath;
        } else {
            // 资料片
            downPath = CommonUtil.getSharedBuilder().append(apkDir).append('/')
                    .append(pkgName).append('.').append(versionCode)
                    .append('_').append(resId).append(".zip").toString();

            String extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (packetInstallPath != null && packetInstallPath.length() > 0) {
                // 直接把路径中的sdcard前缀全部替换成Environment.getExternalStorageDirectory()的值
                packetDownpath = sdcardPathPattern.matcher(packetInstallPath).replaceAll(extStoragePath);
            } else {
                // 未设置安装目录的资料片，放到默认的Android目录下的obb目录
                packetDownpath = extStoragePath + "/Android/obb";
            }
            // The rewritten or default install path must resolve inside external storage. For
            // example, "/sdcard/../x" resolves outside it and the record is refused.
            if (!isInsideDir(extStoragePath, packetDownpath)) {
                return null;
            }
        }

        // Guards against a package name or version that contains ".." steering the file outside
        // the APK directory.
        if (!isInsideDir(apkDir, downPath)) {
            return null;
        }

        // 图标保存到图片目录，文件名取自图标地址
        if (imageUrl != null && imageUrl.length() > 0) {
            try {
                URI url = URI.create(imageUrl);
                String urlPath = url.getPath();

                int indexOfSlash = urlPath.lastIndexOf('/');
                // Takes the last path segment, including its leading slash. For example, the path
                // "/a/b/icon.png" gives "/icon.png", which is stored as "<imageDir>/icon.png". A
                // malformed URL is caught and leaves appIconDestPath as "".
                String fileName = urlPath.substring(indexOfSlash);
                appIconDestPath = CommonUtil.getSharedBuilder().append(CommonUtil.getImageDir(application).toString()).append(fileName).toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		DownloadRecord dr = new DownloadRecord(gameId, pkgName, name, versionName, versionCode, 
				downUrl, downPath, 
				imageUrl, appIconDestPath, 
				md5Sign, 0L, fileSize, 0, 
				gameType, category,type,packetDownpath,resId);
		boolean bCreated = false;
        // Games go to the game table, are counted and get their icon prepared. Data packages go to
        // a separate table and fetch no icon.
        if (type == 0) {
            bCreated = application.getDbManager().addGameDownloadRecord(dr);
            if (bCreated) {
                Statistics.recordWithArgs("btn_downgame`" + dr.gameId + "``");
                ensureAppIcon(dr);
            }
        } else {
            bCreated = application.getDbManager().addDataPackageRecord(dr);
            if (bCreated)
                Statistics.recordWithArgs("downdatapacket", 1, dr.gameId);
        }

        if (bCreated) {
            // Posting before starting the service lets listeners see the new task first. The
            // service receives the record as a Serializable extra under "downloadRecord".
            application.getMessageCenter().post(Message.Type.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, dr, 2);
            Intent intent = new Intent(application,BackgroundService.class);
            intent.putExtra("downloadRecord", (Serializable) dr);
            application.startService(intent);
        } else {
            // Returning null here is what tells downloadGameWithDataPackage not to queue the data
            // package.
            dr = null;
        }

		return dr;
	}

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The trailing separator
     * means a base of "/a/apk" accepts "/a/apk/x" but not "/a/apk2/x". An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
	
	
	/**
	 * Tries four sources in order: the icon already at its destination, the web-image cache under
	 * the same file name, the cache under an altered name, and finally a server download. Each
	 * cache hit copies the file, notifies, and returns early.
	 */
	private static void ensureAppIcon(final DownloadRecord dr) {

        try {
            // 检查本地图标是否存在
            String imageUrl = dr.appIconDestPath;
            boolean bLocalExists = NativeUtil.fileExists(imageUrl);

            String imagePath = null;

            BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
            // 不存在时检查网页缓存目录中是否已有该图标
            if (!bLocalExists) {
                imagePath = CommonUtil.getWebImageDir(application).getAbsolutePath();
                int indexOfSlash = imageUrl.lastIndexOf('/');
                // fileName keeps its leading slash, so it can be appended directly to the cache
                // directory. If the destination holds no '/', lastIndexOf gives -1, substring
                // throws, and the outer catch just logs.
                String fileName = imageUrl.substring(indexOfSlash);
                String webImagePath = imagePath + fileName;
                if (NativeUtil.fileExists(webImagePath)) {

                    CommonUtil.copyFile(webImagePath, imageUrl);
                    DownloadServiceHelper.notifyAppLogoDownloadComplete(dr);
                    application.getMessageCenter().post(Message.Type.DOWNLOAD_EVENT_ICON_DOWNLOADED, dr, 1);
                    return;
                }

                // 换一种文件名写法（加或去掉下划线）再找一次
                if (fileName.indexOf('-') == -1) {
                    fileName = fileName.replace(".", "_.");
                } else {
                    fileName = fileName.replace("_", "");
                }

                webImagePath = imagePath + fileName;
                if (NativeUtil.fileExists(webImagePath)) {
                    CommonUtil.copyFile(webImagePath, imageUrl);
                    DownloadServiceHelper.notifyAppLogoDownloadComplete(dr);
                    application.getMessageCenter().post(Message.Type.DOWNLOAD_EVENT_ICON_DOWNLOADED, dr, 1);
                    return;
                }
            }

            // 现在去服务器上下载
            String cachePath = "";
            // 有游戏id
            if (dr.gameId > 0) {
                // The cache name is keyed by gameId when it is positive, so gameId 42 gives
                // "<imageDir>/42.img". Otherwise it is keyed by package name and version name.
                cachePath = CommonUtil.getImageDir(application).toString() + "/" + dr.gameId + ".img";
            } else {
                // 按包名+版本名去找
                cachePath = CommonUtil.getImageDir(application).toString() + "/" + dr.pkgName + "_" + dr.versionName + ".img";
            }

            // The callback keeps cachePath and, when finished, renames that file onto
            // appIconDestPath.
            application.getAssetCache().downloadFile(dr.appIconUrl, dr.appIconDestPath, new IconDownloadCallback(dr, cachePath));

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Implements HttpDownloader.DownloadListener2, whose methods differ from this package's
     * DownloadListener2. Progress is ignored; only completion and failure are acted on.
     */
    static class IconDownloadCallback implements HttpDownloader.DownloadListener2 {

        private DownloadRecord record;
        private String cachePath;

        public IconDownloadCallback(DownloadRecord record, String cachePath) {
            this.record = record;
            this.cachePath = cachePath;
        }

        @Override
        public void onProgress(long downloadedSize, long totalSize) {

        }

        @Override
        public void onFinished() {
            // Renames the cache file first, then notifies the service helper and posts the same
            // icon event, with argument 1, that the cache-hit paths post.
            CommonUtil.renameFile(cachePath, record.appIconDestPath);

            DownloadServiceHelper.notifyAppLogoDownloadComplete(record);

            // 告诉UI层
            ((MessagePump<DownloadRecord>)MessagePump.getInstance()).post(Message.Type.DOWNLOAD_EVENT_ICON_DOWNLOADED, record, 1);
        }

        @Override
        public void onError(Exception e) {
            // Failure is only logged. No event is posted, so listeners are never told the icon
            // arrived.
            e.printStackTrace();
        }
    }

}
