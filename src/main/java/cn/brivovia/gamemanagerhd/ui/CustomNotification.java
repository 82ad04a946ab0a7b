/*
 * Builds notifications whose body is a custom RemoteViews layout filled from a NotificationInfo,
 * and posts them through the application's NotificationManager. Notifications built here start
 * with the application-wide content intent, which buildWithIntent or updateNotificationWithIntent
 * can replace. Builder collects the fields, build creates a fresh Notification, and fillViews
 * writes the fields into the layout. UpdatableBuilder keeps the last Notification it built, and
 * showUpdatable refills that same object on later calls. One UpdatableBuilder is created lazily
 * per CustomNotification, so every showUpdatable on an instance updates the same Notification
 * whatever notifId the info carries.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.Serializable;
import java.util.Date;

public class CustomNotification {

    private Context context;
    private PendingIntent contentIntent;
    private NotificationManager notificationManager;

    private UpdatableBuilder updatableBuilder;

    /**
     * Context, manager and default content intent all come from the application singleton, which
     * must already exist when this is constructed.
     */
    public CustomNotification() {
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        context = application.getApplicationContext();
        notificationManager = application.getNotificationManager();
        contentIntent = application.getNotifyIntent();
    }

    public void show(NotificationInfo info) {
        showWithAction(info, null);
    }

    /**
     * A null action gives a notification without the button row.
     */
    public void showWithAction(NotificationInfo info, Action action) {
        notify(info.notifId, buildNotification(info, action));
    }

    public void notify(int notifyId, Notification notification) {
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Same as notify: posting under an id already in use replaces that notification.
     */
    public void showNotification(int notifyId, Notification notification) {
        notify(notifyId, notification);
    }

    public Notification buildWithIntent(NotificationInfo info, Action action,
            PendingIntent intent) {
        Notification notification = buildNotification(info, action);
        // Replaces the application-wide intent set in buildNotification.
        notification.contentIntent = intent;
        return notification;
    }

    public Notification buildNotification(NotificationInfo info, Action action) {
        Builder builder = new Builder(context);
        // Every NotificationInfo field is copied, so a null title or message simply leaves the
        // layout's own text in place.
        builder.setIcon(info.iconId).setLargeIcon(info.bitmap).setTickerText(info.tickerText)
                .setTitle(info.title).setMessage(info.msg).setInfo(info.info).setSubText(
                        info.subText).setShowWhen(info.showWhen).setDefaults(info.default_)
                .setContentIntent(contentIntent).setProgress(info.maxProgress, info.progress,
                        info.indeterminate).setAutoCancel(info.autoCancle).setOngoing(info.ongoing)
                .setOnlyAlertOnce(info.onlyAlertOnce);

        if (action != null) {
            builder.setAction(action);
        }

        return builder.build();
    }
    
    /**
     * 显示或更新notifiction
     */
    public void showUpdatable(NotificationInfo info, Action action) {
        Notification n;
        // The first call builds and keeps the Notification. Later calls refill that object with
        // update-mode views and post it again under the info's id.
        if (updatableBuilder == null) {
            updatableBuilder = new UpdatableBuilder(context);
            updatableBuilder.setContentIntent(contentIntent);
            n = updatableBuilder.buildNotification(info, action);
        } else {
            n = updatableBuilder.updateNotification(info, action);
        }
        notify(info.notifId, n);
    }

    public static class Builder {
        protected PendingIntent contentIntent;
        protected CharSequence tickerText;
        protected Bitmap largeIcon;
        protected CharSequence title;
        protected CharSequence message;
        protected CharSequence info;
        protected CharSequence subText;
        protected int iconId;
        /**
         * Set once when the builder is created and never changed by the setters, so an updatable
         * notification keeps showing its first time.
         */
        protected long when;
        protected int defaults;
        /**
         * Bit set of Notification flags built up by setFlag from ongoing, auto cancel and
         * only-alert-once.
         */
        protected int flags;
        protected Action action;
        protected int progressMax;
        protected int progress;
        protected boolean indeterminate;

        private Context context;
        /**
         * When false, the time view is hidden in full builds even though when is set.
         */
        protected boolean showWhen = true;

        public Builder(Context context) {
            this.context = context;
            when = System.currentTimeMillis();
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            this.largeIcon = icon;
            return this;
        }

        public Builder setShowWhen(boolean showWhen) {
            this.showWhen = showWhen;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence msg) {
            this.message = msg;
            return this;
        }

        public Builder setSubText(CharSequence subText) {
            this.subText = subText;
            return this;
        }

        public Builder setInfo(CharSequence info) {
            this.info = info;
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            this.progressMax = max;
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        public Builder setTickerText(CharSequence tickerText) {
            this.tickerText = tickerText;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            setFlag(Notification.FLAG_ONLY_ALERT_ONCE, onlyAlertOnce);
            return this;
        }

        /**
         * Sets or clears only the bits of mask; setOngoing(true) followed by setOngoing(false)
         * leaves the other flag bits as they were.
         */
        private void setFlag(int mask, boolean value) {
            if (value) {
                flags |= mask;
            } else {
                flags &= ~mask;
            }
        }

        public Builder setDefaults(int defaults) {
            this.defaults = defaults;
            return this;
        }

        public Builder setAction(Action action) {
            this.action = action;
            return this;
        }

        /**
         * 创建完整的Notification对象
         */
        public Notification build() {
            Notification n = new Notification();
            n.when = when;
            n.icon = iconId;
            // Full mode hides the sub text, progress bar, time and button row when they have no
            // value.
            n.contentView = createContentView(false);
            n.contentIntent = contentIntent;
            n.tickerText = tickerText;
            n.defaults = defaults;
            n.flags = flags;
            return n;
        }

        public RemoteViews createContentView(boolean forUpdate) {
            return createView(R.layout.custom_notification, forUpdate);
        }

        private RemoteViews createView(int layout, boolean forUpdate) {
            RemoteViews rmView = new RemoteViews(context.getPackageName(), layout);
            fillViews(rmView, forUpdate);
            return rmView;
        }

        /**
         * With forUpdate false, the sub text, progress bar, time and button row are hidden when
         * their values are absent; with forUpdate true, their visibility is left untouched in
         * these views. In both modes title, message, info and large icon are written only when
         * non-null, so a null never blanks them.
         */
        public void fillViews(RemoteViews views, boolean forUpdate) {
            if (largeIcon != null) {
                views.setImageViewBitmap(R.id.iv_app_icon, largeIcon);
                views.setViewVisibility(R.id.iv_app_icon, View.VISIBLE);
            }
            if (title != null) {
                views.setTextViewText(R.id.tv_title, title);
            }
            if (message != null) {
                views.setTextViewText(R.id.tv_content, message);
            }
            if (info != null) {
                views.setTextViewText(R.id.tv_info, info);
                views.setViewVisibility(R.id.tv_info, View.VISIBLE);
            }
            if (subText != null) {
                views.setTextViewText(R.id.tv_sub_text, subText);
                views.setViewVisibility(R.id.tv_sub_text, View.VISIBLE);
            } else if (!forUpdate) {
                views.setViewVisibility(R.id.tv_sub_text, View.GONE);
            }
            
            // A max of 0 on a determinate bar means no progress. Max 100 with progress 30 shows a
            // 30 percent bar, and an indeterminate bar shows whatever the max.
            if (progressMax == 0 && !indeterminate) {
                if (!forUpdate) {
                    views.setViewVisibility(R.id.progressBar, View.GONE);
                }
            } else {
                views.setProgressBar(R.id.progressBar, progressMax, progress, indeterminate);
                views.setViewVisibility(R.id.progressBar, View.VISIBLE);
            }
            // A zero time or showWhen set to false hides the clock in full mode.
            if (when != 0 && showWhen) {
                views.setTextViewText(R.id.tv_time, CommonUtil
                        .formatHourMinute(new Date(when)));
                views.setViewVisibility(R.id.tv_time, View.VISIBLE);
            } else if (!forUpdate) {
                views.setViewVisibility(R.id.tv_time, View.GONE);
            }
            if (action != null) {
                // The row is emptied first, so it holds at most one action button.
                views.removeAllViews(R.id.layout_btns);
                views.addView(R.id.layout_btns, createActionView(action));
                views.setViewVisibility(R.id.layout_btns, View.VISIBLE);
            } else if (!forUpdate) {
                views.removeAllViews(R.id.layout_btns);
                views.setViewVisibility(R.id.layout_btns, View.GONE);
            }
        }

        private RemoteViews createActionView(Action action) {
            // Inflates the action's own layout and sets the title text and click intent on its
            // viewId, so viewId must exist in layoutId.
            RemoteViews btnContainer = new RemoteViews(context.getPackageName(), action.layoutId);
            btnContainer.setTextViewText(action.viewId, action.title);
            btnContainer.setOnClickPendingIntent(action.viewId, action.intent);
            return btnContainer;
        }
    }

    public static class UpdatableBuilder extends Builder {
        /**
         * Last Notification made by build; updateNotificationWithIntent refills this same object
         * instead of creating a new one.
         */
        private Notification notification;

        public UpdatableBuilder(Context context) {
            super(context);
        }

        /**
         * 创建完整的Notification对象
         */
        @Override
        public Notification build() {
            this.notification = super.build();
            return notification;
        }

        public Notification buildNotification(NotificationInfo info, Action action) {
            applyInfo(info, action);
            return build();
        }

        /**
         * Sets every field from info except the content intent, which the callers handle
         * themselves.
         */
        private void applyInfo(NotificationInfo info, Action action) {
            setIcon(info.iconId).setLargeIcon(info.bitmap).setTickerText(info.tickerText)
            .setTitle(info.title).setMessage(info.msg).setInfo(info.info).setSubText(
                    info.subText).setShowWhen(info.showWhen).setDefaults(info.default_)
            .setProgress(info.maxProgress, info.progress, info.indeterminate)
            .setAutoCancel(info.autoCancle).setOngoing(info.ongoing)
            .setOnlyAlertOnce(info.onlyAlertOnce);
            setAction(action);
		}

		public Notification updateNotification(NotificationInfo info, Action action) {
            return updateNotificationWithIntent(info, action, null);
        }

        public Notification updateNotificationWithIntent(NotificationInfo info, Action action, PendingIntent intent) {
            if (notification == null) {
                // Thrown when no Notification has been built yet, that is, before the first
                // buildNotification or build call.
                throw new IllegalArgumentException("method must called build before invoke this method");
            }
            // A null intent also clears the content intent held by the builder, but the posted
            // notification keeps its old one; a non-null intent replaces it.
            setContentIntent(intent);
            fillNotification(notification, info, action);
            if (intent != null) {
                notification.contentIntent = intent;
            }
            return notification;
        }

        /**
         * 根据NotificationInfo更新Notification
         */
        public void fillNotification(Notification n, NotificationInfo info, Action action) {
            applyInfo(info, action);
            
            // The post time of n is left as it was.
            n.icon = iconId;
            n.tickerText = tickerText;
            n.defaults = defaults;
            // The flags set or cleared by applyInfo replace the old ones; auto cancel still drops
            // ongoing, as finished and failed downloads set it without clearing ongoing.
            n.flags = flags;
            if (info.autoCancle) {
                n.flags &= ~Notification.FLAG_ONGOING_EVENT;
            }
            // Update-mode views do not hide the sub text, progress bar, time or buttons when info
            // lacks them.
            n.contentView = createContentView(true);
        }
    }

    /**
     * Action class，contains the the buttons of status bar.
     * 
     */
    public static class Action implements Parcelable {
        public CharSequence title;

        public PendingIntent intent;

        public int layoutId;

        public int viewId;

        @Override
        public Object clone() {
            // Returns a new Action through copy; the class does not rely on Object.clone.
            return copy();
        }

        public Action() {
        }

        /**
         * Reads fields in the order writeToParcel writes them: layout id, view id, title, then a 1
         * or 0 marker telling whether an intent follows.
         */
        private Action(Parcel in) {
            layoutId = in.readInt();
            viewId = in.readInt();
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            if (in.readInt() == 1) {
                this.intent = PendingIntent.CREATOR.createFromParcel(in);
            }
        }

        public Action(int layoutId, int viewId, CharSequence title, PendingIntent intent) {
            this.layoutId = layoutId;
            this.viewId = viewId;
            this.title = title;
            this.intent = intent;
        }

        public Action copy() {
            // The title becomes a plain String, which drops any styling and needs a non-null
            // title. The same PendingIntent object is passed to the new Action.
            return new Action(layoutId, viewId, title.toString(), intent);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(layoutId);
            out.writeInt(viewId);
            TextUtils.writeToParcel(title, out, flags);
            // The marker lets a null intent be written and read back as null.
            if (intent != null) {
                out.writeInt(1);
                intent.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Rebuilds an Action from the parcel data written by writeToParcel.
         */
        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

    }
    
    /**
     * Holder of the values applied to a notification. notifId picks the notification slot that is
     * posted or updated, and default_ goes straight into Notification.defaults.
     */
    public static class NotificationInfo implements Serializable {
        public int notifId;
        public int iconId;
        public String tickerText;
        public String msg;
        public String title;
        public boolean showWhen = true;
        public String info;
        public String subText;
        public int maxProgress;
        public int progress;
        public boolean indeterminate;
        /**
         * When true, fillNotification also clears the ongoing flag.
         */
        public boolean autoCancle;
        public boolean ongoing;
        public boolean onlyAlertOnce;
        public int default_;
        public Bitmap bitmap;

        public NotificationInfo(){
            
        }
        
        /**
         * Other fields keep their defaults: showWhen true, no progress bar and no flags.
         */
        public NotificationInfo(int notifId, int iconId, String tickerText, String title, String msg) {
            this.notifId = notifId;
            this.iconId = iconId;
            this.tickerText = tickerText;
            this.title = title;
            this.msg = msg;
        }
    }
}
