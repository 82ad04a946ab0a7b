/*
 * Runs the client's downloads by grouping each game's records under a key from
 * CommonUtil.prefixWithNumber, with one notification per group whose id is that key's hashCode. A
 * record either joins downloadingGroups, where startTask gives it a DownloadTask, or waits in
 * queuedGroups in the order of queuedKeys until processQueue finds a free slot. Each task's
 * TaskListener writes its progress to recordStore, to the shared notification and to the client
 * Messenger. addDownload, pauseGame, resumeGame and processQueue do their work on the worker
 * thread, while cancelRecord, pauseAll and stopAll act on the caller's thread. onNetworkChanged
 * sets the slot count from the network type and pauses or resumes the queue.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.database.BrivoViaDatabase;
import cn.brivovia.gamemanagerhd.download.DownloadListener2;
import cn.brivovia.gamemanagerhd.download.DownloadManager;
import cn.brivovia.gamemanagerhd.download.DownloadTask;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message.Type;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;
import cn.brivovia.gamemanagerhd.ui.CustomNotification.Action;
import cn.brivovia.gamemanagerhd.ui.CustomNotification.NotificationInfo;
import cn.brivovia.gamemanagerhd.util.BitmapUtil;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.Logger;
import cn.brivovia.gamemanagerhd.util.TaskQueueThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadController {
	private String logTag = "DownloadWorkControl";

	private MessagePump messageCenter;

	private Context context;

	private BrivoViaClientApplication application;

	/**
	 * Stored copy of each record: the listeners and the pause paths write byte counts and state
	 * here, and pauseGame and resumeGame read records back from it.
	 */
	private DaoManager recordStore;

	/**
	 * Client-side channel; sendMessage posts numbered events to it, with a record or a
	 * DownloadEventData as payload.
	 */
	private Messenger messenger;

	/**
	 * Created on the first finished download and reused for each later completion sound.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Running DownloadTask per record id; an entry is removed when its task is paused, cancelled
	 * or finished.
	 */
	private final Map<Integer, DownloadTask> activeTasks = new ConcurrentHashMap<Integer, DownloadTask>();

	/**
	 * Tasks that pauseGame took out of activeTasks; startTask removes one and resumes it, so its
	 * TaskListener, speed slot and notification carry over and no new task is created.
	 */
	private final Map<Integer, DownloadTask> pausedTasks = new ConcurrentHashMap<Integer, DownloadTask>();

	/**
	 * Records now holding a slot, by group key. Its size is the number of slots in use and is
	 * compared against maxConcurrentTasks, so all records of one game share a single slot.
	 */
	private final Map<String, ArrayList<DownloadRecord>> downloadingGroups = new ConcurrentHashMap<String, ArrayList<DownloadRecord>>();

	/**
	 * Per-group list of speed slots from idsForKey; each TaskListener appends one entry and writes
	 * its latest speed there, and onProgressDetailed sums the list into the group speed.
	 */
	private final Map<String, ArrayList<Integer>> notifIdsByKey = new ConcurrentHashMap<String, ArrayList<Integer>>();

	/**
	 * FIFO order of waiting groups; processQueue only ever looks at its head, and each key here
	 * has its records in queuedGroups.
	 */
	private final ConcurrentLinkedQueue<String> queuedKeys = new ConcurrentLinkedQueue<String>();

	private final Map<String, ArrayList<DownloadRecord>> queuedGroups = new ConcurrentHashMap<String, ArrayList<DownloadRecord>>();

	/**
	 * 保存通知对象,使用游戏的gameId:pkgName.的hashCode区分通知.
	 */
	private final Map<Integer, Notification> notifications = new ConcurrentHashMap<Integer, Notification>();

	/**
	 * Notification content per notification id, kept so that later updates can refill the same
	 * Notification object instead of building a new one.
	 */
	private final Map<Integer, NotificationInfo> notificationInfos = new ConcurrentHashMap<Integer, NotificationInfo>();

	/**
	 * Rounded icons by notification id, filled by loadIcon and dropped by cancelNotification when
	 * a notification is removed.
	 */
	private final Map<Integer, Bitmap> icons = new ConcurrentHashMap<Integer, Bitmap>();

	private CustomNotification notifier;

	/**
	 * Fills the views of the cached Notification objects from a NotificationInfo and one action
	 * button; it is built once, with the content intent passed to the constructor.
	 */
	private CustomNotification.UpdatableBuilder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Thread that runs posted Runnables; the methods that post to it have their reads and writes
	 * of the group maps done there.
	 */
	final TaskQueueThread worker = new TaskQueueThread(20);

	/**
	 * 最大并发任务数.
	 */
	private int maxConcurrentTasks; 

	/**
	 * 当前最优先展示的通知id.
	 */
	private int currentNotifId;

	/**
	 * Last state seen by onNetworkChanged; setPausedNotification reads it to choose between the
	 * paused text and the no-network text.
	 */
	private NetworkState networkState = NetworkState.UNAVAILABLE;

	/**
	 * Set by onError just before it calls pauseGame, and cleared by pauseGame after use, so that
	 * pause keeps the failure notification instead of drawing the paused one. It is one flag
	 * shared by all groups.
	 */
	private boolean lastTaskFailed = false;

	/**
	 * Creates the DownloadTask for each new record; onNetworkChanged switches its WAP mode.
	 */
	protected DownloadManager downloader;

	public DownloadController(final Context context, Messenger messenger, PendingIntent contentIntent) {
		this.context = context;
		this.messenger = messenger;

		// init params
		this.messageCenter = MessagePump.getInstance();
		this.application = BrivoViaClientApplication.getInstance();
        this.recordStore = new DaoManager(new BrivoViaDatabase(application));
		this.notifier = new CustomNotification();
		this.notificationBuilder = new CustomNotification.UpdatableBuilder(this.context);
		this.notificationBuilder.setContentIntent(contentIntent);

		StringBuilder agentSb = new StringBuilder(this.application.getUserAgent()).append("; ");
		CommonUtil.appendAgentInfo(context, agentSb);
		// The user agent is the application's own agent, then "; ", then whatever
		// CommonUtil.appendAgentInfo appends.
		this.downloader = new DownloadManager(agentSb.toString(), 6);
		// Must come after downloader is created, because onNetworkChanged calls setWapMode on it;
		// it also gives maxConcurrentTasks its first value, which is zero until then.
		onNetworkChanged();

		this.notificationManager = this.application.getNotificationManager();
		// Started last, after every field that a posted Runnable can touch has been set.
		worker.start();
	}

	/**
	 * 添加一个下载任务,会检测网络状态和最大并发配置,如果添加失败将会把任务加入等待队列.
	 */
	public void addDownload(final DownloadRecord record) {
		// checkNetwork returns true only when there is no network, and in that case it has already
		// queued the record and shown the no-network notification, so nothing more is done here.
		if (!checkNetwork(record)) {
			worker.enqueue(new Runnable() {
				
				@Override
				public void run() {
					String key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
					// A free slot starts the record, and a group that is already downloading also
					// takes it without using a new slot. E.g. with maxConcurrentTasks 1 and game A
					// downloading, another record of A starts, while a record of game B is queued.
					if (downloadingGroups.size() < maxConcurrentTasks || downloadingGroups.containsKey(key)) {
						startDownload(record);
					} else {
						queueRecord(record, true);
					}
				}
			});
		}
	}

	/**
	 * Adds the record to its group's waiting list, creating the group and appending its key to the
	 * back of queuedKeys when the group is new; a record whose id is already there is not added
	 * twice. Message 26 is sent either way, and setWaiting also shows the waiting notification.
	 */
	private void queueRecord(DownloadRecord record, boolean setWaiting) {
		String key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
		ArrayList<DownloadRecord> queue = queuedGroups.get(key);
		if (queue == null) {
			queue = new ArrayList<DownloadRecord>();
			queuedGroups.put(key, queue);
			queuedKeys.add(key);
			queue.add(record);
		} else if (!containsRecord(queue, record)) {
			queue.add(record);
		}

		sendMessage(26, record);
		if (setWaiting) {
			int notifId = key.hashCode();
			setWaitingNotification(notifId, record);
		}
	}

	/**
	 * Puts the record into its downloading group, creating the group if needed. A record whose id
	 * is already in the group is ignored, so repeated calls from processQueue or addDownload start
	 * no second task.
	 */
	private void startDownload(DownloadRecord record) {
		String key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
		ArrayList<DownloadRecord> recordList = downloadingGroups.get(key);
		if (recordList == null) {
			recordList = new ArrayList<DownloadRecord>();
			downloadingGroups.put(key, recordList);
		}

		if (!containsRecord(recordList, record)) {
			recordList.add(record);
            // A record in state 3, which onFinished sets, joins the group without a task, so the
            // group's completion checks still count it as finished.
            if(record.state != 3){
                // Records of any type other than 0 take the app name of the group's first record.
                String appName = record.type == 0 ? record.appName : recordList.get(0).appName;
                startTask(record, appName);
            }
		}
	}
	
	/**
	 * Matches by record id only, so a different object with the same id counts as present.
	 */
	private boolean containsRecord(List<DownloadRecord> recordList, DownloadRecord record) {
		boolean contain = false;
		for(int j = 0; j < recordList.size(); j++) {
			if(recordList.get(j).id == record.id) {
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * 暂停所有下载任务.
	 */
	public void pauseAll() {
		// Queued groups are merged in first so that they are saved as paused too. The loop then
		// puts every group back into the queue in the map's iteration order, not in the old queue
		// order.
		downloadingGroups.putAll(queuedGroups);
		queuedKeys.clear();
		queuedGroups.clear();

		for (Entry<String, ArrayList<DownloadRecord>> entry : downloadingGroups.entrySet()) {
			String key = entry.getKey();
			int notifId = key.hashCode();
			ArrayList<DownloadRecord> recordList = entry.getValue();
			queuedKeys.add(key);
			queuedGroups.put(key, recordList);
			for (int i = 0; i < recordList.size(); i++) {
				DownloadRecord record = recordList.get(i);
				if (i == 0) {
					// Only the group's first record drives the shared notification.
					updatePausedNotification(notifId, record, true);
				}
				
				DownloadTask task = activeTasks.get(record.id);
				if (task != null) {
					// The task is cancelled rather than paused and is not kept in pausedTasks, so
					// a later start creates a new task.
					task.cancel();
					activeTasks.remove(record.id);
				}

				// Records of type 0 are saved with updateDownloadProgress by game and package; other
				// types are updated by record id. State 2 is the paused state.
				if (record.type == 0) {
					recordStore.updateDownloadProgress(record.gameId, record.pkgName, record.downloadedBytes, record.fileLength,
							2);
				} else {
					recordStore.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
				}
			}
		}

		// Every group now sits in the queue and all slots are free; processQueue is not called
		// here, so the groups wait for resumeQueued or for a later addDownload.
		downloadingGroups.clear();
	}

	/**
	 * 停止所有下载任务并移除其通知.
	 */
	public void stopAll() {
		// Queued groups are dropped without saving their state; only the downloading groups are
		// saved as paused and lose their notification.
		queuedKeys.clear();
		queuedGroups.clear();

		for (Entry<String, ArrayList<DownloadRecord>> entry : downloadingGroups.entrySet()) {
			int notifId = entry.getKey().hashCode();
			ArrayList<DownloadRecord> recordList = entry.getValue();
			for (int i = 0; i < recordList.size(); i++) {
				DownloadRecord record = recordList.get(i);
				if (i == 0) {
					// remove the old notification
					sendMessage(22, record);
					cancelNotification(notifId, true, true);
				}
				DownloadTask task = activeTasks.get(record.id);
				if (task != null) {
					task.cancel();
					activeTasks.remove(record.id);
				}

				if (record.type == 0) {
					recordStore.updateDownloadProgress(record.gameId, record.pkgName, record.downloadedBytes, record.fileLength,
							2);
				} else {
					recordStore.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
				}
			}
		}
		downloadingGroups.clear();
	}

	/**
	 * Pauses one group on the worker thread. It looks for the group first among the downloading
	 * groups, then among the queued groups, and last in recordStore when it is in neither. Only
	 * the downloading case frees a slot and calls processQueue.
	 */
	public void pauseGame(final int gameId, final String pkgName) {
		this.worker.enqueue(new Runnable() {
			
			@Override
			public void run() {
				String key = CommonUtil.prefixWithNumber(gameId, pkgName);
				int notifId = key.hashCode();
				List<DownloadRecord> recordList = downloadingGroups.get(key);

				if (recordList != null && recordList.size() > 0) {
					for (int i = 0; i < recordList.size(); i++) {
						DownloadRecord record = recordList.get(i);
						DownloadTask task = activeTasks.get(record.id);
						if (task != null) {
							// Unlike cancel, pause keeps the task; it moves to pausedTasks so that
							// startTask can resume it with the same listener.
							task.pause();
							task = activeTasks.remove(record.id);
							if (task != null) {
								pausedTasks.put(record.id, task);
							}
						}
						if (record.state != 3) { // 运用过程中，下载未完成
							record.state = 2;
							if (record.type == 0) {
								recordStore.updateDownloadProgress(gameId, pkgName, record.downloadedBytes, record.fileLength,
										2);
							} else {
								recordStore.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
							}
						}
					}
					// The group leaves downloadingGroups before processQueue is called, so the
					// next queued group sees the freed slot.
					downloadingGroups.remove(key);
					DownloadRecord record = recordList.get(0);
					updatePausedNotification(notifId, record, !lastTaskFailed);
					lastTaskFailed = false;
					processQueue();
				} else if (queuedGroups.containsKey(key)) { // check queued.
					// The key is taken out of both queue structures together, so processQueue
					// never finds the key without its list.
					queuedKeys.remove(key);
					List<DownloadRecord> queued = queuedGroups.remove(key);
					for (int i = 0; i < queued.size(); i++) {
						DownloadRecord record = queued.get(i);
						if (i == 0) {
							updatePausedNotification(notifId, record, true);
						}
						if (record.type == 0) {
							recordStore.updateDownloadProgress(gameId, pkgName, record.downloadedBytes, record.fileLength,
									2);
						} else {
							recordStore.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
						}
					}
				} else {
					// The group is neither downloading nor queued, as after stopAll, so the stored
					// record is used; a finished record (state 3) still gets the paused
					// notification but its stored state is not changed.
					DownloadRecord record = recordStore.findDownloadRecord(gameId, pkgName);
					if (record != null) {
						updatePausedNotification(notifId, record, true);
						if (record.state != 3) {
							if (record.type == 0) {
								recordStore.updateDownloadProgress(gameId, pkgName, record.downloadedBytes, record.fileLength,
										2);
							} else {
								recordStore.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Switches the notification to the paused look and posts it again without removing it;
	 * updateUI also tells the client with message 22. Without updateUI (after a failure) the
	 * notification keeps its failure text and retry button.
	 */
	private void updatePausedNotification(int notifId, DownloadRecord record, boolean updateUI) {
		if (updateUI) {
			setPausedNotification(notifId, record);
		}
		cancelNotification(notifId, false, false);
		if (updateUI) {
			sendMessage(22, record);
		}
	}

	/**
	 * Only refills a notification whose Notification and info are both cached under notifId;
	 * otherwise it does nothing. The button becomes a resume action and the notification is no
	 * longer ongoing.
	 */
	private void setPausedNotification(int notifId, DownloadRecord record) {
		Notification notification = notifications.get(notifId);
		NotificationInfo notifInfo = notificationInfos.get(notifId);
		if (notification != null && notifInfo != null && record != null) {
			notifInfo.iconId = android.R.drawable.stat_sys_download_done;
			notifInfo.tickerText = record.appName + " 已暂停";
			notifInfo.title = record.appName;
			if (networkState == NetworkState.UNAVAILABLE) {
				notifInfo.msg = "网络无连接";
			} else {
				notifInfo.msg = "已暂停";
			}
			notifInfo.subText = "";
			notifInfo.maxProgress = 100;
			notifInfo.indeterminate = false;
			notifInfo.autoCancle = true;
			notifInfo.ongoing = false;

			notificationBuilder.fillNotification(notification, notifInfo, NotificationButtons.resumeAction(context, record));
			notifications.put(notifId, notification);
			notificationInfos.put(notifId, notifInfo);
		}
	}

    /**
     * Restarts a paused game on the worker thread from the records in recordStore: the one from
     * findDownloadRecord and, if there is one, the one from findPacketRecord.
     */
    public void resumeGame(final int gameId, final String pkgName) {
        worker.enqueue(new Runnable() {
            @Override
            public void run(){

                String key = CommonUtil.prefixWithNumber(gameId, pkgName);
                // Drops the group's speed slots, so listeners created after this start a fresh
                // list; listeners that already exist keep the list they hold.
                notifIdsByKey.remove(key);
                int notifId = key.hashCode();
                DownloadRecord record = recordStore.findDownloadRecord(gameId, pkgName);
                if (record != null) {

                    // addDownload either queues the record at once when there is no network, or
                    // posts its start-or-queue choice to the worker.
                    addDownload(record);
                    
                    // 更新为等待下载状态
                    DownloadEventData eventData = new DownloadEventData(record, record.downloadedBytes, record.fileLength, 0);
                    // The waiting event carries the combined size of both records, e.g. 5 MB of 20
                    // plus 30 MB of 80 is sent as 35 MB of 100.
                    DownloadRecord apkRecord = recordStore.findPacketRecord(gameId, pkgName);
                    if (apkRecord != null) {
                        eventData.downloadedBytes = eventData.downloadedBytes + apkRecord.downloadedBytes;
                        eventData.fileLength = eventData.fileLength + apkRecord.fileLength;
                    }
                    // With no network, the addDownload call above has already shown the no-network
                    // notification, and this step would overwrite it.
                    if (NetworkStateDetector.getNetworkState(context) != NetworkState.UNAVAILABLE) { // change state if network connected.
                        setWaitingNotification(notifId, record);
                        sendMessage(23, eventData);
                    }

                    // Looked up again instead of reusing apkRecord and added after the first
                    // record. Both records share one key, so once the first has started a group,
                    // containsKey lets this one join it without using another slot.
                    DownloadRecord apkRecord2 = recordStore.findPacketRecord(gameId, pkgName);
                    if (apkRecord2 != null) {
                        addDownload(apkRecord2);
                    }
                }
            }
        });
    }

	/**
	 * Shows the waiting state with a pause button and posts it at once. It refills the cached
	 * notification when both the notification and its info exist, and otherwise builds new ones
	 * from buildNotificationInfo.
	 */
	private void setWaitingNotification(int notifId, DownloadRecord record) {
		Notification notification = notifications.get(notifId);
		NotificationInfo notifInfo = notificationInfos.get(notifId);
		if (notification != null && notifInfo != null) {
			notifInfo.iconId = android.R.drawable.stat_sys_download_done;
			notifInfo.msg = "准备下载";
			notifInfo.tickerText = record.appName + " 等待下载";
			notifInfo.ongoing = true;
			notifInfo.autoCancle = false;
			Action pauseAction = NotificationButtons.pauseAction(context, record);
			notificationBuilder.fillNotification(notification, notifInfo, pauseAction);
			notifications.put(notifId, notification);
			notificationInfos.put(notifId, notifInfo);
			notificationManager.notify(notifId, notification);
		} else {
			notifInfo = buildNotificationInfo(notifId, record.appName);
			notifInfo.iconId = android.R.drawable.stat_sys_download_done;
			notifInfo.msg = "准备下载";
			notificationInfos.put(notifId, notifInfo);
			Action pauseAction = NotificationButtons.pauseAction(context, record);
			notification = notificationBuilder.buildNotification(notifInfo, pauseAction);
			notifications.put(notifId, notification);
			notificationManager.notify(notifId, notification);
		}
	}

	/**
	 * Builds and posts a notification with a resume button only when none is cached for the group;
	 * an existing notification keeps its look.
	 */
	private void setNoNetworkNotification(DownloadRecord record) {
		String key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
		int notifId = key.hashCode();
		Notification notification = notifications.get(notifId);
		NotificationInfo notifInfo = notificationInfos.get(notifId);
		if (notification == null || notifInfo == null) {
			notifInfo = buildNotificationInfo(notifId, record.appName);
			notifInfo.iconId = android.R.drawable.stat_sys_download_done;
			notifInfo.msg = "网络无连接";
			notificationInfos.put(notifId, notifInfo);
			Action resumeAction = NotificationButtons.resumeAction(context, record);
			notification = notificationBuilder.buildNotification(notifInfo, resumeAction);
			notifications.put(notifId, notification);
			notificationManager.notify(notifId, notification);
		}
	}

	/**
	 * Removes the record's whole group, not just this record, on the caller's thread. A
	 * downloading group has its tasks cancelled and its slot handed to processQueue without saving
	 * any state. A queued group is saved as paused. Both cases end with the notification removed
	 * and message 21 sent.
	 */
	public void cancelRecord(DownloadRecord record) {
		String key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
		List<DownloadRecord> recordList = downloadingGroups.get(key);
		if (recordList != null) {
			for (int i = 0; i < recordList.size(); i++) {
				DownloadRecord tempRecord = recordList.get(i);
				DownloadTask task = activeTasks.get(tempRecord.id);
				if (task != null) {
					task.cancel();
					activeTasks.remove(tempRecord.id);
				}
			}
			downloadingGroups.remove(key);
			processQueue();
		} else if (queuedGroups.containsKey(key)) { // check queued.
			queuedKeys.remove(key);
			List<DownloadRecord> queued = queuedGroups.remove(key);
			for (int i = 0; i < queued.size(); i++) {
				DownloadRecord tempRecord = queued.get(i);
				if (i == 0) {
					cancelNotification(key.hashCode(), true, true);
				}
				if (tempRecord.type == 0) {
					recordStore.updateDownloadProgress(tempRecord.gameId, tempRecord.pkgName, tempRecord.downloadedBytes, tempRecord.fileLength,
							2);
				} else {
					recordStore.updatePacketProgress(tempRecord.id, tempRecord.downloadedBytes, tempRecord.fileLength, 2);
				}
			}
		}

		// cancel notification
		cancelNotification(key.hashCode(), true, true);
		sendMessage(21, record);
	}

	/**
	 * Fills free slots from the head of queuedKeys on the worker thread, and drops a group from
	 * the queue only after each of its records went through startDownload. The capacity check can
	 * fail only at a group's first record, because once startDownload has created the group,
	 * containsKey lets the rest through. E.g. with two slots, one group downloading and queue [A,
	 * B]: A starts, B's first record finds two groups, and the loop returns with B still at the
	 * head.
	 */
	private void processQueue() {
        worker.enqueue(new Runnable() {
            @Override
			public void run() {
                while (true) {
                    String key = queuedKeys.peek();
                    if (key == null) {
                        break;
                    }
                    List<DownloadRecord> queued = queuedGroups.get(key);
                    for (int i = 0; i < queued.size(); i++) {
                        DownloadRecord tempRecord = queued.get(i);
                        if (downloadingGroups.size() >= maxConcurrentTasks && !downloadingGroups.containsKey(key)) {
                            return;
                        }
                        startDownload(tempRecord);
                    }
                    queuedKeys.poll();
                    queuedGroups.remove(key);
                }
            }
        });
	}

	/**
	 * Resumes the paused task for this record id if there is one, and otherwise creates a new
	 * task; either way the task goes into activeTasks. An exception is printed and leaves no entry
	 * in activeTasks.
	 */
	private void startTask(DownloadRecord record, String appName) {
		try {
			DownloadTask task = pausedTasks.remove(record.id);
			if (task != null) {
				TaskListener taskListener = (TaskListener) task.getListener();
				// The listener takes the new record object, so its later updates reach the object
				// now held in downloadingGroups. For types other than 0, the byte counts the
				// listener already had are first copied into that object.
				if (record.type == 0) {
					taskListener.record = record;
				} else {
					record.downloadedBytes = taskListener.record.downloadedBytes;
					record.fileLength = taskListener.record.fileLength;
					taskListener.record = record;
				}
				// The listener's Notification and info become the cached ones for the group again,
				// so the objects the listener fills are the same ones the rest of the class reads
				// and posts.
				int key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName).hashCode();
				notifications.put(key, taskListener.notification);
				notificationInfos.put(key, taskListener.notifInfo);
				task.resume(true);
			} else {
				task = downloader.createTask(record.appUrl, record.appDestPath, new TaskListener(record, appName), false, true, true);
			}
			activeTasks.put(record.id, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current network type, records a statistics event when the type changed to an
	 * available one, and then pauses, limits or resumes downloads to match.
	 */
	public synchronized void onNetworkChanged() {
		SharedPreferences prefs = this.application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		NetworkState newState = NetworkStateDetector.getNetworkState(context);
		if (this.networkState != newState) {
			if (newState != NetworkState.UNAVAILABLE) {
				DemoStatistics.recordWithArgs("btn_network", newState.getName());
			}
		}
		this.networkState = newState;
		// With no network and running tasks, everything is paused and maxConcurrentTasks keeps its
		// old value; with no network and no running tasks, the else branch runs and sets it to 1.
		if (this.networkState == NetworkState.UNAVAILABLE && activeTasks.size() > 0) { // 没有网络连接，暂停全部下载
			BrivoViaClientApplication.getInstance().showToast(context.getString(R.string.net_no_connection));
			pauseAll();
		} else {
			if (this.networkState == NetworkState.WIFI) {
				this.maxConcurrentTasks = 2;
			} else {
				this.maxConcurrentTasks = 1;
			}
			this.downloader.setWapMode(networkState == NetworkState.NET_2G_WAP);
			if (networkState == NetworkState.WIFI) {
				Logger.verbose(logTag, "wifi网络继续下载");
				
				// 接着开始等待的任务.
				resumeQueued();
			} 

			if (this.networkState != NetworkState.UNAVAILABLE) {
				// On a mobile network the preferences decide. With "none_wifi_alert" on (the
				// default), everything is paused. Otherwise the first time sends message 29 with
				// no payload and clears the first-use flag, and later times show a toast and
				// resume the queue.
				boolean onlyWifi = prefs.getBoolean("none_wifi_alert", true); // 默认只在wifi下下载.
				boolean firstUse = prefs.getBoolean("pref_key_frist_gprs_alert", true);
				if (newState != NetworkState.WIFI && onlyWifi) { // 只在WIFI网络下下载,暂停下载
					Logger.verbose(logTag, "设置仅wifi，移动网络暂停下载onlywifi = " + onlyWifi);
					pauseAll();
				} else if (newState != NetworkState.WIFI) {
					if (firstUse) {
						// 初次使用，则弹窗由用户确认是否继续下载.
						Logger.verbose(logTag, "移动网络弹窗提示用户");
						// commit writes synchronously, so the flag is stored before message 29
						// goes out.
						prefs.edit().putBoolean("pref_key_frist_gprs_alert", false).commit();
						sendMessage(29, null);
					} else { // 默认继续下载.
						Logger.verbose(logTag, "移动网络继续下载");
						BrivoViaClientApplication.getInstance().showToast("已自动切换移动网络下载");
						resumeQueued();
					}
				}
			}
		}
	}

	/**
	 * Returns the list of speed slots for a group, creating it on first use; the block is
	 * synchronized so that two listeners of one group created at the same time get the same list.
	 */
	private List<Integer> idsForKey(String key) {
		synchronized (notifIdsByKey) {
			ArrayList<Integer> idList = notifIdsByKey.get(key);
			if (idList == null) {
				idList = new ArrayList<Integer>(2);
				notifIdsByKey.put(key, idList);
			}
			return idList;
		}
	}

	/**
	 * Receives one DownloadTask's callbacks for one record, saves its state and bytes, and updates
	 * the group's shared notification and the client. Listeners of the same group share the key,
	 * the notification id, the speed list and the Notification objects.
	 */
	class TaskListener implements DownloadListener2 {
		private String key;

		private int notifId;

		private int slotIndex;

		private List<Integer> idList;

		private DownloadRecord record;

		private Notification notification;

		private NotificationInfo notifInfo;

		private String appName;

		public TaskListener(DownloadRecord record, String appName) {
			this.record = record;
			this.appName = appName;

			this.key = CommonUtil.prefixWithNumber(record.gameId, record.pkgName);
			this.notifId = this.key.hashCode();
			this.idList = idsForKey(key);
			// Claims a speed slot at the end of the group's list; slotIndex stays valid because
			// slots are only ever appended or set, never removed.
			this.idList.add(0);
			this.slotIndex = this.idList.size() - 1;

			// Uses the group's cached notification when there is one, so that all records of a
			// game update a single notification; otherwise it builds one, which is cached but not
			// posted here.
			this.notifInfo = notificationInfos.get(this.notifId);
			this.notification = notifications.get(this.notifId);
			if (notification == null || notifInfo == null) { // 找不到对应的notification.
				notifInfo = buildNotificationInfo(notifId, appName);
				notificationInfos.put(notifId, notifInfo);
				Action pauseAction = NotificationButtons.pauseAction(context, record);
				notification = notificationBuilder.buildNotification(notifInfo, pauseAction);
				notifications.put(notifId, notification);
			}
		}

		@Override
		public void onStart() {
			record.state = 0;
			sendMessage(26, record);
			if (record.type == 0) {
				recordStore.updateDownloadProgress(record.gameId, record.pkgName, -1, -1, 0);
			} else {
				recordStore.updatePacketProgress(record.id, -1, -1, 0);
			}
			boolean allReady = false; // 所有的游戏的apk和data是否都已经准备好了，如果都准备好了，那么就更新notification.
			List<DownloadRecord> recordList = downloadingGroups.get(key);
			// If the game was removed first, recordList is null and the notification is left as
			// it is.
			if (recordList == null) {
				return;
			}
			// The group counts as ready when no record is in a state above 0 other than 3, so
			// every record is either at 0 or finished. E.g. a second record starting while the
			// first reports progress (state 1) leaves the notification unposted.
			if (recordList.size() > 1) {
				for (int i = 0; i < recordList.size(); i++) { // 判断是否全部为可下载状态
					DownloadRecord tmp = recordList.get(i);
					if (tmp.state > 0 && tmp.state != 3) {
						allReady = false;
						break;
					} else {
						allReady = true;
					}
				}
			} else { // 单个任务组一定全部为可下载状态
				allReady = true;
			}
            loadIconIfMissing();
            notifInfo.msg = "准备下载...";
            notificationBuilder.fillNotification(notification, notifInfo, NotificationButtons.pauseAction(context, record));

			if (allReady) {
				// Posts the notification that was current before, if it still exists, rather than
				// this group's own; this group's id then becomes current.
				Notification currentNotification = notifications.get(currentNotifId);
				if (currentNotification != null) {
					notificationManager.notify(currentNotifId, currentNotification);
				} else {
					notificationManager.notify(notifId, notification);
				}
				currentNotifId = notifId;
			}
		}

        /**
         * A failed load caches nothing, so the icon is tried again on the next call.
         */
        private void loadIconIfMissing(){
			if(notifInfo.bitmap == null){
				Bitmap icon = loadIcon(notifId, record.appIconDestPath);
				if(icon != null){
					notifInfo.bitmap = icon;
					notificationInfos.put(notifId, notifInfo);
				}
			}
        }

		@Override
		public void onProgress(long downloadedBytes, long fileLength) {
			this.idList.set(slotIndex, 0); // reset the speed when resume success.
			// downloadedBytes is not stored on the record here; only onProgressDetailed sets it,
			// so the totals below use the other records' last detailed values.
			record.fileLength = fileLength;
			record.state = 1;
			if (record.type == 0) {
				recordStore.updateDownloadProgress(record.gameId, record.pkgName, downloadedBytes, fileLength, 1);
			} else {
				recordStore.updatePacketProgress(record.id, downloadedBytes, fileLength, 1);
			}
			long totalDownloadedBytes = downloadedBytes;
			long totalFileLength = fileLength;
			boolean allReady = false;
			List<DownloadRecord> recordList = downloadingGroups.get(key);
			if (recordList == null) {
				return;
			}
			// In a group, the other records' bytes are added to this one's, and the event is sent
			// only when every record has reached state 1. The loop breaks at the first record
			// below 1, so partial totals are never used. E.g. this record at 20 of 80 MB plus a
			// finished one at 20 of 20 MB gives 40 of 100 MB, which is 40%.
			if (recordList.size() > 1) {
				for (int i = 0; i < recordList.size(); i++) { // 任务组之间下载进度累加
					DownloadRecord record = recordList.get(i);
					if (record.id != this.record.id) {
						totalDownloadedBytes += record.downloadedBytes;
						totalFileLength += record.fileLength;
					}
					if (record.state < 1) {
						allReady = false;
						break;
					}
					allReady = true;
				}
			} else {
				allReady = true;
			}
			if (allReady) { // 存在一个任务，全部可下载状态.
				sendMessage(27, new DownloadEventData(record, totalDownloadedBytes, totalFileLength, 0));
				// The percentage is computed in float, so large byte counts cannot overflow before
				// the division.
				int percent = (int) (totalDownloadedBytes * 100.0F / totalFileLength);
				notifInfo.progress = percent;
				notifInfo.info = CommonUtil.formatPercent(percent);
				notifInfo.msg = "下载中";
				notificationBuilder.fillNotification(notification, notifInfo, NotificationButtons.pauseAction(context, record));
			}
		}

		@Override
		public void onProgressDetailed(long downloadedBytes, long fileLength, int speed) {
			// Stores this task's speed in its slot and its bytes on the record; the other records'
			// onProgress calls read these bytes.
			this.idList.set(slotIndex, speed);
			this.record.downloadedBytes = downloadedBytes;
			List<DownloadRecord> recordList = downloadingGroups.get(key);
			if (recordList != null) {
				// In a group, the notification shows the sum of all records' bytes and of all
				// speed slots, and only the callback of a type 1 record posts it. E.g. 20 of 80 MB
				// at 300 KB/s plus 10 of 20 MB at 100 KB/s shows 30 of 100 MB, 30% and 400 KB/s.
				if (recordList.size() > 1) {
					long totalDownloadedBytes = 0;
					long totalFileLength = 0;
					int realSpeed = 0;
					boolean allReady = false;
					for (int i = 0; i < recordList.size(); i++) {
						DownloadRecord record = recordList.get(i);
						totalDownloadedBytes += record.downloadedBytes;
						totalFileLength += record.fileLength;
						if (record.state < 1) {
							allReady = false;
							break;
						}
						allReady = true;
					}
					for (int i = 0; i < idList.size(); i++) {
						int slotSpeed = idList.get(i);
						realSpeed += slotSpeed;
					}
					if (allReady && record.type == 1) {
						updateProgressNotification(totalDownloadedBytes, totalFileLength, realSpeed);
					}
				} else {
					updateProgressNotification(downloadedBytes, fileLength, speed);
				}
			}
		}

		/**
		 * Skips everything when fileLength is 0. The remaining time is whole seconds from integer
		 * division, e.g. 60 MB left at 2 MB/s gives 30; a zero result or a zero speed shows the
		 * label with no time.
		 */
		private void updateProgressNotification(long downloadedBytes, long fileLength, int speed) {
			if (fileLength != 0) { // 避免/0错误
				int percent = (int) (downloadedBytes * 100.0F / fileLength);
				notifInfo.subText = CommonUtil.formatFileSize(speed) + "/s";
				notifInfo.progress = percent;
				notifInfo.info = CommonUtil.formatPercent(percent);
				int time = 0;
				String timeTips = "剩余时间";
				if (speed > 0) { // 避免/0错误
					time = (int) ((fileLength - downloadedBytes) / speed);
					if (time > 0) {
						timeTips += CommonUtil.formatDuration(time);
						notifInfo.msg = timeTips;
					} else {
						notifInfo.msg = timeTips;
					}
				} else {
					notifInfo.msg = timeTips;
				}

                loadIconIfMissing();
				notifInfo.iconId = android.R.drawable.stat_sys_download;
				notificationBuilder.fillNotification(notification, notifInfo, NotificationButtons.pauseAction(context, record));
				// Posted through CustomNotification with the id stored in the info, not through
				// notificationManager, and the client gets the same numbers as message 20.
				notifier.notify(notifInfo.notifId, notification);
				
				DownloadEventData data = new DownloadEventData(record, downloadedBytes, fileLength, speed);
				sendMessage(20, data);
			}
		}

		@Override
		public void onFinished(long downloadedBytes, long fileLength, int speed) {
			// State 3 and a zero speed slot mark this record as finished before the group check,
			// so notifyCompleted counts it as done.
			record.state = 3;
			idList.set(slotIndex, 0);
			if (record.type == 0) {
				recordStore.updateDownloadProgress(record.gameId, record.pkgName, downloadedBytes, fileLength, 3);
                DemoStatistics.recordEvent("downsuccess`"+ record.gameId + "`" + fileLength + "`" + speed);
			} else {
				recordStore.updatePacketProgress(record.id, downloadedBytes, fileLength, 3);
                DemoStatistics.recordEvent("downdpsuccess`"+ record.id + "`" + fileLength + "`" + speed);
			}
			activeTasks.remove(record.id);
			ArrayList<DownloadRecord> recordList = downloadingGroups.get(key);
			if (recordList != null) {
				notifyCompleted(recordList);
			}
		}

		/**
		 * Acts only when every record of the group is in state 3, so in a group of two the first
		 * to finish does nothing and the second one completes the group. Completion fills the
		 * notification with an install button, frees the slot, may play the sound, sends message
		 * 24 with the group's first record, may start the install, and calls processQueue.
		 */
		private void notifyCompleted(ArrayList<DownloadRecord> recordList) {
			boolean success = false;
			if (recordList.size() > 1) {
				for (int i = 0; i < recordList.size(); i++) {
					DownloadRecord record = recordList.get(i);
					if (record.state != 3) {
						success = false;
						break;
					}
					success = true;
				}
			} else {
				success = true;
			}
			if (success) {
				notifInfo.iconId = android.R.drawable.stat_sys_download_done;
				notifInfo.tickerText = appName + "下载完成";
				notifInfo.title = appName;
				notifInfo.msg = "下载完成";
				notifInfo.info = "100%";
				notifInfo.subText = "";
				notifInfo.showWhen = true;
				notifInfo.progress = 100;
				notifInfo.maxProgress = 100;
				notifInfo.indeterminate = false;
				notifInfo.autoCancle = true;
				Action installAction = NotificationButtons.installAction(context, record);
				notificationBuilder.fillNotification(notification, notifInfo, installAction);
				// With cancel false and remove true, the finished notification stays visible but
				// is no longer cached, so a new download under the same key builds a fresh one.
				cancelNotification(key.hashCode(), false, true);
				downloadingGroups.remove(key);

				SharedPreferences prefs = application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
				if (prefs.getBoolean("prefs_key_ring", true)) { // 用户可以自行设置是否在下载完成时播放提示音
					playFinishSound(context);
				}
				
				DownloadRecord completedRecord = recordList.get(0);
				sendMessage(24, completedRecord);
				// With "auto_install" on (the default), the install goes through the in-process
				// MessagePump when BackgroundService reports no connected client, and otherwise
				// goes to the client as message 28.
				if (prefs.getBoolean("auto_install", true)) {
					if (!BackgroundService.isClientConnected()) { // install when app killed.
						messageCenter.post(Type.INSTALL_APP, completedRecord, 3);
					} else {
						sendMessage(28, completedRecord);
					}
				}

				processQueue();
			}
		}

		@Override
		public void onError(long downloadedBytes, Exception e) {
            e.printStackTrace();
            lastTaskFailed = true;
			record.state = 0;
			notifInfo.iconId = android.R.drawable.stat_sys_download_done;
			notifInfo.tickerText = appName + "下载失败";
			notifInfo.title = appName;
			notifInfo.msg = "下载失败";
			notifInfo.info = "";
			notifInfo.subText = "";
			notifInfo.showWhen = true;
			notifInfo.indeterminate = false;
			notifInfo.progress = 0;
			notifInfo.autoCancle = true;
			notificationBuilder.fillNotification(notification, notifInfo, NotificationButtons.retryAction(context, record));
			sendMessage(25, record);
			pauseGame(record.gameId, record.pkgName);

            // The toast needs an IOException whose message contains "enospc" or "no space" in any
            // letter case.
            if(e instanceof IOException){
                String msg = e.getMessage();
                if(msg != null) {
                    String lower = msg.toLowerCase();
                    if (lower.contains("enospc") || lower.contains("no space")) {
                        application.showToast("内存卡空间不足,下载失败.");
                    }
                }
                DemoStatistics.recordEvent("downloadfailed`" + "nospace" + "`" + record.gameId + "`");
            }else if(e instanceof DownloadTask.ReachMaxRetryException){
                DemoStatistics.recordEvent("downloadfailed`"+"reach_max_retry"+"`"+record.gameId+"`");
            }else if(e instanceof DownloadTask.WrongStatusCodeException){
                DemoStatistics.recordEvent("downloadfailed`"+"wrong_status_code"+"`"+record.gameId+"`");
            }
		}
	}

	/**
	 * 判断是否需要取消当前通知的展示,并在适当的时候弹出另一通知展示.
	 */
	private void cancelNotification(int notifId, boolean cancel, boolean isRemove) {
		Notification notification = null;
		if (isRemove) {
			notificationInfos.remove(notifId);
			icons.remove(notifId);
			notification = notifications.remove(notifId);
		} else {
			notification = notifications.get(notifId);
		}
		if (notifId == currentNotifId) {
			if (cancel) {
				notificationManager.cancel(notifId);
			} else {
				if (notification != null) {
					notificationManager.notify(notifId, notification);
				}
			}
		} else {
			if (cancel) {
				notificationManager.cancel(notifId);
			} else {
				if (notification != null) {
					notificationManager.notify(notifId, notification);
				}
			}
		}

		if (notifId == currentNotifId) {
			updateCurrentNotification();
		}
	}

	/**
	 * Picks the first key in the ConcurrentHashMap's iteration order, which follows neither
	 * insertion nor any priority; with no cached notification, currentNotifId keeps its old value.
	 */
	private void updateCurrentNotification() {
		if (notifications.size() > 0) {
			Iterator<Integer> itr = notifications.keySet().iterator();
			currentNotifId = itr.next();
		}
	}

	/**
	 * Any exception from creating or starting the player, including the null that
	 * MediaPlayer.create returns on failure, is printed and the sound is skipped; a null player is
	 * created again on the next call.
	 */
	private void playFinishSound(Context context) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(context, R.raw.finish);
			}
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新通知的应用图标.
	 */
	public void updateIcon(DownloadRecord record) {
		String iconPath = record.appIconDestPath;
		int notifId = CommonUtil.prefixWithNumber(record.gameId, record.pkgName).hashCode();
		Notification notification = notifications.get(notifId);
		if (notification != null) {
			Bitmap bitmap = loadIcon(notifId, iconPath);
			if (bitmap != null) {
				NotificationInfo notifInfo = notificationInfos.get(notifId);
				if (notifInfo != null) {
					notifInfo.bitmap = bitmap;
					// Only the icon goes into the views filled last, so their button stays, also
					// when onError filled them and pauseGame has not posted them yet.
					notification.contentView.setImageViewBitmap(R.id.iv_app_icon, bitmap);
					notification.contentView.setViewVisibility(R.id.iv_app_icon, View.VISIBLE);
					notificationManager.notify(notifId, notification);
				}
			}
		}
	}

	/**
	 * Returns the cached rounded icon for notifId, or decodes the file at iconPath sampled to the
	 * notification's big icon size and rounds it. A null or empty path, a missing file or a failed
	 * decode gives null and caches nothing, so the next call tries again.
	 */
	private Bitmap loadIcon(int notifId, String iconPath) {
		Bitmap iconRoundedBitmap = null;
		iconRoundedBitmap = icons.get(notifId);
		if (iconRoundedBitmap == null) {
			if (iconPath == null || "".equals(iconPath)) {
				iconRoundedBitmap = null;
			} else {
				File file = new File(iconPath);
				if (!file.exists()) {
					iconRoundedBitmap = null;
				} else {
					int icon_size = context.getResources().getDimensionPixelSize(R.dimen.notice_bar_icon_big_size);
					Bitmap appIconBitmap = BitmapUtil.decodeSampledBitmapFile(iconPath, icon_size, icon_size);
					if (appIconBitmap != null) {
						iconRoundedBitmap = BitmapUtil.toRoundedBitmap(appIconBitmap, 6, icon_size, icon_size, true);
						icons.put(notifId, iconRoundedBitmap);
					} else {
						iconRoundedBitmap = null;
					}
				}
			}
		}
		return iconRoundedBitmap;
	}

	/**
	 * Default content for a new notification: waiting text, 0% of 100, and ongoing. Callers store
	 * it themselves and may change msg and iconId.
	 */
	private NotificationInfo buildNotificationInfo(int notifId, String appName) {
		NotificationInfo notifInfo = new NotificationInfo();
		notifInfo.notifId = notifId;
		notifInfo.iconId = android.R.drawable.stat_sys_download;
		notifInfo.tickerText = appName + " 等待下载";
		notifInfo.msg = "等待下载...";
		notifInfo.title = appName;
		notifInfo.info = "0%";
		notifInfo.subText = "";
		notifInfo.showWhen = true;
		notifInfo.progress = 0;
		notifInfo.maxProgress = 100;
		notifInfo.indeterminate = false;
		notifInfo.ongoing = true;
		return notifInfo;
	}

	/**
	 * The Message has no target Handler; a RemoteException is printed and the message is dropped.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain(null, what, obj);
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the live network type instead of the networkState field. With no network it shows a
	 * toast on the main thread, queues the record without a waiting notification, sends message
	 * 22, shows the no-network notification and returns true. On a mobile network it only shows a
	 * toast and returns false; on WIFI it does nothing.
	 */
	private boolean checkNetwork(final DownloadRecord record) {
		boolean noNetwork = false;
		NetworkState networkState = NetworkStateDetector.getNetworkState(context);
		if (networkState == NetworkState.UNAVAILABLE) {
			BrivoViaClientApplication.getInstance().getMainHandler().post(new Task(){
				
				@Override
				public void execute() {
					Toast.makeText(context, context.getString(R.string.net_no_connection), Toast.LENGTH_SHORT).show();
				}
			});
			queueRecord(record, false);
			sendMessage(22, record); // 发送消息

			setNoNetworkNotification(record); // 显示网络连接不可用的notification.
			noNetwork = true;
		} else if (networkState != NetworkState.WIFI) {
			BrivoViaClientApplication.getInstance().getMainHandler().post(new Task(){
				
				@Override
				public void execute() {
					Toast.makeText(context, "已自动切换移动网络下载", Toast.LENGTH_LONG).show();
				}
			});
		}
		return noNetwork;
	}

	/**
	 * Shows each queued group as waiting, sending message 26 and the waiting notification for its
	 * first record only, then lets processQueue start as many groups as there are free slots.
	 */
	public void resumeQueued() {
		for (Entry<String, ArrayList<DownloadRecord>> entry : queuedGroups.entrySet()) {
			ArrayList<DownloadRecord> viewRecordList = entry.getValue();
			int viewId = entry.getKey().hashCode();
			for (DownloadRecord viewRecord : viewRecordList) {
				sendMessage(26, viewRecord);
				setWaitingNotification(viewId, viewRecord);
				break;
			}
		}
		processQueue();
	}
}
