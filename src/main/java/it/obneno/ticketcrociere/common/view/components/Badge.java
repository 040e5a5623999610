/*
 * A TextView that shows a count on a badge drawable, hides itself for counts of zero or less, and
 * shrinks its text as the count gains digits.
 */
package it.obneno.ticketcrociere.common.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import it.obneno.ticketcrociere.R;

public class Badge extends TextView {

	public Badge(Context context) {
		super(context);
		init();
	}

	public Badge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Badge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setNumber(int number) {
		setText("" + number);
		// INVISIBLE keeps the badge's space in the layout, so nearby views do not shift when the
		// count reaches 0.
		setVisibility(number > 0 ? View.VISIBLE : View.INVISIBLE);
		// Sizes by digit count: 7 uses text_small, 42 uses text_soverysmall, and 150 uses
		// text_soveryverysmall. Negative numbers fall in the first case, but those badges are
		// hidden.
		if (number < 10) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small));
		} else if (number < 100) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_soverysmall));
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_soveryverysmall));
		}
	}

	public void init() {
		setBackgroundResource(R.drawable.badge);
	}
}
