/*
 * Shows a permissions warning with ignore and redo buttons and dismisses itself after 30 seconds.
 * Both buttons dismiss the popup and cancel the pending timer. Redo also requests permissions
 * again through the activity given to registerActivity. Implementing IHideViewAction lets a hide
 * notification, such as one from MenuButtons, dismiss it.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

public class WarningPopup extends PopupWindow implements IHideViewAction{
    /**
     * Counter checked by the hide timer: a timer dismisses only if this still equals the value
     * captured when the timer was posted.
     */
    public long _sentId = 0;
    private Runnable hideTimer;
    private Activity activity;

    public WarningPopup(View v, int width, int height, boolean focus) {
        super(v, width, height, focus);
        setOutsideTouchable(true);
        setTouchable(true);
        getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x=(int)event.getX();
                int y=(int)event.getY();

                // Touches outside the content bounds are consumed by returning true, while touches
                // inside pass on to the buttons.
                if(x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                    return true;
                }
                return false;
            }
        });

        try {
            // Incremented before startHideTimer so that the timer captures the new value.
            _sentId += 1;
            startHideTimer();

            getContentView().findViewById( R.id.permissions_popup_button_ignore ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    dismiss();
                    if( hideTimer != null) {
                        try {
                            getContentView().removeCallbacks(hideTimer);
                        } catch( Exception ex ) {
                            Log.e( "WarningPopup", "onClick", ex );
                        }
                    }
                }
            });

            getContentView().findViewById( R.id.permissions_popup_button_redo ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    dismiss();
                    if( hideTimer != null) {
                        try {
                            getContentView().removeCallbacks(hideTimer);
                        } catch( Exception ex ) {
                            Log.e( "WarningPopup", "onClick", ex );
                        }
                    }
                    // Without registerActivity, the redo button only dismisses the popup.
                    if( activity != null ) {
                        PermissionHandler.requestPermissionsSecond( activity );
                    }
                }
            });

            getContentView().findViewById( R.id.permissions_warning_layout ).setVisibility( View.VISIBLE );
        } catch( Exception e ) {
            // Any failure while wiring the buttons is logged here and skips the rest of the setup.
            Log.e( "AmenitiesPopup", "Derp with buttons!" );
        }
    }

    public void startHideTimer() {
        // 30000 ms is 30 seconds.
        int timerAmount = 30000;
        final long target_id = this._sentId;
        this.hideTimer = new Runnable() {
            public void run() {
                // Skips the dismiss if the popup is already closed or _sentId has changed since
                // this timer was posted.
                if( isShowing() && _sentId == target_id ) {
                    dismiss();
                }
            }
        };
        // Only the latest Runnable is kept in hideTimer, so the buttons can cancel just that one.
        getContentView().postDelayed(hideTimer, timerAmount );
    }

    @Override
    public void onViewHideAction() {
        this.dismiss();
    }

    public void registerActivity( Activity activity ) {
        this.activity = activity;
    }

    public void showAtLocation( View parent, int gravity, int x, int y ) {
        super.showAtLocation( parent, gravity, x, y );
        // Makes the warning layout visible on each show, not only at construction.
        this.getContentView().findViewById( R.id.permissions_warning_layout ).setVisibility( View.VISIBLE );
    }
}
