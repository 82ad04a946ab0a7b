package cn.brivovia.gamemanagerhd.ui.util;

import android.widget.GridView;

/**
 * Reads a GridView's layout values (gravity, column width, horizontal spacing) for the widgets
 * that place its columns themselves.
 */
public class GridMetrics {

	public static int getGravity(GridView grid) {
		return grid.getGravity();
	}

	public static int getColumnWidth(GridView grid) {
		return grid.getColumnWidth();
	}

	public static int getHorizontalSpacing(GridView grid) {
		return grid.getHorizontalSpacing();
	}
}
