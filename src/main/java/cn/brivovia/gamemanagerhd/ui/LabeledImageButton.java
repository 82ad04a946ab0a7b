/*
 * Builds a vertical, centered, clickable layout with an image view above a text view. It fills
 * them from XML attributes when given, and keeps the enabled flag of both children in step with
 * the button's own.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.StyleableIds;

/**
 * Button of an image above a label, set from the labeled_drawable and labeled_text attrs or by
 * setImageResource and setText. Disabling it disables the image and the label too.
 */
public class LabeledImageButton extends LinearLayout {

	protected ImageView imageView;
	protected TextView labelView;

	public LabeledImageButton(Context context) {
		super(context);
		init(context, null);
	}

	public LabeledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LabeledImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);

		imageView = new ImageView(context);
		// With duplicated parent state, the image and label take the drawable state of the whole
		// button, so their state lists react to a press anywhere on it.
		imageView.setDuplicateParentStateEnabled(true);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		labelView = new TextView(context);
		labelView.setGravity(Gravity.CENTER);
		labelView.setDuplicateParentStateEnabled(true);
		addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The constructor without attrs passes null, so the views start empty; an absent drawable
		// or text leaves that view unchanged.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.LabeledImageButton);
			Drawable drawable = a.getDrawable(StyleableIds.Styleable.LabeledImageButton_labeled_drawable);
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
			CharSequence text = a.getText(StyleableIds.Styleable.LabeledImageButton_labeled_text);
			if (text != null) {
				labelView.setText(text);
			}
			a.recycle();
		}
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setText(String text) {
		labelView.setText(text);
	}

	/**
	 * Also sets the children's own enabled flag, so isEnabled on the image or label agrees with
	 * the button.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		imageView.setEnabled(enabled);
		labelView.setEnabled(enabled);
	}
}
