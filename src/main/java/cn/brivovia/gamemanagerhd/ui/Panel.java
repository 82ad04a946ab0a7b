/*
 * Sliding drawer built on LinearLayout: a handle child shows or hides a content child, moved with
 * a TranslateAnimation. Layout attributes, read by index, give the duration, a position code (0
 * and 1 slide vertically, 0 and 2 put the content before the handle), the handle and content ids,
 * linear fling, a size weight and two handle backgrounds. A touch on the handle runs through the
 * GestureDetector: onDown calls open(), scrolls shift the drawing offset, and a fling or release
 * posts SettleRunnable, which picks the end state and duration. When the animation ends, settle()
 * swaps the handle background and notifies the weakly held listeners.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.brivovia.gamemanagerhd.StyleableIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A Panel is a sliding drawer that can be opened and closed.
 *
 */
public class Panel extends LinearLayout {

    /**
     * Callback invoked when the panel is opened/closed.
     *
     */
	public interface PanelListener
	{

	    /**
	     * Invoked when the panel becomes fully closed.
	     *
	     * @param panel The Panel whose state has changed.
	     */
	    public void onPanelClosed(Panel panel);

	    /**
	     * Invoked when the panel becomes fully opened.
	     *
	     * @param panel The Panel whose state has changed.
	     */
	    public void onPanelOpened(Panel panel);
	    
	    /**
	     * Invoked when the panel is dragged.
	     *
	     * @param panel The Panel whose state has changed.
	     */
	    public void onPanelDragged(Panel panel);
	    
	    /**
	     * Invoked when the panel is tapped.
	     *
	     * @param panel The Panel whose state has changed.
	     */
	    public void onPanelTapped(Panel panel);
	}

    private final boolean enabled;

    /**
     * Held weakly, so a listener referenced only by the panel can be collected; cleared references
     * are skipped when notifying. The list is created on the first registration.
     */
    private List<WeakReference<PanelListener>> listeners;

	private int animationDuration;
	private boolean linearFling;
	private float flingVelocity;
	/**
	 * Fraction of the parent's size the panel takes while its content is visible; 0 turns this
	 * sizing off.
	 */
	private float weight;
	
	private int position;
	private int handleId;
	private int contentId;
	private View handleView;
	private View contentView;
	private Drawable closedHandleBackground;
	private Drawable openedHandleBackground;
	private int orientation;
	
	private boolean inFrameLayout;
	
    /**
     * Default animation duration, in milliseconds
     */
    private static final int DEFAULT_ANIMATION_DURATION = 750;

	/**
	 * Current drag shift applied to the canvas in dispatchDraw while TRACKING or FLYING.
	 */
	private float offsetX, offsetY;

	private enum State {
		ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING;
	}

	private State state;
	/**
	 * True from startAnimation until onAnimationStart, so dispatchDraw drops its pre-shift once
	 * the animation supplies the start position.
	 */
	private boolean animating = false;
	private Interpolator interpolator;
	
	/**
	 * Cached in onLayout and used as the full travel distance for offsets and durations.
	 */
	private int contentHeight;
	private int contentWidth;
	
	/**
	 * Records whether the content was visible when the move began (set in open()), so true means
	 * the current move is a close. SettleRunnable can flip it, and settle() reads it to pick the
	 * background and callback.
	 */
	private boolean opened;
	
	private GestureListener gestureListener;
	private GestureDetector gestureDetector;
	private Runnable animationRunnable;

