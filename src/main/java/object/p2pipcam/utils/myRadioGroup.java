/*
 * Collects every RadioButton added to this group, including ones nested inside child layouts, and
 * gives each the same listener, which unchecks the rest when one turns on. Buttons are found only
 * when the view holding them is passed to addView.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RadioGroup whose RadioButtons may sit in nested layouts (rows of buttons); checking one
 * unchecks all the others.
 */
public class myRadioGroup extends RadioGroup {
	/**
	 * Every RadioButton bound so far, in the order found. Nothing removes entries, so a button
	 * taken out of the layout stays here.
	 */
	private List<RadioButton> _buttons = new ArrayList<RadioButton>();

	private CompoundButton.OnCheckedChangeListener _listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unchecking the others calls this listener again with isChecked false, and returning
			// here stops that from cascading.
			if (!isChecked)
				return;
			for (RadioButton other : _buttons) {
				if (other != button)
					other.setChecked(false);
			}
		}
	};

	public myRadioGroup(Context context) {
		super(context);
	}

	public myRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		bind(child);
	}

	/**
	 * Depth-first walk: a RadioButton is collected and gets the shared listener, a ViewGroup is
	 * searched child by child, and any other view is ignored.
	 */
	private void bind(View view) {
		if (view instanceof RadioButton) {
			_buttons.add((RadioButton) view);
			((RadioButton) view).setOnCheckedChangeListener(_listener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				bind(group.getChildAt(i));
		}
	}
}
