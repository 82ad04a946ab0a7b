/*
 * Shows a full-screen overlay with a grid of launchable games over a blurred copy of the
 * wallpaper. onCreate picks a layout, builds the background, wires the click handlers, fills
 * LauncherAdapter from GameLauncherManager and then registers as its listener. Later list changes
 * arrive through onLauncherInfosChanged, which swaps the adapter's list and re-checks the empty
 * state. Tapping a game records a statistic, launches it and closes the activity, and tapping
 * outside the grid also closes it. When there are no games, a lazily added image sends a broadcast
 * to NotifyReceiver; onDestroy unregisters the listener and recycles the background bitmap.
 */
package cn.brivovia.gamemanagerhd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherInfo;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.ui.CenteredGridView;
import cn.brivovia.gamemanagerhd.ui.WallpaperBlurHelper;
import cn.brivovia.gamemanagerhd.ui.myGameAd.MyGameAdView;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.util.Collections;
import java.util.List;

/**
 * Displays the list of games so that the user can directly launch a game.
 */
public class GameLauncherActivity extends Activity implements GameLauncherManager.LauncherListener {


    /**
     * Holds the TransitionDrawable built from backgroundBitmap; onDestroy clears it before
     * recycling that bitmap.
     */
    ImageView backgroundView;
    private ViewGroup rootView;
    private CenteredGridView gridView;
    private LauncherAdapter adapter;
    /**
     * Owned by this activity: created in setupBackground and recycled only in onDestroy.
     */
    private Bitmap backgroundBitmap;
    /**
     * Created on the first empty state and added to rootView once; later refreshes only toggle its
     * visibility.
     */
    private ImageView emptyView;

