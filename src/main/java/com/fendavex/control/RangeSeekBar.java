/*
 * Thumb positions are kept as fractions from 0 to 1 of the absolute range and are turned into
 * values by toValue and into pixels by toScreen. Touch handling picks a thumb on press, drags it
 * on move and releases it on lift or cancel. onDraw then repaints from the same fields after each
 * event.
 */
package com.fendavex.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum. The
 * listener hears of a change when the user lifts a thumb; the setters don't call it.
 */
public class RangeSeekBar<T extends Number> extends ImageView {
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final double absoluteMin, absoluteMax;
	/**
	 * Invariant 0 <= normalizedMin <= normalizedMax <= 1; the setters and drags both keep it.
	 */
	private double normalizedMin = 0, normalizedMax = 1;
	private int pressedThumb = 0;	// 0 none, 1 min, 2 max
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener = null;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		// Thumb radius is 12 dp in pixels (density 2 gives 24 px); it also insets the track and
		// sets the view height.
		radius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return toValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normalizedMax);
	}

	public void setSelectedMinValue(T value) {
		// Clamped between 0 and the current max: with a range of 0 to 100 and max at 0.5, setting
		// 80 leaves min at 0.5.
		normalizedMin = Math.max(0, Math.min(normalizedMax, toNormalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.min(1, Math.max(normalizedMin, toNormalized(value)));
		invalidate();
	}

	/** The values are handed back as Double, the type the screens use. */
	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// Example: with a range of 0 to 100, a fraction of 0.25 gives 25.0.
		return (T) Double.valueOf(absoluteMin + normalized * (absoluteMax - absoluteMin));
	}

	private double toNormalized(T value) {
		// Equal bounds would divide by zero, so every value maps to 0.
		return absoluteMax == absoluteMin ? 0 : (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	private float toScreen(double normalized) {
		// The track runs from radius to width minus radius: with width 248 and radius 24, 0 maps
		// to 24 px and 1 to 224 px.
		return (float) (radius + normalized * (getWidth() - 2 * radius));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width falls back to 200 px; the height is the thumb diameter plus 4 px.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (2 * radius) + 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(radius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint);
		for (int thumb = 1; thumb <= 2; thumb++) {
			paint.setColor(pressedThumb == thumb ? Color.rgb(0xff, 0x88, 0x00) : Color.rgb(0x00, 0x66, 0xcc));
			canvas.drawCircle(toScreen(thumb == 1 ? normalizedMin : normalizedMax), y, radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		// Clamped so that dragging past either end pins the thumb there.
		double normalized = Math.max(0, Math.min(1, (x - radius) / (getWidth() - 2 * radius)));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float dMin = Math.abs(x - toScreen(normalizedMin)), dMax = Math.abs(x - toScreen(normalizedMax));
			// A press grabs a thumb only within two radii of its centre, and the nearer thumb
			// wins. When the thumbs overlap, a press left of them takes min so it can move left;
			// otherwise max is taken.
			pressedThumb = Math.min(dMin, dMax) > 2 * radius ? 0 : dMin < dMax || (dMin == dMax && x < toScreen(normalizedMin)) ? 1 : 2;
			// Keeps a scrolling parent from taking over the drag.
			if (pressedThumb != 0 && getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Each thumb stops at the other, so they can meet but never cross.
			if (pressedThumb == 1)
				normalizedMin = Math.min(normalized, normalizedMax);
			else if (pressedThumb == 2)
				normalizedMax = Math.max(normalized, normalizedMin);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag without a report, and so does a lift when no thumb was
			// grabbed.
			if (pressedThumb != 0 && event.getAction() == MotionEvent.ACTION_UP && listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			pressedThumb = 0;
			break;
		}
		invalidate();
		// Claiming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
