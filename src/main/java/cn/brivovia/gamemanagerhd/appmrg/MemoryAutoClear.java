/*
 * On each launch change it frees memory through MemoryMonitor, compares the available memory
 * before and after, records a statistic and shows the difference in a toast. The constructor
 * passes a filter list holding the com.google.android prefix to the superclass.
 */
package cn.brivovia.gamemanagerhd.appmrg;

import android.content.Context;

import cn.brivovia.gamemanagerhd.service.AppLaunchNotifier;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.MemoryMonitor;
import cn.brivovia.gamemanagerhd.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动释放有用内存
 * 
 */
public class MemoryAutoClear extends AppLaunchNotifier {

    public MemoryAutoClear(Context ctx) {
        super(ctx);
        List<String> filterList = new ArrayList<String>();
        filterList.add("com.google.android");
        setFilterList(filterList);
    }

    @Override
    public void onLaunchChanged(String actPkgName, String launchPkgName) {
        // Nothing is measured or shown when there is no active package name.
        if (actPkgName != null) {
            MemoryMonitor monitor = new MemoryMonitor(mContext);
            long bbf = monitor.getAvailableMemory();
            monitor.releaseMemory();
            long baf = monitor.getAvailableMemory();
            long delta = baf - bbf;
            // The shown value is never below 10. Example: before 500 and after 503 gives 3, which
            // is shown as 10; no gain at all also shows 10.
            if (baf > bbf) {
                delta = delta <= 10 ? 10 : delta;
            } else {
                delta = 10;
            }
            showMemoryToast(mContext, delta);
        }
    }

    private void showMemoryToast(Context context, long memory) {
        Statistics.recordWithArgs("btn_dialogbox`qlnctc``");
        ToastUtil.show(context, String.valueOf(Math.abs(memory)));
    }

}
