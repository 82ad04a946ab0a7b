package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import cn.brivovia.gamemanagerhd.ui.util.GridMetrics;

public class CenteredGridView extends FlexibleGridView
{
	private int touchState = TOUCH_STATE_NONE;
	
	private GestureDetector gestureDetector = null;
	private OnClickListener emptyClickListener;
	
	/**
	 * no gesture is being tracked.
	 */
	private static final int TOUCH_STATE_NONE = 0;
	
	/**
	 * the current gesture started on the padding outside the grid content.
	 */
	private static final int TOUCH_STATE_RESTING = 1;
	
	/**
	 * the current gesture started inside the grid content area.
	 */
	private static final int TOUCH_STATE_SCROLLING = 2;
	
	
	public CenteredGridView(Context context)
	{
		super(context);
	}
	public CenteredGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CenteredGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnEmptyClick(OnClickListener listener) {
		emptyClickListener = listener;
		if( emptyClickListener != null && gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new EmptyTapListener());
		}
	}
	/**
	 * When CenteredGridView is set to have it's width match_parent, and the number of columns
	 * are not enough to fill the screen, the columns will be aligned to the left. This is to 
	 * change the alignment to center.
	 * 
	 * This won't work if the column width is too wide and cause other columns to move out of 
	 * the screen view area..
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Padding is recomputed only when the bounds change; a new column count alone does not
		// re-center.
		if( changed ) {
			int major = GridMetrics.getGravity(this);
			// Bit 0x01 of the gravity is tested and stretch mode must be 0, so centering only
			// applies when columns keep a fixed width. Example: width 1000, 3 columns of 200 with
			// spacing 20 gives (1000 - 640) / 2 = 180 padding per side.
			if( (major & 0x01) > 0 && getStretchMode() == 0 ) {
				int widthGridSite = GridMetrics.getColumnWidth(this) * getNumColumns();
				int gridHorizontalSpace = GridMetrics.getHorizontalSpacing(this) * (getNumColumns()-1);
				int gridViewWidth = r - l;
				// Goes negative when the columns are wider than the view, which pushes columns off
				// screen.
				int horzPadding = (gridViewWidth - (widthGridSite + gridHorizontalSpace)) / 2 ;
				setPadding(horzPadding, getPaddingTop(), horzPadding, getPaddingBottom());
			}
		}
		super.onLayout(changed, l, t, r, b);		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev)
	{
		// Without an empty-click listener, touch handling is the plain grid behaviour.
		if( gestureDetector == null ) {
			return super.onTouchEvent(ev);
		}
		
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{			
			case MotionEvent.ACTION_DOWN:
			{
				// A DOWN inside the horizontal or vertical padding counts as a tap outside the
				// content; it is fed to the detector so a later UP can become a single tap.
				if( ev.getX() < getPaddingLeft() || ev.getX() > (getWidth()-getPaddingRight()) ) {
					touchState = TOUCH_STATE_RESTING;
					if( gestureDetector.onTouchEvent(ev) ) {
						return true;
					}
				}else if( ev.getY() < getPaddingTop() || ev.getY() > (getHeight() - getPaddingBottom()) ) {
					touchState = TOUCH_STATE_RESTING;
					if( gestureDetector.onTouchEvent(ev) ) {
						return true;
					}
				} else {
					touchState = TOUCH_STATE_SCROLLING;
					
					int pos = pointToPosition((int)ev.getX(), (int)ev.getY());
					if( pos != AdapterView.INVALID_POSITION ) {
						touchState = TOUCH_STATE_NONE;
					}
					// Inside the content, only a DOWN that misses every child goes to the
					// detector; DOWN on an item is left to the grid for item clicks.
					if( pos == AdapterView.INVALID_POSITION && gestureDetector.onTouchEvent(ev)) {
						// we may have just tapped on the empty space around the children.
						return true;
					}
				}
				
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{				
				// UP and CANCEL reach the detector only if DOWN set a tracking state, and the
				// state is reset first so the next gesture starts clean.
				if( touchState != TOUCH_STATE_NONE ) {
					touchState = TOUCH_STATE_NONE;
				
					if( gestureDetector.onTouchEvent(ev) ) {
						return true;
					}
				}
				
				break;
			}
			default:
			{
				// Move and other events are forwarded only while a gesture is being tracked,
				// keeping the detector's event stream consistent.
				if( touchState != TOUCH_STATE_NONE ) {
					if( gestureDetector.onTouchEvent(ev) ) {
						return true;
					}
				}
				
				break;
			}
		}
		
		return super.onTouchEvent(ev);
    }
	
    private class EmptyTapListener extends  GestureDetector.SimpleOnGestureListener {
    			
    	/**
    	 * Notified of a tap event.
    	 * 
    	 * @param event
    	 *            The motion event that occurred.
    	 * 
    	 * @return True if the event is consumed, false if the event continues to
    	 *         propagate.
    	 */
    	public boolean onSingleTapUp(MotionEvent event) {

    		boolean consumed = false;
    		// Consumes the tap only when a listener is set; it can be cleared after the detector
    		// was created.
    		if( emptyClickListener != null ) {
    			emptyClickListener.onClick(CenteredGridView.this);
    			consumed = true;
    		}
    		return consumed;
        }
    }

}