    private MyGameAdView adView;
    private LinearLayout container;
    private View border;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Both layouts must supply the ids looked up below (root, gridView, container, border,
        // ad_pager, background).
        if (ViewUtil.isWideLayout(this)) {
            setContentView(R.layout.game_launcher_activity_wide);
        } else {
            setContentView(R.layout.game_launcher_activity);
        }
        // Must run after setContentView, because setupBackground looks up R.id.background.
        setupBackground();
        rootView = (ViewGroup) findViewById(R.id.root);
        // Taps on the root that the grid does not consume close the overlay.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gridView = (CenteredGridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter's getItem, which returns null for out-of-range
                // positions, and it is dereferenced without a check.
                GameLauncherInfo item = (GameLauncherInfo) parent.getAdapter().getItem(position);
                DemoStatistics.recordWithArgs("btn_open", "zm_wdyx_qbyx", item.getGameId());
                item.launch();
                finish();
            }
        });
        gridView.setOnEmptyClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        container = (LinearLayout) findViewById(R.id.container);
        border = findViewById(R.id.border);
        adView = (MyGameAdView) findViewById(R.id.ad_pager);
        // The adapter is created before registering, because onLauncherInfosChanged ignores calls
        // while the adapter is still null.
        loadGames();
        GameLauncherManager.getInstance().addListener(this);
        animateContainer();
        DemoStatistics.recordWithArgs("startup```");
        DemoStatistics.recordWithArgs("btn_mygame```");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // true if no data
        boolean noAdData = adView.getAdapter() == null;
        if (noAdData) {
            border.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.bottomMargin = ViewUtil.applyDimension(1, 20f, getApplicationContext());
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            container.setLayoutParams(params);
        }
    }

    /**
     * Sends an explicit broadcast to NotifyReceiver, with request_param as a two-element array
     * whose first slot is null and whose second slot is param.
     */
    private void sendPushNotification(String param) {
        Intent intent = new Intent(this, NotifyReceiver.class);
        intent.setAction("cn.brivovia.gamemanagerhd.notifications.push_notification_mygame");
        intent.putExtra("core", "a*cc*97*3ba*109*ver");
        String[] params = new String[]{null, param};
        intent.putExtra("request_param", params);
        sendBroadcast(intent);
    }

    private void loadGames() {
        List<GameLauncherInfo> items = GameLauncherManager.getInstance().getLauncherInfos();
        // A null list from the manager becomes an empty list, so getCount never sees null.
        if (items == null) {
            items = Collections.emptyList();
        }
        adapter = new LauncherAdapter(this, items);
        gridView.setAdapter(adapter);
        refreshEmptyView();
    }

    private void refreshEmptyView() {
        // With games present, any existing empty view is hidden and no new one is created.
        if (adapter != null && adapter.getCount() != 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            return;
        }
        if (emptyView == null) {
            emptyView = new ImageView(this);
            emptyView.setImageResource(R.drawable.btn_add_new_stub);
            emptyView.setScaleType(ImageView.ScaleType.CENTER);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPushNotification("module=apppage&src=tab&name=home");
                }
            });
            // Added to rootView once. A tap sends the home-page query string through
            // sendPushNotification.
            rootView.addView(emptyView);
        }
        emptyView.setVisibility(View.VISIBLE);
        // The fade replays on each refresh that finds the list empty.
        emptyView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    }

    private void animateContainer() {
        Animation sc = AnimationUtils.loadAnimation(this, R.anim.fade_scale_in);
        findViewById(R.id.container)
                .startAnimation(sc);
    }

    private void setupBackground() {
        backgroundBitmap = WallpaperBlurHelper.getBlurredWallpaper(this);
        // Crossfades from a ColorDrawable layer to the blurred wallpaper over 300 ms.
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(android.R.color.transparent),
                new BitmapDrawable(backgroundBitmap)
        });

        backgroundView = (ImageView) findViewById(R.id.background);
        backgroundView.setImageDrawable(td);
        td.startTransition(300);
    }

    @Override
    public void finish() {
        // Every close path (root tap, game launch, empty-grid click) goes through here, so each
        // one gets the same fade-out.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the drawable before the recycle below keeps the view from drawing a recycled
        // bitmap.
        backgroundView.setImageDrawable(null);
        backgroundView.destroyDrawingCache();
        rootView.removeAllViews();
        rootView.setOnClickListener(null);
        gridView.setAdapter(null);
        gridView.setOnItemClickListener(null);
        rootView.destroyDrawingCache();
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        // Unregistering keeps the singleton manager from holding this destroyed activity and
        // calling back into it.
        GameLauncherManager.getInstance().removeListener(this);
    }

    @Override
    public void onLauncherInfosChanged(GameLauncherManager gameLauncherManager, List<GameLauncherInfo> launcherInfos) {
        // A null adapter means loadGames has not run yet, so updates are dropped.
        if (adapter != null) {
            adapter.updateItems(launcherInfos);
            refreshEmptyView();
        }
    }

    /**
     * Grid adapter over a list of GameLauncherInfo. The list is replaced whole in updateItems, and
     * rows are recycled with a ViewHolder stored in the view tag.
     */
    private static class LauncherAdapter extends BaseAdapter {

        private List<GameLauncherInfo> items;
        private PackageManager packageManager;
        private Context context;

        private LauncherAdapter(Context ctx, List<GameLauncherInfo> items) {
            context = ctx;
            packageManager = ctx.getPackageManager();
            this.items = items;
        }

        /**
         * A null list is ignored and the previous items stay shown; a non-null list replaces them
         * and triggers a redraw.
         */
        public void updateItems(List<GameLauncherInfo> items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself is the id. For example, position 3 in a five-item list gives id
            // 3, and an out-of-range position gives 0.
            if (position >= 0 && position < items.size()) {
                return position;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row is inflated and tagged. A recycled convertView already carries its
            // ViewHolder, so it skips the findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.game_launcher_item, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            GameLauncherInfo item = (GameLauncherInfo) getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // update icon
            Drawable icon = item.getIcon(packageManager);
            holder.logo.setImageDrawable(icon);

            // update label
            CharSequence label = item.getLabel(packageManager);
            holder.title.setText(label);

            // badge is shown if the game was never launched
            if (item.isNeverLaunched()) {
                holder.badge.setBackgroundResource(R.drawable.badge_new);
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setBackgroundDrawable(null);
                holder.badge.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the logo, title and badge views of one row so that getView can rebind them.
         */
        class ViewHolder {

            ImageView logo;
            TextView title;
            View badge;

            ViewHolder(View view) {
                logo = (ImageView) view.findViewById(R.id.logoImage);
                title = (TextView) view.findViewById(R.id.title);
                badge = view.findViewById(R.id.badge);
            }

        }

    }


}
