/*
 * Gathers the app's table-specific DAOs behind one object. The constructor builds each DAO over
 * the same BrivoViaDatabase helper, which is also handed to the DbHelperWrapper superclass. Each
 * public method then either returns a DAO or forwards one call to it. Callers use this one
 * instance for downloads, packet records, caches, ignored upgrades, notifications, installed games
 * and network monitoring. Task calls and push-message calls both land on the single
 * NotificationDao2 instance, so they read and write the same rows. No method adds logic of its own
 * beyond choosing the DAO and, for updateTask, unpacking the info object's fields.
 */
package cn.brivovia.gamemanagerhd.database;

import cn.brivovia.gamemanagerhd.cache.CacheEntry;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledGameRecord;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.pojo.TaskTimer;

import java.util.List;
import java.util.Map;

public class DaoManager extends DbHelperWrapper {

    private DownloadDao downloadDao;
    private DefaultDbHelper defaultDbHelper;
    private DownloadDaoCompat downloadDaoCompat;
    private CacheStore gameCacheDao;
    /**
     * Although typed as TaskDao, this instance serves only the ignored-upgrade map in
     * addIgnoredUpgrade and getIgnoredUpgrades.
     */
    private TaskDao ignoredUpgradeDao;

    /**
     * A single instance shared by the task methods, the push-message methods, getTaskDao and
     * getNotificationTable.
     */
    private NotificationDao2 notificationTableDao;
    private NetworkMonitorDao networkMonitorDao;
    private PacketDao packetDao;
    private CommentHistoryDao commentHistoryDao;
    private MyGiftDao myGiftDao;  // 礼包
    /**
     * Separate from notificationTableDao: this one is the NotificationDao class, exposed through
     * getNotificationDao.
     */
    private NotificationDao netGameNotificationDao;
    private MessageDao messageDao;  // 消息

