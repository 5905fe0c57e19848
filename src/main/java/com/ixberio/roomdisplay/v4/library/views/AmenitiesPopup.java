/*
 * Shows an amenities mail request popup that hands the request to a Handler on Send, then switches
 * to a result panel and closes itself after a delay. The layout has three panels: popup_not_sent,
 * amenities_popup_not_enabled and amenities_popup_sent_layout. The constructor, showAtLocation and
 * startHideTimer each leave exactly one of them visible. The Send click, startHideTimer and its
 * delayed Runnable share _hasSent and _sentId, so only the newest timer can dismiss the popup.
 * setMailInfo must be called before Send does anything.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesMailInfo;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

/**
 * A popup displayed when the user selects an option from the amenities menu.
 */
public class AmenitiesPopup extends PopupWindow implements IHideViewAction {

	/**
	 * These are the window_intent values for startHideTimer. IS_AVAILABLE shows the sent panel for
	 * 3000 ms, and NOT_AVAILABLE shows the not-enabled panel for 10000 ms.
	 */
	public static final int IS_AVAILABLE = 0;
	public static final int NOT_AVAILABLE = 1;

	public AmenitiesPopup(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		// Close the window if they've tried to touch anywhere.
		setOutsideTouchable(true);
		setTouchable(true);
		// Consume touches that fall outside the popup's bounds.
		getContentView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Returns true, consuming the touch, only when the point lies outside [0,width) by
				// [0,height) of the popup. For example, x = -5 is consumed, while touches inside
				// reach the buttons.
				return x < 0 || x >= getWidth() || y < 0 || y >= getHeight();
			}
		});

		//set click action for the menu buttons
		try {
			getContentView().findViewById(R.id.amenities_popup_button_send)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Without mail info, a click does nothing and the popup stays on the
							// not-sent panel.
							if (_mailinfo != null) {

								if (_handler != null) {

									// The message carries fixed arg1 and arg2 values, with the
									// AmenitiesMailInfo as obj, and is queued on the handler's
									// thread.
									Message msg = new Message();
									msg.arg1 = 1;
									msg.arg2 = 2;
									msg.obj = _mailinfo;

									_handler.sendMessage(msg);

								}

								// The popup is marked sent and the id is bumped even when no
								// handler is set, so the IS_AVAILABLE timer can still close the
								// popup.
								_hasSent = true;
								++_sentId;

								startHideTimer(IS_AVAILABLE);
							}
						}
					});

			getContentView().findViewById(R.id.amenities_popup_button_cancel)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dismiss();
						}
					});
			getContentView().findViewById(R.id.amenities_popup_button_ok)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dismiss();
						}
					});

			// The popup starts on the not-sent panel.
			getContentView().findViewById(R.id.popup_not_sent).setVisibility(
					View.VISIBLE);
			getContentView().findViewById(R.id.amenities_popup_not_enabled)
					.setVisibility(View.GONE);
			getContentView().findViewById(R.id.amenities_popup_sent_layout)
					.setVisibility(View.GONE);

		} catch (Exception e) {
			// If a lookup or listener setup throws, the rest of this block is skipped and only
			// this log entry is left.
			Log.e("AmenitiesPopup", "Derp with buttons!");
		}
	}

	public void startHideTimer(final int window_intent) {

		// The default covers IS_AVAILABLE; NOT_AVAILABLE raises it to 10000. Any other value
		// changes no panel and still posts a 3000 ms timer.
		int timerAmount = 3000;
		
		switch (window_intent) {
		case IS_AVAILABLE:
			getContentView().findViewById(R.id.popup_not_sent).setVisibility(
					View.GONE);
			getContentView().findViewById(R.id.amenities_popup_not_enabled)
					.setVisibility(View.GONE);
			getContentView().findViewById(R.id.amenities_popup_sent_layout)
					.setVisibility(View.VISIBLE);

			// close on click
			getContentView().findViewById(R.id.amenities_popup_sent_layout)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (AmenitiesPopup.this.isShowing()) {
								AmenitiesPopup.this.dismiss();
							}
						}
					});
			break;

		case NOT_AVAILABLE:

			getContentView().findViewById(R.id.popup_not_sent).setVisibility(
					View.GONE);
			getContentView().findViewById(R.id.amenities_popup_sent_layout)
					.setVisibility(View.GONE);

			getContentView().findViewById(R.id.amenities_popup_not_enabled)
					.setVisibility(View.VISIBLE);

			// close on click
			getContentView().findViewById(R.id.amenities_popup_not_enabled)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (AmenitiesPopup.this.isShowing()) {
								AmenitiesPopup.this.dismiss();
							}
						}
					});
			timerAmount = 10000;
			this._hasSent = true;
			// Only this case bumps the id itself, because for IS_AVAILABLE the Send click has
			// already done so.
			++this._sentId;
			break;
		}

		// The Runnable compares this captured id with the current one. For example, a send at id 1
		// starts a 3 s timer. A second send 2 s later makes the id 2, so the first Runnable skips
		// at 3 s and the second dismisses at 5 s.
		final long target_id = _sentId;

		getContentView().postDelayed(new Runnable() {
			public void run() {
				if (AmenitiesPopup.this.isShowing()
						&& AmenitiesPopup.this._hasSent
						&& AmenitiesPopup.this._sentId == target_id) {
					AmenitiesPopup.this.dismiss();
				}
			}
		}, timerAmount);
	}

	public void setMailInfo(AmenitiesMailInfo ami) {
		this._mailinfo = ami;
		// Clearing _hasSent stops any pending timer from dismissing the popup. The not-enabled
		// panel's visibility is left unchanged.
		this._hasSent = false;
		getContentView().findViewById(R.id.popup_not_sent).setVisibility(
				View.VISIBLE);
		getContentView().findViewById(R.id.amenities_popup_sent_layout)
				.setVisibility(View.GONE);
	}

	public void setHandler(Handler handler) {
		this._handler = handler;
	}

	@Override
	public void onViewHideAction() {

		this.dismiss();
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {

		super.showAtLocation(parent, gravity, x, y);

		// The panels are reset after showing, so a reopened popup does not show the previous
		// result.
		getContentView().findViewById(R.id.popup_not_sent).setVisibility(
				View.VISIBLE);
		getContentView().findViewById(R.id.amenities_popup_not_enabled)
				.setVisibility(View.GONE);
		getContentView().findViewById(R.id.amenities_popup_sent_layout)
				.setVisibility(View.GONE);

	}

	private Handler _handler;
	private AmenitiesMailInfo _mailinfo;
	public boolean _hasSent = false;
	public long _sentId = 0;
}
