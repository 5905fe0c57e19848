/*
 * Declares a TextView subclass with the two standard constructors. It has a scaling constant and a
 * private helper that copies the view's Paint into a separate test Paint.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoScaleBothTextView extends TextView {
	private static final float VERTICAL_FONT_SCALING_FACTOR = 0.9f;
	private Paint mTestPaint;

	public AutoScaleBothTextView(Context context) {
		super(context);
	}

	public AutoScaleBothTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initialise() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
	}

}
