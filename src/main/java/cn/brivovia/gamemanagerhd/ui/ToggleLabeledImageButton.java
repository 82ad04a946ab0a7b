/*
 * Adds a checked flag to the labeled button: a click flips it, the matching label and image are
 * applied, the checked state joins the drawable state, and a listener may hear of the change. The
 * superclass constructor runs first and shows the checked-on values from attrs; init then reads
 * both sets and applies the current state, replacing them when unchecked values differ.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.brivovia.gamemanagerhd.StyleableIds;

/**
 * {@link LabeledImageButton} that a tap checks and unchecks. Checked it shows labeled_text and
 * labeled_drawable, unchecked labeled_text_off and labeled_drawable_off (or the checked ones
 * where those are not given); labeled_checked is the first state.
 */
public class ToggleLabeledImageButton extends LabeledImageButton {

	/**
	 * Merged into the drawable state while checked, so selectors keyed on state_checked match.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked;
	private CharSequence textOn;
	private CharSequence textOff;
	private Drawable drawableOn;
	private Drawable drawableOff;
	private OnCheckedChangeListener listener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ToggleLabeledImageButton button, boolean isChecked);
	}

	public ToggleLabeledImageButton(Context context) {
		super(context);
		init(context, null);
	}

	public ToggleLabeledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToggleLabeledImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Without attrs every text and drawable stays null and applyState leaves the views as they
	 * are.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.LabeledImageButton);
			checked = a.getBoolean(StyleableIds.Styleable.LabeledImageButton_labeled_checked, false);
			textOn = a.getText(StyleableIds.Styleable.LabeledImageButton_labeled_text);
			textOff = a.getText(StyleableIds.Styleable.LabeledImageButton_labeled_text_off);
			drawableOn = a.getDrawable(StyleableIds.Styleable.LabeledImageButton_labeled_drawable);
			drawableOff = a.getDrawable(StyleableIds.Styleable.LabeledImageButton_labeled_drawable_off);
			a.recycle();
		}
		// Missing off values fall back to the on values, so unchecked shows the same label or
		// image.
		if (textOff == null) {
			textOff = textOn;
		}
		if (drawableOff == null) {
			drawableOff = drawableOn;
		}
		applyState();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * notify tells whether the listener hears of the change.
	 */
	public void setChecked(boolean checked, boolean notify) {
		// Setting the current value again does nothing and notifies no one.
		if (this.checked != checked) {
			this.checked = checked;
			applyState();
			if (notify && listener != null) {
				listener.onCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public boolean performClick() {
		// The flag flips before the superclass runs the click listener, so that listener already
		// sees the new state.
		setChecked(!checked, true);
		return super.performClick();
	}

	private void applyState() {
		CharSequence text = checked ? textOn : textOff;
		Drawable drawable = checked ? drawableOn : drawableOff;
		// A null text or drawable keeps what the view shows now.
		if (text != null) {
			labelView.setText(text);
		}
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for so the checked state fits in the array the superclass
		// builds.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
