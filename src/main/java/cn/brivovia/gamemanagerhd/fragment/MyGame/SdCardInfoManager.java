/*
 * Shows device storage usage in a bar attached to a given layout, refreshed by polling on a
 * background thread. start creates a daemon HandlerThread once and schedules a read after one
 * second. Each read collects data and external storage space, posts them to a main-thread handler,
 * and schedules the next read 30 seconds later. The main-thread handler formats the values and
 * fills the progress bar and text. One shared instance holds the thread, both handlers and the
 * most recently attached container.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SdCardInfoManager {

    private HandlerThread handlerThread;
    private Handler pollHandler;
    private Handler uiHandler;

    private ViewGroup container = null;
    private static SdCardInfoManager instance;

    private final long refreshIntervalMs = 30*1000;

    public static SdCardInfoManager getInstance() {
        if (instance == null) {
            instance = new SdCardInfoManager();
        }
        return instance;
    }

    private SdCardInfoManager() {
        // Use getInstance()
    }

    public void attach(Context context, ViewGroup attachPoint) {
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.main_sdcard_info, null);
        attachPoint.addView(container);
    }

    /**
     * formatStorageUsage turns the system and card values into text and percentage pairs. When
     * both are present, the percentages are added and the texts joined; for example, 30 and 20
     * give progress 50.
     */
    public void updateStorageInfo(List<Pair2<Long, Long>> resultData) {
        List<Pair2<String, Integer>> sizeDescription = CommonUtil.formatStorageUsage(resultData);

        // Nothing is shown when formatting yields null, and the bar keeps its previous state.
        if (sizeDescription == null) {
            return;
        }

        Pair2<String, Integer> systemStorageInfo = sizeDescription.get(0);
        Pair2<String, Integer> cardStorageInfo;

        if (sizeDescription.size() > 1) {
            cardStorageInfo = sizeDescription.get(1);
            // Without an attached container, results are dropped.
            if (container != null) {
                int romSize = systemStorageInfo.second + cardStorageInfo.second;
                String usageDescription = systemStorageInfo.first + cardStorageInfo.first;
                showStorageInfo(romSize, usageDescription);
            }
        } else if (container != null)  {
            showStorageInfo(systemStorageInfo.second, systemStorageInfo.first);
        }
    }

    private void showStorageInfo(int percent, String desc) {
        ProgressBar romPb = (ProgressBar) container.findViewById(R.id.pb_rom_size);
        romPb.setProgress(percent);
        TextView romSizeTv = (TextView) container.findViewById(R.id.tv_rom_size);
        romSizeTv.setText(desc);
        container.setVisibility(View.VISIBLE);
    }

    public void start() {
        if (pollHandler == null) {
            handlerThread = new HandlerThread("SdCardInfo");
            handlerThread.setDaemon(true);
            handlerThread.start();
            pollHandler = new RefreshHandler(handlerThread.getLooper());
        }

        if (uiHandler == null) {
            uiHandler = new ResultHandler(Looper.getMainLooper());
        }

        scheduleRefresh(1000);
    }

    /**
     * Pending poll messages are removed first, so repeated start calls move the next read rather
     * than stacking extra ones.
     */
    private void scheduleRefresh(long afterMs) {
        pollHandler.removeMessages(0);
        pollHandler.sendEmptyMessageDelayed(0, afterMs);
    }

    private class RefreshHandler extends Handler {

        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            refreshStorageInfo();
        }
    }

    private void refreshStorageInfo() {
        Pair2<Long, Long> cardInfo = CommonUtil.getExternalStorageSpace();
        Pair2<Long, Long> sysStorageInfo = CommonUtil.getDataStorageSpace();

        ArrayList<Pair2<Long, Long>> resultData = new ArrayList<Pair2<Long, Long>>(2);
        // updateStorageInfo treats index 0 as system storage and index 1 as the card.
        resultData.add(sysStorageInfo); // order matters
        resultData.add(cardInfo);
        uiHandler.sendMessage(uiHandler.obtainMessage(0, resultData));

        // Each read reschedules itself, which keeps polling every 30 seconds for as long as the
        // thread runs.
        scheduleRefresh(refreshIntervalMs);
    }

    private class ResultHandler extends Handler {
        public ResultHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Messages without a result list are ignored.
            if (msg.obj != null) {
                ArrayList<Pair2<Long, Long>> resultData = (ArrayList<Pair2<Long, Long>>) msg.obj;
                SdCardInfoManager.this.updateStorageInfo(resultData);
            }
        }
    }
}
