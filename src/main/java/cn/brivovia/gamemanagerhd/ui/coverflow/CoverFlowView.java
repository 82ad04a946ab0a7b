/*
 * Builds on EcoGalleryAdapterView, which lays items out round the centre anchor;
 * getItemBlockHeight and getChildTop make that layout count the reflection. Each frame,
 * dispatchDraw sorts the children farthest first into drawingOrder for getChildDrawingOrder, and
 * drawChild turns each child's distance from the anchor into one matrix and one colour layer, then
 * draws the cover and its reflection. The camera, matrix and paints are reused for every child.
 */
package cn.brivovia.gamemanagerhd.ui.coverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoGalleryAdapterView;

/**
 * Cover flow: the selected cover sits in the centre, and the others, by their distance from it
 * (full effect at actionDistance, by default one cover's width), are scaled down towards
 * scaleDownGravity (0 top, 1 bottom), turned by up to maxRotation degrees, faded to
 * unselectedAlpha, desaturated to unselectedSaturation and pulled towards the centre by
 * horizontalOffsetRadio of their distance. With reflection on, each cover's lower part is
 * mirrored below it, fading out. The nearest covers are drawn last.
 */
public class CoverFlowView extends EcoGalleryAdapterView<SpinnerAdapter> {

	/** actionDistance value meaning one cover's width plus spacing. */
	private static final int ACTION_DISTANCE_AUTO = Integer.MAX_VALUE;

	/**
	 * Each unselected value is what a cover gets at full effect; the cover on the anchor gets 1
	 * for each, and in between they change linearly.
	 */
	private float unselectedAlpha = 1f;
	private float unselectedSaturation = 1f;
	private float unselectedScale = 0.75f;
	private float maxRotation = 0f;
	private float scaleDownGravity = 0.5f;
	private int actionDistance = ACTION_DISTANCE_AUTO;
	/**
	 * Share of a cover's distance by which it is pulled towards the anchor: 0.25 with dx 400 moves
	 * it 100 px left.
	 */
	private float horizontalOffsetRadio = 0f;

	private boolean reflectionEnabled;
	/**
	 * Reflection height as a share of the cover's height: 0.2 of 200 px gives 40 px.
	 */
	private float reflectionRatio = 0.2f;
	private int reflectionGap;

	private final Camera camera = new Camera();
	private final Matrix matrix = new Matrix();
	private final ColorMatrix colorMatrix = new ColorMatrix();
	private final Paint layerPaint = new Paint();
	private final Paint reflectionPaint = new Paint();
	/**
	 * Child indices, farthest first, written by dispatchDraw and read by getChildDrawingOrder
	 * during the same draw.
	 */
	private int[] drawingOrder = new int[0];

	public CoverFlowView(Context context) {
		this(context, null);
	}

