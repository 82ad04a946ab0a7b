/*
 * Keeps a small map of user and device strings in an XML backup file. A single instance reads the
 * file into memory on first use through load(). Each put or putAll then rewrites the whole file
 * from the in-memory map with save(), which syncs the file descriptor to disk. The
 * ILocalDataBackup methods return constant results, so the map methods are the working interface.
 * An upgrade callback fills the map with device identifiers.
 */
package cn.brivovia.gamemanagerhd.util;

import android.text.TextUtils;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.gift.ILocalDataBackup;
import cn.brivovia.gamemanagerhd.ClientVersionTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * 用户相关信息备份
 */
public class UserInfoBackupManager implements ILocalDataBackup {
    private static UserInfoBackupManager instance;

    public static UserInfoBackupManager getInstance() {
        // Creation holds the class lock, so concurrent first calls share one instance.
        synchronized (UserInfoBackupManager.class) {
            if (instance == null) {
                instance = new UserInfoBackupManager();
            }
        }
        return instance;
    }

    private boolean loaded;
    @SuppressWarnings("rawtypes")
    private Map dataMap = new HashMap();

    private UserInfoBackupManager() {
    }

    @Override
    public boolean backupData(String data) {
        return true;
    }

    @Override
    public Object restoreData(String type) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean putAll(Map map) {
        boolean result = false;
        if (map != null && map.size() >= 0) {
            load();
            dataMap.putAll(map);
            result = save();
        }
        return result;
    }

    /**
     * Empty or null data is rejected without touching the file. Otherwise the value replaces any
     * earlier one for the key, and the whole map is rewritten.
     */
    public boolean put(String key, String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        load();
        dataMap.put(key, data);
        return save();
    }

    public String get(String key) {
        load();
        if (contains(key)) {
            return (String) dataMap.get(key);
        } else {
            return null;
        }
    }

    @Override
    public boolean clearBackup(String type) {
        return false;
    }

    /**
     * Reads only the in-memory map and does not call load. get calls load before it, so its check
     * sees the file contents.
     */
    public boolean contains(String key) {
        return dataMap.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!loaded) {
            HashMap map = null;
            File file = getBackupFile();
            BufferedInputStream bis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis, 16 * 1024);
                map = XmlUtils.MapXmlCodec.readMap(bis);
            } catch (XmlPullParserException e) {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (IOException e) {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The flag is set even when reading failed or the file was empty, and then the map
            // starts empty, so the read is not retried for this instance.
            loaded = true;
            if (map != null) {
                dataMap = map;
            } else {
                dataMap = new HashMap();
            }
        }
    }

    /**
     * Creates only the last directory level, and an empty file when one is missing. Creation
     * failures are printed, and the File is still returned.
     */
    private File getBackupFile() {
        File directory = new File(BASE_BACKUP_DIR);
        if (!directory.exists()) {
            directory.mkdir();
        }

        File file = new File(directory, "backup_user_info_data.bak");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Overwrites the file with the full map through XmlUtils.MapXmlCodec. The result is true when
     * writeMap and syncStream both return without throwing.
     */
    private boolean save() {
        boolean result = false;
        FileOutputStream fos = null;
        File file = getBackupFile();
        fos = openOutput(file);
        try {
            XmlUtils.MapXmlCodec.writeMap(dataMap, fos);
            syncStream(fos);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Forces written bytes to storage through the file descriptor. A null stream counts as
     * success, and an IOException returns false.
     */
    public static boolean syncStream(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.getFD().sync();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * If the first open fails, tries once to create the parent directory and reopen; null is
     * returned when either step fails.
     */
    private static FileOutputStream openOutput(File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            if (!file.getParentFile().mkdir()) {
                Log.e("UserInfoBackupManager", "Couldn't create directory for backup file " + file);
                return null;
            }
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e2) {
                Log.e("UserInfoBackupManager", "Couldn't create backup file " + file, e2);
                return null;
            }
        }
        return out;
    }

    public static class UserInfoBackupWorker extends ClientVersionTracker.VersionCallback {

        @Override
        public void onUpgradeFinish(ClientVersionTracker tracker, int oldVersion, int currentVersion) {
            super.onUpgradeFinish(tracker, oldVersion, currentVersion);
            // On an upgrade from below 7, or when the current version is 999, stores the uuid,
            // imei, imsi and mac values in a single putAll, so the file is written once.
            if (oldVersion < 7 || currentVersion == 999) {
                Map map = new HashMap();
                map.put("uuid", CommonUtil.getUuid(BrivoViaClientApplication.getInstance()));
                map.put("imei", CommonUtil.getImei(BrivoViaClientApplication.getInstance()));
                map.put("imsi", CommonUtil.getImsi(BrivoViaClientApplication.getInstance()));
                map.put("mac", CommonUtil.getMacAddress(BrivoViaClientApplication.getInstance()));
                boolean result = UserInfoBackupManager.getInstance().putAll(map);
                Log.d("UserInfoBackupManager", "UserInfoBackupWorker result :" + result);
            }
        }
    }
}