    /**
     * Every DAO is created eagerly here over the same helper, so all of them share one database
     * and the getters below never return null.
     */
    public DaoManager(BrivoViaDatabase databaseHelper) {
        super(databaseHelper);
        downloadDao = new DownloadDao(databaseHelper);
        defaultDbHelper = new DefaultDbHelper(databaseHelper);
        downloadDaoCompat = new DownloadDaoCompat(databaseHelper);
        gameCacheDao = new CacheStore(databaseHelper);
        ignoredUpgradeDao = new TaskDao(databaseHelper);
        notificationTableDao = new NotificationDao2(databaseHelper);
        networkMonitorDao = new NetworkMonitorDao(databaseHelper);
        packetDao = new PacketDao(databaseHelper);
        commentHistoryDao = new CommentHistoryDao(databaseHelper);
        myGiftDao = new MyGiftDao(databaseHelper);
        netGameNotificationDao = new NotificationDao(databaseHelper);
        messageDao = new MessageDao(databaseHelper);
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    /**
     * Same as getNotificationTable().
     */
    public NotificationDao2 getTaskDao() {
        // Returns the very same object as getNotificationTable, so changes made through either one
        // are seen by both.
        return notificationTableDao;
    }

    public CommentHistoryDao getCommentHistoryDao() {
        return commentHistoryDao;
    }

    public MyGiftDao getMyGiftDao() {
        return myGiftDao;
    }

    public NotificationDao getNotificationDao() {
        return netGameNotificationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    /**
     * The notifications_tb DAO (push messages, booked news, my-game ads).
     */
    public NotificationDao2 getNotificationTable() {
        return notificationTableDao;
    }

    public boolean addGameDownloadRecord(DownloadRecord downloadRecord) {
        return downloadDao.saveRecord(downloadRecord);
    }

    public boolean addDataPackageRecord(DownloadRecord downloadRecord) {
        return downloadDao.savePacketRecord(downloadRecord);
    }

    /**
     * Forwards to DownloadDao.deletePacketRecord, keyed by row id, whereas deleteDownloadRecord
     * uses deleteRecord with a game id and package name.
     */
    public void deleteDownloadRecordById(int id) {
        downloadDao.deletePacketRecord(id);
    }

    public List<DownloadRecord> getAllDownloadRecords() {
        return downloadDao.getDownloadRecords();
    }

    @Deprecated
    public List<DownloadRecord> getDownloadRecordList() {
        // Returns DownloadDao's packet records, not the list that getAllDownloadRecords gives.
        return downloadDao.getPacketRecords();
    }

    public void updateDownloadProgress(int gameId, String pkgName, long downloadedBytes, long fileLength, int downloadState) {
        downloadDao.updateRecordProgress(gameId, pkgName, downloadedBytes, fileLength, downloadState);
    }

    public void updatePacketProgress(int id, long downloadedBytes, long fileLength, int downloadState) {
        downloadDao.updatePacketProgress(id, downloadedBytes, fileLength, downloadState);
    }

    public void deleteDownloadRecord(int gameId, String pkgName) {
        downloadDao.deleteRecord(gameId, pkgName);
    }

    public void resetDownloadRecords() {
        downloadDao.resetUnfinishedStates();
    }

    public void pauseDownloadRecords() {
        downloadDao.markStoppedStates();
    }

    public void clearDownloadRecords() {
        downloadDao.resetMissingFileRecords();
    }

    public DownloadRecord findDownloadRecord(int gameId, String pkgName) {
        return downloadDao.getRecord(gameId, pkgName);
    }

    /**
     * Matches on package name, version code and file size together; all three are passed on
     * unchanged.
     */
    public DownloadRecord findDownloadRecordByPackage(String packageName, int VersionCode, long fileSize) {
        return downloadDao.findRecordByVersion(packageName, VersionCode, fileSize);
    }

    public DownloadRecord findPacketRecord(int gameId, String pkgName) {
        return downloadDao.getPacketRecord(gameId, pkgName);
    }

    @Deprecated
    public void saveDownloadCache(String cacheKey, String cacheValue, long expires) {
        gameCacheDao.put(cacheKey, cacheValue, expires);
    }

    @Deprecated
    public void deleteDownloadCache(String cacheKey) {
        gameCacheDao.remove(cacheKey);
    }

    public CacheEntry getDownloadCache(String cacheKey) {
        return gameCacheDao.get(cacheKey);
    }

    public void clearDownloadCache() {
        gameCacheDao.removeExpired();
    }

    public void addIgnoredUpgrade(String key, int value) {
        ignoredUpgradeDao.addIgnoredUpgrade(key, value);
    }

    public Map<String, Integer> getIgnoredUpgrades() {
        return ignoredUpgradeDao.getIgnoredUpgrades();
    }

    /**
     * Returns exactly what getIgnoredUpgrades returns; no separate version-code store is read.
     */
    public Map<String, Integer> getPackageVersionCodes() {
        return getIgnoredUpgrades();
    }

    public void saveNetworkMonitorApp(TaskTimer appInfo) {
        networkMonitorDao.saveMonitorApp(appInfo);
    }

    public void addTask(MyGameNotificationInfo task) {
        notificationTableDao.insertNotification(task);
    }

    public void updateTask(MyGameNotificationInfo task) {
        // Only the fields listed here are passed on, with the row chosen by task.id; other fields
        // of the object do not reach the DAO.
        notificationTableDao.updateNotification(task.id, task.type, task.title, task.summary, task.displayTime, task.targetLocation,
                task.displayState, task.validStartTime, task.validEndTime, task.showStartTime, task.showEndTime);
    }

    public void updateTaskState(int taskId, int status) {
        notificationTableDao.updateNotificationStatus(taskId, status);
    }

    /**
     * gameId is a boxed Integer and is passed through as is, so a null reaches
     * getNotificationsByStatus unchanged.
     */
    public List<MyGameNotificationInfo> findTasks(int status, Integer gameId) {
        return notificationTableDao.getNotificationsByStatus(status, gameId);
    }

    public MyGameNotificationInfo findTask(int taskId) {
        return notificationTableDao.getNotification(taskId);
    }

    public boolean hasTask(int taskId) {
        return notificationTableDao.hasNotification(taskId);
    }

    public void saveInstalledGame(InstalledGameRecord record) {
        packetDao.savePacket(record);
    }

    public InstalledGameRecord getInstalledGameRecord(String pkgName) {
        return packetDao.findPacket(pkgName);
    }

    public void deleteInstalledGameRecord(int installedGameId, String pkgName) {
        packetDao.deletePacket(installedGameId, pkgName);
    }

    /**
     * Whether the push message is already stored.
     */
    public boolean hasMessage(int msgId) {
        // Uses the same id lookup as hasTask, so a message id and a task id with equal values
        // refer to the same stored row.
        return notificationTableDao.hasNotification(msgId);
    }

    public void saveMessage(MyGameNotificationInfo message) {
        // Stored exactly like a task, through addTask, in the same table.
        addTask(message);
    }

    /**
     * Sets the stored status of a push message (1 once it has been shown).
     */
    public void setMessageStatus(int msgId, int status) {
        updateTaskState(msgId, status);
    }

}
