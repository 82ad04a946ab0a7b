/*
 * Feeds a list of share platforms to an adapter view, showing each row as an icon with a
 * background drawable and a title. The list is stored as given, and getPlatform and getItem both
 * return the entry at a position.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.share.PlatformProxy;

import java.util.ArrayList;

public class ShareItemAdapter extends BaseAdapter {
    private ArrayList<PlatformProxy> platforms;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getPlatform(position);
    }

    public ShareItemAdapter(Context context, ArrayList<PlatformProxy> platforms) {
        this.platforms = platforms;
        this.context = context;
    }

    @Override
    public int getCount() {
        return platforms.size();
    }

    public PlatformProxy getPlatform(int position) {
        return platforms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, so ids cannot tell rows apart, and callers have to look items up by
        // position through getPlatform.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlatformProxy platform = platforms.get(position);
        if (convertView == null) {
            // Recycled rows skip inflation, and the icon, background and title are all reset below
            // on every call so a reused row shows no stale data.
            convertView = LayoutInflater.from(context).inflate(R.layout.screenshot_share_item, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        icon.setBackgroundResource(platform.iconBackgroundRes);
        icon.setImageResource(platform.iconRes);
        name.setText(platform.title);
        return convertView;
    }
}
