package cn.brivovia.gamemanagerhd.share.screenshot.cropper.handle;

/**
 * The part of the crop window a touch has taken hold of: a corner, an edge, or the whole window
 * (CENTER), as CropHandleUtil finds it.
 */
public enum Handle
{
	/**
	 * CENTER moves the window without resizing it; every other handle resizes the window at that
	 * corner or edge.
	 */
	TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER
}
