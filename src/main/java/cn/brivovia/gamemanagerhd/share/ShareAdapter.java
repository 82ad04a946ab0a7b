/*
 * Backs the share grid with a list of PlatformProxy entries, reusing item views and drawing each
 * cell's icon, background and title. Dividers are hidden by position, so the right column has no
 * vertical line and the bottom row no horizontal one.
 */
package cn.brivovia.gamemanagerhd.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;

import java.util.ArrayList;

public class ShareAdapter extends BaseAdapter
{
	/**
	 * Held by reference, not copied; count and items follow the caller's list.
	 */
	private ArrayList<PlatformProxy> platforms;
	private Context context;

	@Override
	public Object getItem(int position)
	{
		return getPlatform(position);
	}

	public ShareAdapter(Context context, ArrayList<PlatformProxy> platforms)
	{
		super();
		this.platforms = platforms;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return platforms.size();
	}

	public PlatformProxy getPlatform(int position)
	{
		return platforms.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// parent must be a GridView, since it is cast below to read the column count.
		PlatformProxy platform = platforms.get(position);
		View platformItem = convertView;

		if (convertView == null)
		{
			LayoutInflater layInflater = LayoutInflater.from(context);
			platformItem = layInflater.inflate(R.layout.share_item, null);
		}

		ImageView iconView = (ImageView) platformItem.findViewById(R.id.icon);
		TextView nameView = (TextView) platformItem.findViewById(R.id.name);

		iconView.setBackgroundResource(platform.iconBackgroundRes);
		iconView.setImageResource(platform.iconRes);
		nameView.setText(platform.title);

		// With 8 items in 4 columns, positions 3 and 7 give (p+1)%4 == 0 and lose the vertical
		// line, and by the check below positions 4 to 7 (at least 8-4) lose the horizontal one.
		if (((position + 1) % ((GridView) parent).getNumColumns()) == 0)
		{
			// 最后一列
			platformItem.findViewById(R.id.ver_line).setVisibility(View.INVISIBLE);
		}

		// Hides the horizontal divider when position is at least count minus the column count.
		// Recycled views never make either line visible again.
		if (position >= (getCount() - ((GridView) parent).getNumColumns()))
		{
			// 最后一行
			platformItem.findViewById(R.id.hor_line).setVisibility(View.INVISIBLE);
		}

		return platformItem;
	}

}
