/*
 * Plain holder for the views of one game cell: the rounded icon, the title, a circular progress
 * bar, and the overlay, badge and status images.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.ui.CircularProgressBar;
import cn.brivovia.gamemanagerhd.ui.RoundRectImageView;

public class GameViewHolder {
    public RoundRectImageView iconView;
    public TextView titleView;
    
    public CircularProgressBar progressBar;
    public ImageView overlayView;
    public ImageView badgeView;
    public ImageView statusView;
}