	public CoverFlowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CoverFlowView, defStyle, 0);
			unselectedAlpha = a.getFloat(Styleable.CoverFlowView_unselectedAlpha, unselectedAlpha);
			unselectedSaturation = a.getFloat(Styleable.CoverFlowView_unselectedSaturation, unselectedSaturation);
			unselectedScale = a.getFloat(Styleable.CoverFlowView_unselectedScale, unselectedScale);
			maxRotation = a.getFloat(Styleable.CoverFlowView_maxRotation, maxRotation);
			scaleDownGravity = a.getFloat(Styleable.CoverFlowView_scaleDownGravity, scaleDownGravity);
			actionDistance = a.getInteger(Styleable.CoverFlowView_actionDistance, actionDistance);
			horizontalOffsetRadio = a.getFloat(Styleable.CoverFlowView_horizontalOffsetRadio, horizontalOffsetRadio);
			a.recycle();
		}
		// DST_IN keeps what is already in the layer, scaled by the paint's alpha, so the gradient
		// fades the reflection.
		reflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Without this the platform never calls getChildDrawingOrder.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setReflectionEnabled(boolean enabled) {
		reflectionEnabled = enabled;
		requestLayout();
		invalidate();
	}

	public void setReflectionRatio(float ratio) {
		reflectionRatio = ratio;
		requestLayout();
		invalidate();
	}

	public void setReflectionGap(int gap) {
		reflectionGap = gap;
		requestLayout();
		invalidate();
	}

	@Override
	protected int getAnchorX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	@Override
	protected boolean isCentered() {
		return true;
	}

	private int getReflectionHeight(int childHeight) {
		return reflectionEnabled ? (int) (childHeight * reflectionRatio) : 0;
	}

	@Override
	protected int getItemBlockHeight(int childHeight) {
		// Cover, gap and reflection: 200 px with gap 4 and ratio 0.2 gives 244.
		return childHeight + (reflectionEnabled ? reflectionGap + getReflectionHeight(childHeight) : 0);
	}

	/**
	 * Covers and their reflections are centred together.
	 */
	@Override
	protected int getChildTop(View child) {
		int inner = getHeight() - getPaddingTop() - getPaddingBottom();
		// With 300 px inside the padding and a 244 px block, the cover's top is 28 px below the
		// top padding.
		return getPaddingTop() + (inner - getItemBlockHeight(child.getMeasuredHeight())) / 2;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	private float distanceOf(View child) {
		return (child.getLeft() + child.getRight()) / 2f - getAnchorX();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Farthest covers first, so the nearer ones overlap them.
		int n = getChildCount();
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// The arguments are swapped to sort by descending absolute distance; the object
				// sort is stable, so ties keep child order.
				return Float.compare(Math.abs(distanceOf(getChildAt(b))), Math.abs(distanceOf(getChildAt(a))));
			}
		});
		drawingOrder = new int[n];
		for (int i = 0; i < n; i++) {
			drawingOrder[i] = order[i];
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Falls back to child order when the child count has changed since the last dispatchDraw.
		return i < drawingOrder.length && drawingOrder.length == childCount ? drawingOrder[i] : i;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		float dx = distanceOf(child);
		// With the auto value the distance is one slot: a 200 px cover with spacing 20 gives 220,
		// so dx 110 yields effect 0.5, and with unselectedScale 0.75 a scale of 0.875.
		float distance = actionDistance == ACTION_DISTANCE_AUTO ? child.getWidth() + spacing : actionDistance;
		// A distance of 0 or less puts every cover at full effect.
		float effect = distance > 0 ? Math.min(1f, Math.abs(dx) / distance) : 1f;
		float scale = 1f - (1f - unselectedScale) * effect;
		float alpha = 1f - (1f - unselectedAlpha) * effect;
		float saturation = 1f - (1f - unselectedSaturation) * effect;
		float pivotX = (child.getLeft() + child.getRight()) / 2f;
		// With scaleDownGravity 1 the pivot is the cover's bottom, so scaling keeps its bottom
		// edge in place.
		float pivotY = child.getTop() + child.getHeight() * scaleDownGravity;

		matrix.reset();
		float rotation = dx < 0 ? maxRotation * effect : -maxRotation * effect;
		if (rotation != 0f) {
			camera.save();
			camera.rotateY(rotation);
			camera.getMatrix(matrix);
			camera.restore();
			// The camera rotates about the origin, so the pivot is moved there first and moved
			// back afterwards.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		matrix.postScale(scale, scale, pivotX, pivotY);
		matrix.postTranslate(-dx * horizontalOffsetRadio, 0);

		int save = canvas.save();
		canvas.concat(matrix);
		// The layer reaches down over the reflection, so the reflection fades and desaturates with
		// the cover.
		int bottom = child.getBottom() + (reflectionEnabled ? reflectionGap + getReflectionHeight(child.getHeight()) : 0);
		if (alpha < 1f || saturation < 1f) {
			colorMatrix.setSaturation(saturation);
			layerPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			layerPaint.setAlpha((int) (alpha * 255));
			canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), bottom, layerPaint);
		}
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (reflectionEnabled && child.getHeight() > 0) {
			drawReflection(canvas, child, drawingTime);
		}
		// Undoes both the layer, if one was made, and the matrix.
		canvas.restoreToCount(save);
		return more;
	}

	/**
	 * Mirrors the lower part of child below it, fading from half opacity to nothing.
	 */
	private void drawReflection(Canvas canvas, View child, long drawingTime) {
		int height = getReflectionHeight(child.getHeight());
		if (height <= 0) {
			return;
		}
		float top = child.getBottom() + reflectionGap;
		// A layer of its own, so DST_IN fades only the mirrored pixels and not the covers drawn
		// before.
		int layer = canvas.saveLayer(child.getLeft(), top, child.getRight(), top + height, null);
		// The clip keeps only the reflection's height of the mirror image.
		canvas.clipRect(child.getLeft(), top, child.getRight(), top + height);
		canvas.save();
		// Maps y to bottom + top - y: with bottom 200 and gap 4, the cover's bottom row lands at
		// 204 and the row 4 px above it at 208.
		canvas.translate(0, child.getBottom() + top);
		canvas.scale(1f, -1f);
		super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		// Half alpha at the reflection's top, none at its bottom.
		reflectionPaint.setShader(new LinearGradient(0, top, 0, top + height, 0x80FFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP));
		canvas.drawRect(child.getLeft(), top, child.getRight(), top + height, reflectionPaint);
		canvas.restoreToCount(layer);
	}

	/**
	 * Layout params of a cover.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
