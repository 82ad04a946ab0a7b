/*
 * Merges event counts from length-prefixed statistics files on disk, uploads them on a repeating
 * alarm, and once a week records which of a fixed set of other packages are installed. The
 * constructor registers two broadcast receivers, scheduleAlarms makes the AlarmManager fire their
 * actions, and cancelAlarms removes the alarms again. On each upload alarm, if the network is up
 * and no upload is running, uploadStats reads the files into one key-to-count map, sends it
 * gzipped and encrypted as an HTTP POST, and deletes the files it read only when the server
 * answers 200. The uploading and fromStatSdiFile fields carry state from reading to deletion.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.network.HttpClientHolder;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.util.Logger;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class StatisticsWorker {
    private String logTag ="StatisticsWork";
    private boolean fromStatSdiFile = false;
    private WorkReceiver workReceiver;
    /**
     * Action of the upload alarm, matched by WorkReceiver; buildPendingIntent rebuilds the same
     * intent so cancelAlarms can match it.
     */
    private final String workAction ="cn.brivovia.gamemanagerhd.service.StatisWorkReceiver";
    private Context context;
    /**
     * Any single count read above 30 is taken as corrupt and replaced by 1 before merging.
     */
    private final int maxEventCount = 30;
    /**
     * Repeat period in milliseconds, read from the send_stat_interval resource in the constructor.
     */
    private int sendInterval = 0;
    protected long lastUploadTime;
    private String uploadUrl;
    /**
     * Set for the whole of uploadStats so WorkReceiver skips an alarm that arrives while an upload
     * is still running.
     */
    private boolean uploading;
    /**
     * The live file is read only when BackgroundService is not running; the .sdi file is read
     * every time.
     */
    private File statFile;
    private File statSdiFile;
    // add for demo activity stat
    private File demoStatFile;
    /**
     * Name the demo file is moved to before reading; it is kept until an upload succeeds.
     */
    private File demoStatSdiFile;

    private CompetitiveReceiver competitiveReceiver;
    private final String competitiveAction="cn.brivovia.gamemanagerhd.service.StatisticCompetitiveReceiver";

    private final int initialDelay=15*1000;

    /**
     * 60*1000*60*24*7 = 604,800,000 ms, one week, which still fits in an int.
     */
    private final int competitiveInterval = 60*1000*60*24*7;

    /**
     * 24 hours in milliseconds; the orientation label is recorded at most once per this period.
     */
    private final int dayMillis = 86400000;

    /**
     * Package name to short channel code, reported as "coexist" events for each installed package.
     */
    private HashMap<String, String> packageChannels=new HashMap<String,String>();

    private String prefFileName = "statistics_pre_file_name";

    /**
     * Holds the wall-clock time when the orientation label was last recorded, not an orientation
     * value.
     */
    private String lastCheckKey = "orientation_config_key";

    /**
     * Registers both receivers at once, but no broadcast arrives until scheduleAlarms has run.
     */
    protected StatisticsWorker(Context context) {

        this.context = context;
        this.sendInterval=context.getResources().getInteger(R.integer.send_stat_interval);
        demoStatFile = new File(context.getFilesDir(), ".demostat4");
        demoStatSdiFile = new File(context.getFilesDir(), ".demostat4.sdi");

        statSdiFile = new File(context.getFilesDir(), ".stat4.sdi");
        statFile = new File(context.getFilesDir(), ".stat4");
        workReceiver=new WorkReceiver();
        this.context.registerReceiver(workReceiver, new IntentFilter(workAction));

        competitiveReceiver =new CompetitiveReceiver();
        this.context.registerReceiver(competitiveReceiver,new IntentFilter(competitiveAction));
        initPackageChannels();
    }

    private void initPackageChannels(){
        packageChannels.put("com.diguayouxi","D1");
        packageChannels.put("com.muzhiwan.market","M1");
        packageChannels.put("com.muzhiwan.market.hd","M2");
        packageChannels.put("com.dragon.android.pandaspace","911");
        packageChannels.put("com.dragon.android.pandaspace.pad","912");
        packageChannels.put("com.qihoo.appstore","3601");
        packageChannels.put("com.baidu.appsearch","B1");
        packageChannels.put("com.yunyou.youxihezi","X1");
        packageChannels.put("com.cyou.fz.shouyouhelper","W1");
        packageChannels.put("com.cyou.fz.consolegamehelper","H1");
        packageChannels.put("com.tencent.qqappmarket.hd","Y1");
        packageChannels.put("com.tencent.android.qqdownloader","Y2");
        packageChannels.put("cn.brivovia.gamemanager","J1");
    }

    /**
     * Builds the URL on first use and caches it, so the device fields in it are read only once per
     * instance.
     */
    private String getUploadUrl() {
        if (uploadUrl == null) {
            uploadUrl = buildUploadUrl(context);
        }
        return uploadUrl;
    }

    private String buildUploadUrl(Context context) {
        // Adds fixed version sv=3, device model, API level and encoded device identifiers to the
        // stat endpoint URL.
        StringBuilder sb = BrivoViaApi.buildUrl(context, "/stat.html");
        sb.append("&sv=3");
        sb.append("&model=").append(CommonUtil.urlEncode(Build.MODEL));
        sb.append("&api_level=").append(Build.VERSION.SDK_INT);
        sb.append("&ui=").append(CommonUtil.getEncodedImei(context));
        sb.append("&mac=").append(CommonUtil.getEncodedMac(context));
        return sb.toString();
    }

    protected void scheduleAlarms() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent workPi = this.buildPendingIntent(workAction);
        // ELAPSED_REALTIME alarms do not wake a sleeping device; they are delivered at the next
        // wake-up.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME,initialDelay,this.sendInterval,workPi);
        PendingIntent competitivePi =this.buildPendingIntent(competitiveAction);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, initialDelay, this.competitiveInterval, competitivePi);
    }


    /**
     * Both actions use request code 0, but their different actions keep the two PendingIntents
     * distinct; FLAG_UPDATE_CURRENT reuses an existing one.
     */
    private PendingIntent buildPendingIntent(String action){
        Intent intent =new Intent(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void cancelAlarms() {
        // Only the upload receiver is unregistered here.
        this.context.unregisterReceiver(workReceiver);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(this.buildPendingIntent(this.workAction));
        am.cancel(this.buildPendingIntent(this.competitiveAction));
    }

    private boolean copyDemoStatFile() {
    		// Moves the demo file onto its .sdi name, which is the file read and later deleted,
    		// unless an earlier .sdi file is still waiting to be uploaded.
    		// The returned existence check is not used by loadDemoStats.
    		if (!demoStatSdiFile.exists()) {
    			CommonUtil.renameFile(demoStatFile.getAbsolutePath(), demoStatSdiFile.getAbsolutePath());
    		}
        return demoStatSdiFile.exists();
    }

    private HashMap<String, Integer> collectStats() {
        HashMap<String, Integer> statCountMap = new HashMap<String, Integer>();
        loadStats(statCountMap);
        loadDemoStats(statCountMap);
        return statCountMap;
    }

    /**
     * With the background service stopped, the live file is read too and marked for deletion
     * through fromStatSdiFile; while it runs, only the .sdi file is read.
     */
    private void loadStats(HashMap<String, Integer> statCountMap) {
        if (!BackgroundService.isRunning()) {
            readStatFiles(statCountMap, statFile, statSdiFile);
            fromStatSdiFile = true;
        } else {
            readStatFiles(statCountMap, statSdiFile);
            fromStatSdiFile = false;
        }
    }

    private void loadDemoStats(HashMap<String, Integer> statCountMap) {
        // Runs before the demo file is moved, so a label recorded here goes through DemoStatistics
        // before the demo data is collected.
        refreshLastCheck();
        copyDemoStatFile();
        readStatFiles(statCountMap, demoStatSdiFile);
    }

    private void refreshLastCheck() {
        SharedPreferences  settingPreferences =  context.getSharedPreferences(prefFileName,Context.MODE_MULTI_PROCESS);
        // A missing key gives 0, so the first call always records the label and stores the time.
        long lastCheck=settingPreferences.getLong(lastCheckKey, 0);
        long curTime=System.currentTimeMillis();
        if (curTime-lastCheck>dayMillis){
            String orientationLabel=SettingHelper.getScreenOrientationLabel();
            DemoStatistics.recordWithArgs(orientationLabel);
            settingPreferences.edit().putLong(lastCheckKey,curTime).commit();
        }
    }

    /**
     * Each file starts with a 4-byte big-endian total length, followed by blocks, each a 4-byte
     * length and a payload of varint-length UTF-8 keys paired with varint counts. Counts for keys
     * seen in several files or blocks are added together in statCountMap.
     */
    private void readStatFiles(HashMap<String, Integer> statCountMap, File... files) {
        FileInputStream fis = null;
        try {
            for (File file : files) {
                if (file != null && file.exists()) {
                    fis = new FileInputStream(file);
                    // A file whose header total is 0 or negative is deleted without reading
                    // further.
                    int fileLength = readBlockLength(fis);
                    if (fileLength > 0) {
                        while (fileLength > 0) {
                            byte[] blockBuf = readBlock(fis);
                            if (blockBuf != null) {
                                // CommonUtil.decodeChannelRange gives the start offset and length
                                // of the key/count data inside the block, as ByteArrayInputStream
                                // expects.
                                int[] index = CommonUtil.decodeChannelRange(blockBuf);
                                InputStream in = new ByteArrayInputStream(blockBuf, index[0], index[1]);
                                // 四字节的长度块
                                // 再加上实际数据长度；
                                fileLength -= (blockBuf.length + 4);
                                String statKey;
                                while ((statKey = readString(in)) != null) {
                                    int statCount = readVarint(in);
                                    if (statCount > maxEventCount) {
                                        Logger.verbose(logTag, "stat exception count:" + statCount);
                                        statCount = 1;
                                    }
                                    Integer existsCount = statCountMap.get(statKey);
                                    if (existsCount == null) {
                                        statCountMap.put(statKey, statCount);
                                    } else {
                                        statCount += existsCount;
                                        statCountMap.put(statKey, statCount);
                                    }
                                }
                            } else {
                                // A null block means end of file or a block over 1 MiB; the rest
                                // of this file is skipped.
                                break;
                            }
                        }
                    } else {
                        // 删除此文件
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            // unreadable data ends the reading
        } finally {
            CommonUtil.closeQuietly(fis);
        }
    }

    protected void uploadStats() {
        uploading = true;
        try {
            // Reading the files is the first step; the flags it sets decide which files
            // deleteStatFiles removes.
            HashMap<String, Integer> statCountMap = collectStats();
            if (statCountMap == null||statCountMap.size()==0) {
                // This early return runs the finally block but skips postDeviceSpecs at the end of
                // the method.
                return;
            }
            if(statCountMap.size()>0){
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Integer> entry : statCountMap.entrySet()) {
                    // Payload is one "key=count" line per entry, e.g. "open=3\n", UTF-8 encoded
                    // before gzip.
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(bos);
                gos.write(sb.toString().getBytes("utf-8"));
                // Closing the gzip stream writes its trailer; bos is complete only after this.
                gos.close();

                byte[] postData = CommonUtil.encryptBytes(bos.toByteArray());

                HttpPost httpPost = new HttpPost(getUploadUrl());

                httpPost.setEntity(new ByteArrayEntity(postData));

                HttpResponse res = HttpClientHolder.getClient().execute(httpPost);


                int statusCode = res.getStatusLine().getStatusCode();
                // The response body is consumed so the shared HTTP client can release the
                // connection.
                CommonUtil.consumeQuietly(res.getEntity());
                if (statusCode == 200)
                {
                    // Files are removed only on 200; on any other status they stay and are read
                    // again at the next alarm.
                    deleteStatFiles(true);
                    lastUploadTime = System.currentTimeMillis();
                    Log.d(logTag,"statisc data upload succcend.....");
                }
            }else{
                // 删除此文件
                deleteStatFiles(true);
                Log.d(logTag,"statisc data upload fail becasuse StatFile length is zero .....");
                lastUploadTime = System.currentTimeMillis();
            }
        }  catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            uploading = false;
            // Reset here so the next collection decides again whether the live file may be
            // deleted.
            fromStatSdiFile = false;
        }

        // Reached after a finished upload, a non-200 answer or a caught exception.
        BrivoViaClientApplication.getInstance().postDeviceSpecs();
    }

    private void deleteStatFiles(boolean isSuccess) {
        if (isSuccess) {
            if (statSdiFile.exists()) {
                statSdiFile.delete();
            }
            if (demoStatSdiFile.exists()) {
                demoStatSdiFile.delete();
            }
            // The live file is deleted only when loadStats read it during this upload.
            if (fromStatSdiFile && statFile.exists()) {
                statFile.delete();
            }
        }
    }

    /**
     * Little-endian base-128: the low 7 bits of each byte are added in turn, and a clear top bit
     * ends the number. Example: 0x96 0x01 gives 0x16 | (1 << 7) = 150. End of stream at any point
     * returns -1.
     */
    private int readVarint(InputStream in) throws IOException {
        int offset = 0;
        int result = 0;
        while (true) {
            int b = in.read();
            if (b == -1) {
                return -1;
            }
            result |= (b & 0x7f) << offset;
            if ((b & 0x80) == 0) {
                return result;
            }
            offset += 7;
        }
    }

    private int readBlockLength(InputStream in) throws IOException {
        // Masking turns each end-of-stream -1 into 0xff, so four reads at end of file give
        // 0xFFFFFFFF, which is -1.
        int b1 = in.read() & 0xff;
        int b2 = in.read() & 0xff;
        int b3 = in.read() & 0xff;
        int b4 = in.read() & 0xff;
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }

    private String readString(InputStream in) throws IOException {
        int strLength = readVarint(in);
        // End of stream before a key ends the key loop in readStatFiles.
        if (strLength == -1) {
            return null;
        } else {
            byte[] buf = new byte[strLength];
            readFully(in, buf);
            return new String(buf, "utf-8");
        }
    }

    private void readFully(InputStream in, byte[] b) throws IOException {
        int len = b.length;
        int n = 0;
        while (true) {
            // Stops at end of stream without error, leaving the rest of the buffer as zeros.
            int count = in.read(b, n, len - n);
            if (count == -1) {
                break;
            }
            n += count;
            if (n == len) {
                break;
            }
        }
    }

    private byte[] readBlock(InputStream in) throws IOException {
        int blockLength = readBlockLength(in);
        byte[] buf = null;
        // -1 means end of file; anything over 1 MiB (1,048,576 bytes) is refused rather than
        // allocated.
        if (blockLength == -1||blockLength>1024*1024) {
        	try {
        		if (blockLength>1024*1024) {
        			// The report carries the length read and the .sdi file size, or "null" when
        			// that field is unset.
        			BrivoViaClientApplication.getInstance().getCrashHandler().reportError("stat_error: read_len="+blockLength+", file_len="+ (statSdiFile!=null ? statSdiFile.length() : "null"));
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	// 长度为 -1 或超过1MB，返回 null
        } else {
            buf = new byte[blockLength];
            readFully(in, buf);
        }
        return buf;
    }

    private class WorkReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // The upload runs on TaskExecutor, off the thread that delivers the broadcast.
            if(action!=null&&action.equals(workAction)){
            	TaskExecutor.execute2(new Runnable(){
                    @Override
                    public void run() {
                        boolean networkAvailable = NetworkStateDetector.getNetworkState(StatisticsWorker.this.context)!= NetworkState.UNAVAILABLE;
                        // Without a network the upload is skipped and the files wait for the next
                        // alarm.
                        if (networkAvailable&&!uploading) {
                            uploadStats();
                        }
                    }
                });
            }
        }
    }

    private class CompetitiveReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action =intent.getAction();
            // TextUtils.isEmpty also covers a null action before equals is called.
            if(!TextUtils.isEmpty(action)&&action.equals(competitiveAction)){
            	TaskExecutor.execute2(new Runnable() {
                    @Override
                    public void run() {
                        reportCoexistApps(StatisticsWorker.this.context);
                    }
                });
            }
        }

        /**
         * Records one "coexist" event with the package's channel code for each installed package
         * in packageChannels.
         */
        private void reportCoexistApps(Context context){
            for(HashMap.Entry<String,String> entry:packageChannels.entrySet()){
                String packageName = entry.getKey();
                String channel = entry.getValue();
                if(PackageUtil.isPackageInstalled(context, packageName)){
                    DemoStatistics.recordWithArgs("coexist", channel);
                }
            }
        }
    }
}
