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
    private DefaultDbHelper resourceDao;
    private DownloadDaoCompat configDao;
    private CacheStore gameCacheDao;
    private TaskDao notificationDao;

    private NotificationDao2 taskDao;
    private NetworkMonitorDao networkMonitorDao;
    private PacketDao pushDao;
    private CommentHistoryDao reservationDao;
    private MyGiftDao myGiftDao;  // 礼包
    private NotificationDao notificationDao2;
    private MessageDao messageDao;  // 消息

    /**
     * Every DAO is built on the same helper, so they share one database.
     */
    public DaoManager(BrivoViaDatabase databaseHelper) {
        super(databaseHelper);
        downloadDao = new DownloadDao(databaseHelper);
        resourceDao = new DefaultDbHelper(databaseHelper);
        configDao = new DownloadDaoCompat(databaseHelper);
        gameCacheDao = new CacheStore(databaseHelper);
        notificationDao = new TaskDao(databaseHelper);
        taskDao = new NotificationDao2(databaseHelper);
        networkMonitorDao = new NetworkMonitorDao(databaseHelper);
        pushDao = new PacketDao(databaseHelper);
        reservationDao = new CommentHistoryDao(databaseHelper);
        myGiftDao = new MyGiftDao(databaseHelper);
        notificationDao2 = new NotificationDao(databaseHelper);
        messageDao = new MessageDao(databaseHelper);
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    /**
     * Returns the NotificationDao2 instance held in the taskDao field.
     */
    public NotificationDao2 getTaskDao() {
        return taskDao;
    }

    public CommentHistoryDao getCommentHistoryDao() {
        return reservationDao;
    }

    public MyGiftDao getMyGiftDao() {
        return myGiftDao;
    }

    /**
     * Returns the NotificationDao instance held in notificationDao2, not the TaskDao stored in the
     * field notificationDao.
     */
    public NotificationDao getNotificationDao() {
        return notificationDao2;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    /**
     * The notifications_tb DAO (push messages, booked news, my-game ads).
     */
    public NotificationDao2 getNotificationTable() {
        return taskDao;
    }

    public boolean addGameDownloadRecord(DownloadRecord downloadRecord) {
        return downloadDao.saveRecord(downloadRecord);
    }

    public boolean addDataPackageRecord(DownloadRecord downloadRecord) {
        return downloadDao.savePacketRecord(downloadRecord);
    }

    public void deleteDownloadRecordById(int gameId) {
        downloadDao.deletePacketRecord(gameId);
    }

    public List<DownloadRecord> getAllDownloadRecords() {
        return downloadDao.getDownloadRecords();
    }

    @Deprecated
    public List<DownloadRecord> getDownloadRecordList() {
        return downloadDao.getPacketRecords();
    }

    public void addDownloadRecord(int gameId, String filePath, long totalSize, long downloadSize, int downloadState) {
        downloadDao.updateRecordProgress(gameId, filePath, totalSize, downloadSize, downloadState);
    }

    public void updateDownloadRecord(int id, long totalSize, long downloadSize, int downloadState) {
        downloadDao.updatePacketProgress(id, totalSize, downloadSize, downloadState);
    }

    public void updateDownloadRecordPath(int id, String filePath) {
        downloadDao.deleteRecord(id, filePath);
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

    public DownloadRecord findDownloadRecord(int gameId, String filePath) {
        return downloadDao.getRecord(gameId, filePath);
    }

    public DownloadRecord findDownloadRecordByPackage(String packageName, int VersionCode, long fileSize) {
        return downloadDao.findRecordByVersion(packageName, VersionCode, fileSize);
    }

    public DownloadRecord findDownloadRecordByIdAndPath(int gameId, String filePath) {
        return downloadDao.getPacketRecord(gameId, filePath);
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

    public void putConfig(String key, int value) {
        // The configuration map is stored through the TaskDao instance held in the notificationDao
        // field.
        notificationDao.addIgnoredUpgrade(key, value);
    }

    public Map<String, Integer> getConfigMap() {
        return notificationDao.getIgnoredUpgrades();
    }

    public Map<String, Integer> getPackageVersionCodes() {
        return getConfigMap();
    }

    public void saveNetworkMonitorApp(TaskTimer appInfo) {
        networkMonitorDao.saveMonitorApp(appInfo);
    }

    public void addTask(MyGameNotificationInfo task) {
        // Task operations go through the NotificationDao2 instance held in taskDao.
        taskDao.insertNotification(task);
    }

    public void updateTask(MyGameNotificationInfo task) {
        taskDao.updateNotification(task.id, task.type, task.title, task.summary, task.displayTime, task.targetLocation,
                task.displayState, task.validStartTime, task.validEndTime, task.showStartTime, task.showEndTime);
    }

    public void updateTaskState(int taskId, int status) {
        taskDao.updateNotificationStatus(taskId, status);
    }

    public List<MyGameNotificationInfo> findTasks(int status, Integer gameId) {
        return taskDao.getNotificationsByStatus(status, gameId);
    }

    public MyGameNotificationInfo findTask(int taskId) {
        return taskDao.getNotification(taskId);
    }

    public boolean removeTask(int taskId) {
        return taskDao.hasNotification(taskId);
    }

    public void saveInstalledGame(InstalledGameRecord record) {
        // Installed data packages are stored through the PacketDao instance held in pushDao.
        pushDao.savePacket(record);
    }

    public InstalledGameRecord getInstalledGameRecord(String pkgName) {
        return pushDao.findPacket(pkgName);
    }

    public void deleteInstalledGameRecord(int installedGameId, String pkgName) {
        pushDao.deletePacket(installedGameId, pkgName);
    }

    /**
     * Whether the push message is already stored.
     */
    public boolean findMessage(int msgId) {
        return taskDao.hasNotification(msgId);
    }

    public void saveMessage(MyGameNotificationInfo message) {
        addTask(message);
    }

    /**
     * Sets the stored status of a push message (1 once it has been shown).
     */
    public void putConfig(int msgId, int status) {
        updateTaskState(msgId, status);
    }

}
