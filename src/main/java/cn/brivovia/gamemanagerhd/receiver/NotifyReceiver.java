/*
 * Turns notification broadcasts into an activity launch. A broadcast is acted on only when its
 * "core" extra equals the same literal that BackgroundService.getNotifyIntent attaches. When the
 * push-notification-bar action is clicked, a "msg_click" statistic is recorded unless a stat code
 * extra is present. Then MainActivity opens if the application exists and has finished its async
 * init, and UserGuideActivity opens otherwise. Request extras built by fillJumpExtras go with
 * either target to say what to show.
 */
package cn.brivovia.gamemanagerhd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.UserGuideActivity;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String checkKey = intent.getStringExtra("core");
        if (!"a*cc*97*3ba*109*ver".equals(checkKey)) {
            return;
        }

        String action = intent.getAction();

        // The PendingIntent from BackgroundService.getNotifyIntent carries no action, so its
        // broadcast is dropped here while MainActivity is resumed, and nothing is launched.
        if (MainActivity.isActivityResumed() && action == null) {
            return;
        }

        // Both extras default to 0 when absent; a type of 0 later selects the ordinary
        // handle-notification request.
        int type = intent.getIntExtra("notifications_type", 0);
        int id = intent.getIntExtra("notifications_id", 0);
        if (BrivoViaClientApplication.getInstance() != null
                && BrivoViaClientApplication.getInstance().isAsyncInitDone()) {
            if ("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar".equals(action)) {
                if (!hasStatCode(intent)) {
                    // The last argument is 1 in this branch and 0 in the other, so the recorded
                    // click tells whether async init had finished at click time.
                    DemoStatistics.recordWithArgs("msg_click", id, type, 1);
                }

                onPushClicked(id, type);
            }

            Intent intent1 = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver's Context is not an Activity.
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fillJumpExtras(intent.getAction(), intent, intent1);

            context.startActivity(intent1);

        } else {
            if ("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar".equals(action)) {
                if (!hasStatCode(intent)) {
                    DemoStatistics.recordWithArgs("msg_click", id, type, 0);
                }
                onPushClicked(id, type);
            }

            Intent intent2 = new Intent(context, UserGuideActivity.class);
            // SINGLE_TOP reuses a UserGuideActivity already on top instead of stacking another;
            // NEW_TASK is needed as above.
            intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            fillJumpExtras(intent.getAction(), intent, intent2);

            context.startActivity(intent2);
        }
    }

    /**
     * When a non-empty notify_stat_code extra exists, that value itself is recorded as the
     * statistic and true is returned so the caller skips the generic msg_click record; a null or
     * empty value returns false and records nothing.
     */
    private boolean hasStatCode(Intent intent) {

        String dwUrl = intent.getStringExtra("notify_stat_code");
        if (!TextUtils.isEmpty(dwUrl)) {
            DemoStatistics.recordWithArgs(dwUrl);
            return true;
        }
        return false;
    }

    private void onPushClicked(int id, int type) {

    }

    /**
     * Chooses the request for the target activity from the action: bar and my-game-ad clicks pass
     * title and target location, my-game clicks copy every extra of the broadcast, and any other
     * action, including the null action from getNotifyIntent, asks for the my-games page.
     */
    private void fillJumpExtras(String action, Intent intent, Intent intent2) {

        if ("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar".equals(action)
                || "cn.brivovia.gamemanagerhd.notifications.push_notification_mygame_click_ad".equals(action)) {
            String targetLocation = intent.getStringExtra("notifications_targert_location");
            String title = intent.getStringExtra("notifications_title");
            // The ad action adds a third element "mygamead", so the array has three entries for
            // ads and two for plain bar clicks.
            String[] params = "cn.brivovia.gamemanagerhd.notifications.push_notification_mygame_click_ad".equals(action) ?
                    new String[]{title, targetLocation, "mygamead"}
                    : new String[]{title, targetLocation};
            intent2.putExtra("request_param", params);

            int type = intent.getIntExtra("notifications_type", 0);
            // Example: notifications_type 2 gives request_client_upgrade_notification; 0 (missing)
            // or any other value gives request_handle_notification.
            if (type == 2) {
                intent2.putExtra("request", "request_client_upgrade_notification");
            } else {
                intent2.putExtra("request", "request_handle_notification");
            }
        } else if ("cn.brivovia.gamemanagerhd.notifications.push_notification_mygame".equals(action)) {
            // putExtras copies all extras of the broadcast, the "core" check value included, into
            // the activity intent.
            intent2.putExtras(intent);
            intent2.putExtra("request", "request_handle_notification");
        } else {
            intent2.putExtra("request", "request_jump_to_my_games_page");
        }
    }
}
