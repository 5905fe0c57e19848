package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ixberio.v4.library.R;

/**
 * 
 * Text resizing <code>TextView</code> that shrinks its text size until the
 * text fits the view's width.
 * 
 * Resizing is done by a binary search over the text size, measuring the
 * text at each step to check if it fits.
 */

public class AutoScaleTextView extends GoGetTextView {

	/** Original preferred text size of the textView. **/
	private float orgPreferredTextSize;
	/**
	 * Upper bound of the size search. It is reset to orgPreferredTextSize on every text change.
	 */
	private float preferredTextSize;
	/** Minimum text size possible for this view. **/
	private float minTextSize;

	/** Custom text view height. **/
	private float maxHeight;
	private Paint textPaint;
	/**
	 * -1 means the padded target width has not been computed yet. After the first fit it is
	 * reused, even if the view's width later changes.
	 */
	private int _tWidth = -1;

	public AutoScaleTextView(Context context) {
		super(context);
		textPaint = new Paint();
		minTextSize = 1f;
		preferredTextSize = getTextSize();
		orgPreferredTextSize = preferredTextSize;
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();
		minTextSize = 1f;
		preferredTextSize = getTextSize();
		orgPreferredTextSize = preferredTextSize;
	}

	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AutoScaleTextView, defStyle, 0);
		minTextSize = a.getDimension(R.styleable.AutoScaleTextView_minTextSize,
				1f);
		a.recycle();
		preferredTextSize = getTextSize();
		orgPreferredTextSize = preferredTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	private void refitText(String text, int textWidth) {
		// A zero width before layout, or empty text, leaves the size untouched.
		if (textWidth > 0 && text != null && text.length() != 0) {
			int targetWidth;

			if (_tWidth == -1) {
				targetWidth = textWidth - this.getPaddingLeft()
						- this.getPaddingRight();
				_tWidth = targetWidth;
			} else {
				targetWidth = _tWidth;
			}

			this.textPaint.set(this.getPaint());

			// Bisection that stops once the bounds are within 0.5 px. For example, with bounds 40
			// and 1 the first size tried is 20.5. minTextSize ends as the largest tried size
			// narrower than the target.
			while ((this.preferredTextSize - this.minTextSize) > 0.5f) {
				float size = (this.preferredTextSize + this.minTextSize) / 2f;
				this.textPaint.setTextSize(size);
				if (this.textPaint.measureText(text) >= targetWidth)
					this.preferredTextSize = size;
				else
					this.minTextSize = size;
			}
			// The search overwrites minTextSize, so a value from setMinTextSize or the attribute
			// holds only until the next text change.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.minTextSize);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
				
		preferredTextSize = orgPreferredTextSize;
		// Both bounds are reset so shorter text can grow again after longer text shrank it.
		minTextSize = 1;
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Height-only changes skip refitting.
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}
}