    /**
     *
     * @param context the application's context.
     * @param attrs attributes set defined in the layout file.
     *
     * @throws IllegalArgumentException if the handle or content attribute is missing.
     */
	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);

		boolean enabled = false;
		// A missing id is remembered and thrown only after recycle, so the TypedArray is released
		// first; if both ids are missing, the content message is the one thrown.
		IllegalArgumentException exception = null;
		
		listeners = null;
		
		TypedArray attrsArray = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.Panel);

		animationDuration = attrsArray.getInteger(0, DEFAULT_ANIMATION_DURATION);

		position = attrsArray.getInteger(1, 1);

		linearFling = attrsArray.getBoolean(4, false);

        weight = attrsArray.getFraction(5, 0, 1, 0.0f);

        // An out-of-range weight is logged and replaced by 0, which disables weighted sizing.
        if (weight < 0.0f || weight > 1.0f) {
            weight = 0.0f;
            Log.w("Panel", attrsArray.getPositionDescription() + ": weight must be > 0 and <= 1");
        }

        openedHandleBackground = attrsArray.getDrawable(6);
        closedHandleBackground = attrsArray.getDrawable(7);
		
		handleId = attrsArray.getResourceId(2, 0);
		if (handleId == 0)
			exception = new IllegalArgumentException(attrsArray.getPositionDescription()+": The handle attribute is required and must refer to a valid child.");

		contentId = attrsArray.getResourceId(3, 0);
		if (contentId == 0)
			exception = new IllegalArgumentException(attrsArray.getPositionDescription()+": The content attribute is required and must refer to a valid child.");
		
        attrsArray.recycle();
        
        if (exception != null)
            throw exception;
        
        // Positions 0 and 1 slide vertically, all others horizontally
        orientation = (position == 0 || position == 1) ?
        		LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

        setOrientation(orientation);
        
		this.state = State.READY;
        this.enabled = enabled;

		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(gestureListener);
		gestureDetector.setIsLongpressEnabled(false);

		setBaselineAligned(false);
		
		// The runnable captures the duration now; setDuration swaps in a new one.
		animationRunnable = new SettleRunnable(animationDuration);
    }
    
    /**
     * Set the handle background used while the panel is opened.
     * @param resId the drawable resource id.
     */
    public void setOpenedHandleBackground(int resId) {
        openedHandleBackground = getContext().getResources().getDrawable(resId);
    }
    
    public void setOpenedHandleBackground(Drawable background) {
    	openedHandleBackground = background;
    }

    /**
     * Set a listener to be invoked when the drawer's opened state changes.
     *
     * @param onPanelListener The listener to be invoked.
     */
	public void setOnPanelListener(PanelListener onPanelListener) {
		// Adds rather than replaces, so registering the same listener twice notifies it twice.
		if (listeners == null)
			listeners = new ArrayList<WeakReference<PanelListener>>();
		listeners.add(new WeakReference<PanelListener>(onPanelListener));
	}
	public View getHandle() {
		return handleView;
	}
	public View getContent() {
		return contentView;
	}
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}
	private void notifyDragged() {
		if (listeners == null)
			return;
		int count = listeners.size(); 
		for (int i = 0; i<count; i++){
			PanelListener listener = listeners.get(i).get();
			if (listener !=null)
				listener.onPanelDragged(this);
		}
	}
	private void notifyTapped() {
		if (listeners == null)
			return;
		int count = listeners.size(); 
		for (int i = 0; i<count; i++){
			PanelListener listener = listeners.get(i).get();
			if (listener !=null)
				listener.onPanelTapped(this);
		}
	}
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

		// Look for the handle
		handleView = findViewById(handleId);
		if (handleView == null) {
			String handleName = getResources().getResourceEntryName(handleId);
			throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + handleName + "'");
		}
        // Drag and tap gestures are tracked only on the handle.
        handleView.setOnTouchListener(touchListener);
        
		// Look for the content
		contentView = findViewById(contentId);
		if (contentView == null) {
			String contentName = getResources().getResourceEntryName(contentId);
			throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + contentName + "'");
		}

        // Put the handle before or after the contents
		removeView(handleView);
		removeView(contentView);
        if (position == 0 || position == 2) {
			addView(contentView);
			addView(handleView);
		} else {
			addView(handleView);
			addView(contentView);
		}

		if (closedHandleBackground !=null)
			handleView.setBackgroundDrawable(closedHandleBackground);

        // Content starts hidden, so the panel begins closed with the closed handle background.
        contentView.setClickable(true);
        contentView.setVisibility(View.GONE);

        // With a weight, the content fills the weighted axis so it takes up the exact size forced
        // in onMeasure.
        if (weight > 0) {
	        ViewGroup.LayoutParams lp = contentView.getLayoutParams();

	        if (orientation == LinearLayout.HORIZONTAL)
	        	lp.width = ViewGroup.LayoutParams.FILL_PARENT;
	        else
	        	lp.height = ViewGroup.LayoutParams.FILL_PARENT;

	        contentView.setLayoutParams(lp);
        }
    }
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	ViewParent parent = getParent();
    	// Lets a later press bring the panel above its FrameLayout siblings.
    	if (parent != null && parent instanceof FrameLayout)
    		inFrameLayout = true;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: weight 0.4 and a parent 1000 px high give a vertical panel an exact height of
		// 400 px. The parent's current size is used, so it reflects the parent's last layout.
		if (weight > 0 && contentView.getVisibility() == View.VISIBLE) {
			View parent = (View)getParent();
			if (parent !=null){
				if (orientation == LinearLayout.HORIZONTAL) {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (parent.getWidth() * weight), MeasureSpec.EXACTLY);
				} else {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(parent.getHeight() * weight), MeasureSpec.EXACTLY);
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		contentWidth = contentView.getWidth();
		contentHeight = contentView.getHeight();
	}
    /**
     * Handles the special touch events allowing the user to open and close this Panel.
     */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		float downX;
		float downY;
		
        @Override
        public boolean onTouch(View v, MotionEvent event) {
			// Touches are ignored while an animation runs.
			if (state == State.ANIMATING)
				return false;
        	int action = event.getAction();
        	if (action == MotionEvent.ACTION_DOWN){
        		if (inFrameLayout)
        			bringToFront(); // bring itself to be on top of FrameLayout Hierarchy
        		downX = event.getX();
        		downY = event.getY();
        	}
        	// Only an ACTION_UP the detector did not consume goes on; a fling is consumed by
        	// onFling, which posts the runnable itself. Every path returns false.
        	if (gestureDetector.onTouchEvent(event) || action !=MotionEvent.ACTION_UP)
				return false;
			
        	// Manhattan distance truncated to int: a release 0.4 px right and 0.3 px down of the
        	// press sums to 0.7, becomes 0 and counts as a tap, which settles over the full
        	// distance.
        	int traveledDistance = (int)(Math.abs(downX - event.getX()) + Math.abs(downY - event.getY()));
        	if (traveledDistance==0){
        		state = State.ABOUT_TO_ANIMATE;
				notifyTapped();
        	} else {
				notifyDragged();
        	}
        	post(animationRunnable);
        	return false;
        };
	};
	
    @Override
	protected void dispatchDraw(Canvas canvas) {
		// Once open() makes hidden content visible, it is drawn shifted by its full size (negative
		// for positions 0 and 2), so it stays in its closed place until the animation starts.
		if (state == State.ABOUT_TO_ANIMATE && !opened && !animating) {
			int dPos = (orientation == LinearLayout.VERTICAL) ? contentHeight : contentWidth;
			if (position == 2 || position == 0){
				dPos = -dPos;
			}
			if (orientation == LinearLayout.VERTICAL)
				canvas.translate(0, dPos);
			else
				canvas.translate(dPos, 0);
		}
		if (state == State.TRACKING || state == State.FLYING) {
			canvas.translate(offsetX, offsetY);
		}
		super.dispatchDraw(canvas);
	}

    class GestureListener implements GestureDetector.OnGestureListener {
		float totalY = 0;
		float totalX = 0;
    	@Override
        public boolean onDown(MotionEvent e) {
    		// Each press resets the accumulated scroll and toggles through open(), which acts only
    		// from READY.
    		totalY = 0;
    		totalX = 0;
            open();
            return true;
    	}

    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            state = State.FLYING;
            flingVelocity = (orientation == LinearLayout.VERTICAL) ? velocityY : velocityX;
            post(animationRunnable);
        	return true;
    	}

    	@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            state = State.TRACKING;

            float newOffsetX = 0;
            float newOffsetY = 0;
            
            if (orientation == LinearLayout.VERTICAL) {
            	// Scroll distances are the previous position minus the current one, so subtracting
            	// them sums the finger's movement. Example: with content 300 px high and position
            	// 1, a total of 450 clamps to 300; position 0 allows only -300 to 0.
            	totalY -= distanceY;
				if (position == 0) {
					newOffsetY = clamp(totalY, -contentHeight, 0);
				} else {
					newOffsetY = clamp(totalY, 0, contentHeight);
				}
			} else {
            	totalX -= distanceX;
	            if (position == 2){
	                newOffsetX = clamp(totalX, -contentWidth, 0);
	    		} else {
	            	newOffsetX = clamp(totalX, 0, contentWidth);
	    		}
			}

            // Redraws only when the clamped offset changes, so dragging past either end causes no
            // redraw.
            if (newOffsetX != offsetX || newOffsetY !=offsetY) {
            	offsetX = newOffsetX;
            	offsetY = newOffsetY;
	            invalidate();
            }

            return true;
        }

    	@Override
        public void onLongPress(MotionEvent e) {
        };

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

    }
    
    /**
     * For example clamp(450, 0, 300) is 300 and clamp(-20, 0, 300) is 0.
     */
    private float clamp(float value, int min, int max) {
    	return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Toggles the drawer open and close. Takes effect on the next draw event.
     *
     * @return true if the state was changed, false if the drawer was animating.
     */
    public boolean open() {
        // Returns false with no change unless READY. open() posts nothing itself; SettleRunnable,
        // posted by the touch listener or onFling, starts the movement.
        boolean retval = false;

        if (state == State.READY) {
        	state = State.ABOUT_TO_ANIMATE;
        	opened = contentView.getVisibility() == View.VISIBLE;
        	if (!opened)
        		contentView.setVisibility(View.VISIBLE);
            retval = true;
        }

        return retval;
    }

    /**
     * Set the duration of the opening/closing animation
     * @param millis how long the animation lasts, in milliseconds
     */
    public void setDuration(int millis) {
    	animationDuration = millis;
    	
    	// A runnable that is already posted keeps its old duration.
    	animationRunnable = null;
    	animationRunnable = new SettleRunnable(animationDuration);
    }
    class SettleRunnable implements Runnable {
    	private int duration;

		SettleRunnable(int duration) {
    		this.duration = duration;
    	}
		@Override
		public void run() {
    		// (dX, dY) is where the animation starts and (tX, tY) where it ends, relative to the
    		// final layout; during a close the content stays visible and is hidden only at the
    		// end.
    		int dX = 0;
    		int dY = 0;
    		int tX = 0;
    		int tY = 0;
    		int duration = this.duration;
			if (state == State.FLYING) {
				// A fling chooses the direction, and the XOR reverses it for positions 0 and 2:
				// position 1 with a positive velocityY gives opened = true, a close, while
				// position 0 with the same velocity gives false, an open.
				opened = ( (position == 0 || position == 2) ) ^ (flingVelocity>0);
			}
			if (orientation == LinearLayout.VERTICAL) {
				// An opening runs from the full distance back to 0, a closing from 0 out to the
				// full distance.
				int distance = (position == 0) ? -contentHeight : contentHeight;
				if (!opened) {
					dY = distance;
				} else {
					tY = distance;
				}
				// Example: content 300 px, position 1, opening, so dY is 300 and tY is 0. A
				// release at offset 200 is 100 from the start and 200 from the end, so opened
				// flips to true, the target becomes 300 and the move starts at 200: the drawer
				// slides back and closes.
				if (state == State.TRACKING) {
					// Settle towards whichever end is nearer to the current offset
					if (Math.abs(offsetY - dY) < Math.abs(offsetY - tY)) {
						opened = !opened;
						tY = dY;
					}
					dY = (int) offsetY;
				} else if (state == State.FLYING){
					dY = (int) offsetY;
				}
				// Linear fling time is distance over speed in ms, at least 20: 300 px at 1500 px/s
				// gives 200 ms. A zero velocity counts as 1 so the division cannot fail.
				if (state == State.FLYING && linearFling) {
					flingVelocity = (flingVelocity != 0) ? flingVelocity : 1.0f;
					duration = (int) (1000.0f * Math.abs((tY - dY) / flingVelocity));
					duration = Math.max(duration, 20);
				} else {
					// Otherwise the set duration is scaled by the share of the content travelled:
					// 750 ms × 100 / 300 = 250 ms. A zero height counts as 1 so the division
					// cannot fail.
					contentHeight = (contentHeight == 0) ? 1 : contentHeight;
					duration = (this.duration * Math.abs(tY - dY)) / contentHeight;
				}
			} else {
				// Same rules horizontally, with position 2 sliding toward negative x.
				int distance = (position == 2) ? -contentWidth : contentWidth;
				if (!opened) {
					dX = distance;
				} else {
					tX = distance;
	            }
				if (state == State.TRACKING) {
					// Settle towards whichever end is nearer to the current offset
					if (Math.abs(offsetX - dX) < Math.abs(offsetX - tX)) {
						opened = !opened;
						tX = dX;
					}
					dX = (int) offsetX;
				} else if (state == State.FLYING){
					dX = (int) offsetX;
				}
				if (state == State.FLYING && linearFling) {
					flingVelocity = (flingVelocity != 0) ? flingVelocity : 1.0f;
					duration = (int) (1000.0f * Math.abs((tX - dX) / flingVelocity));
					duration = Math.max(duration, 20);
				} else {
					contentWidth = (contentWidth == 0) ? 1 : contentWidth;
					duration = (this.duration * Math.abs(tX - dX)) / contentWidth;
				}
			}
	        // The animation now carries the start offset, so the manual canvas shift is cleared
	        // and not applied twice.
	        offsetX = offsetY = 0;
    		// A zero duration, for example a release exactly on the target, finishes at once with
    		// no animation.
    		if (duration == 0){
    			state = State.READY;
				if (opened)
					contentView.setVisibility(View.GONE);
    	        settle();
    		} else {
	    		TranslateAnimation animation = new TranslateAnimation(dX, tX, dY, tY);
	    		animation.setDuration(duration);
	    		animation.setAnimationListener(animationListener);
	    		// A linear fling keeps a constant speed to match its computed duration; otherwise
	    		// the custom interpolator, if set, is used.
	    		if (state == State.FLYING && linearFling)
	    			animation.setInterpolator(new LinearInterpolator());
	    		else if (interpolator !=null)
	    			animation.setInterpolator(interpolator);
	    		startAnimation(animation);
	        	animating = true;
    		}
    	}
    }
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Switching to ANIMATING blocks touches until the end.
			state = State.ANIMATING;
			animating = false;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// A finished close hides the content; settle then updates the handle and listeners.
			state = State.READY;
			if (opened)
				contentView.setVisibility(View.GONE);
	        settle();
		}
	};
	
	/**
	 * Settle the state of the instance, depending on different factors, and notify the listener
	 */
    private void settle() {
        // opened still holds the state from before the move, so true here means the panel has just
        // closed.
        if (opened) {

        	// Close the handle
        	if (closedHandleBackground !=null)
        		handleView.setBackgroundDrawable(closedHandleBackground);
        } else {

        	// Open the handle
        	if (openedHandleBackground !=null)
        		handleView.setBackgroundDrawable(openedHandleBackground);
        }
        
        if (listeners!=null){
    		int listenerCount = listeners.size(); 
    		for (int i = 0; i<listenerCount; i++){
    			PanelListener listener = listeners.get(i).get();
    			if (listener !=null){
		            if (opened)
		                listener.onPanelClosed(this);
		            else
		                listener.onPanelOpened(this);
    			}
    		}
    	}
    }
}
