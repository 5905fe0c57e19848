/*
 * Manages up to three stacked back buttons that sit over the host activity's fragments.
 * showBackButton records what each level holds and wires each button to the activity's
 * hideBackButton. Levels 0 and 1 each hold one fragment, and level 2 holds a stack of
 * fragment/action pairs. hideBackButton unwinds from level 2 down to the requested level, removing
 * fragments or running actions, and then notifies weakly held hide callbacks. The showBookOther
 * methods reuse the level-1 button's three sub-views as alternate faces. The hosting Context must
 * be a MainV4Activity.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuButtons extends LinearLayout {
    private GoGetActivity _main;
    private View _backLevel0View;
    private View _backLevel1View;
    private View _backLevel2View;
    private TextView _backLevel2TextView;
    private Fragment _backLevel0;
    private Fragment _backLevel1;
    private Fragment _backLevel2;
    /**
     * Level-2 entries, newest at index 0. A null action means the fragment is removed on hide;
     * otherwise the action runs instead.
     */
    private ArrayList<Pair<Fragment, IMenuButtonAction>> _actionList;


    private IMenuButtonAction _backLevel2Action;
    private SharedPreferences _prefs;

    /**
     * Held weakly so that registering a listener, such as a popup, does not keep it alive. Cleared
     * references are pruned during hideBackButton.
     */
    private ArrayList<WeakReference<IHideViewAction>> _hideCallbacks = new ArrayList<WeakReference<IHideViewAction>>();


    public MenuButtons( Context context ) {
        this( context, null );
    }

    public MenuButtons( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public MenuButtons( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        init( attrs );
    }

    private void init( AttributeSet attrs ) {

        // The cast throws unless the view is inflated inside a MainV4Activity. _main is then used
        // for every click, log and fragment removal.
        this._main = (MainV4Activity)getContext();
        inflate( getContext(), R.layout.v4_menu_buttons, this );

        this._backLevel0View = this.findViewById( this.getFirstButtonView() );
        this._backLevel1View = this.findViewById( getSecondButtonView() );

        this._backLevel2View = this.findViewById( getThirdButtonView() );
        this._backLevel2TextView = (TextView)this.findViewById( getThirdButtonTextView() );

        _actionList = new ArrayList<>();
    }

    private void loadSettings() {
        this._backLevel0View = this.findViewById( this.getFirstButtonView() );
        this._backLevel1View = this.findViewById( this.getSecondButtonView() );

        this._backLevel2View = this.findViewById( this.getThirdButtonView() );
        this._backLevel2TextView = (TextView)this.findViewById( this.getThirdButtonTextView() );
    }

    /**
     * Turns the level-1 button green and shows only its second sub-view. It also replaces any back
     * listener, so a tap opens the booking view through the activity.
     */
    public void showBookOtherButton() {

        try {
            this.findViewById( this.getSecondButtonView() ).setBackgroundResource( R.color.v4_color_green );
            this.findViewById( this.getSecondButtonFirstView() ).setVisibility( View.INVISIBLE );
            this.findViewById( this.getSecondButtonSecondView() ).setVisibility( View.VISIBLE );
            this.findViewById( this.getSecondButtonThirdView() ).setVisibility( View.INVISIBLE );
            this.findViewById( this.getSecondButtonView() ).setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ((IMainActivity) _main).showBook();
                }
            } );
        } catch( Exception ex ) {
            InformationHandler.logException( _main, "MenuButtons", "showBookOtherButton", ex );
        }
    }

    /**
     * Switches the same button to its third sub-view and keeps whatever click listener is already
     * set.
     */
    public void showBookOtherBackButton() {
        try {
            this.findViewById( this.getSecondButtonView() ).setBackgroundResource( R.color.v4_color_green);
            this.findViewById( this.getSecondButtonFirstView() ).setVisibility( View.INVISIBLE );
            this.findViewById( this.getSecondButtonSecondView() ).setVisibility( View.INVISIBLE );
            this.findViewById( this.getSecondButtonThirdView() ).setVisibility( View.VISIBLE );
        } catch( Exception ex ) {
            InformationHandler.logException( _main, "MenuButtons", "showBookOtherBackButton", ex );
        }
    }

    public void showBackButton( int level, Fragment frag ) {
        // Empty text leaves the current level-2 label unchanged.
        this.showBackButton( level, frag, "" );
    }

    /**
     * Levels other than 0, 1 and 2 are ignored. The text and action arguments matter only at level
     * 2.
     */
    public void showBackButton( int level, Fragment frag, String text, final IMenuButtonAction action ) {
        if( level == 0 ) {
            // Overwrites any earlier level-0 fragment, since only one is tracked per level.
            this._backLevel0 = frag;

            this._backLevel0View.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ((IMainActivity) _main).hideBackButton( 0 );
                }
            } );

            this._backLevel0View.setVisibility( View.VISIBLE );
        } else if( level == 1 ) {
            this._backLevel1 = frag;

            this._backLevel1View.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ((IMainActivity) _main).hideBackButton( 1 );
                }
            } );

            // Resets the face that showBookOtherButton may have changed: gray background with only
            // the first sub-view visible.
            this._backLevel1View.setBackgroundResource( R.color.v4_color_gray );
            this.findViewById( this.getSecondButtonFirstView() ).setVisibility( View.VISIBLE );
            this.findViewById( this.getSecondButtonSecondView() ).setVisibility( View.INVISIBLE );
            this.findViewById( this.getSecondButtonThirdView() ).setVisibility( View.INVISIBLE );

            this._backLevel1View.setVisibility( View.VISIBLE );
        } else if( level == 2 ) {
            // Inserting at the front makes hideBackButton process the most recent entry first. For
            // example, pushing A then B yields [B, A].
            _actionList.add( 0, new Pair<Fragment,IMenuButtonAction>( frag, action ) );
            this._backLevel2View.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ((IMainActivity) _main).hideBackButton( 2 );
                }
            } );

            if( !text.equals( "" ) ) {
                this._backLevel2TextView.setText( text );
            }

            this._backLevel2View.setVisibility( View.VISIBLE );
        }
    }

    public void showBackButton( int level, Fragment frag, String text ) {
        this.showBackButton( level, frag, text, null );
    }

    /**
     * Unwinds every level from 2 down to the given one. For example, hideBackButton(1) clears all
     * level-2 entries and then removes the level-1 fragment, leaving level 0 showing. Only level 0
     * also hides the menu. Hide callbacks are notified on every call, whatever the level.
     */
    public void hideBackButton( int level ) {
        SystemUtils.hideKeyboard( this._main );

        try {

            // All level-2 entries are cleared at once, not just the newest one.
            if( level <= 2 && _actionList.size() > 0 ) {
                this._backLevel2View.setOnClickListener( null );
                this._backLevel2View.setVisibility( View.INVISIBLE );
                for( Pair<Fragment, IMenuButtonAction> entry : _actionList ) {
                    if( entry.second == null  ) {
                        FragmentUtil.removeFragment( this._main, entry.first, R.anim.v4_slide_out_left );
                    } else {
                        entry.second.run();
                    }
                }
                _actionList.clear();
            }

            // The level-1 fragment slides out to the right, while level-2 fragments slide out to
            // the left.
            if( level <= 1 && this._backLevel1 != null ) {
                this._backLevel1View.setOnClickListener( null );
                this._backLevel1View.setVisibility( View.INVISIBLE );

                FragmentUtil.removeFragment( this._main, this._backLevel1, R.anim.v4_slide_out_right );
            }

            if( level == 0 && this._backLevel0 != null ) {
                ((IMainActivity)this._main).triggerClockObservable( "MainV4Activity: hideBackButton" );
                this._backLevel0View.setOnClickListener( null );
                this._backLevel0View.setVisibility( View.INVISIBLE );

                ((IMainActivity)this._main).hideMenu( true );
            }

            // Dead references are collected and removed after the loop, because removing from the
            // list while iterating over it would throw ConcurrentModificationException.
            List<WeakReference<IHideViewAction>> removeRefs = new ArrayList<WeakReference<IHideViewAction>>();
            for( WeakReference<IHideViewAction> callbackRef : _hideCallbacks ) {
                if( callbackRef.get() != null ) {
                    callbackRef.get().onViewHideAction();
                } else {
                    removeRefs.add( callbackRef );
                }
            }
            _hideCallbacks.removeAll( removeRefs );

        } catch( Exception e ) {
            // An exception stops the remaining steps, so lower levels or hide callbacks may be
            // left untouched.
            this._main.addLog(e);
        }
    }

    /**
     * Layout resource ids. The three second-button sub-view ids below are the faces toggled by the
     * showBookOther methods and by level-1 showBackButton.
     */
    private int getFirstButtonView() {
        return R.id.v4_menu_button_back_level0;
    }

    private int getSecondButtonView() {
        return R.id.v4_menu_button_back_level1;
    }

    private int getThirdButtonView() {
        return R.id.v4_menu_button_back_level2;
    }

    private int getThirdButtonTextView() {
        return R.id.v4_menu_button_back_text_level2;
    }

    private int getSecondButtonFirstView() {
        return R.id.v4_menu_button_back_level1_first;
    }

    private int getSecondButtonSecondView() {
        return R.id.v4_menu_button_back_level1_second;
    }

    private int getSecondButtonThirdView() {
        return R.id.v4_menu_button_back_level1_third;
    }

    /**
     * Duplicates are not filtered, so registering the same listener twice notifies it twice on
     * each hide.
     */
    public void registerHideCallbacks( IHideViewAction viewInterface ) {
        _hideCallbacks.add( new java.lang.ref.WeakReference<IHideViewAction>( viewInterface ) );
    }

    /**
     * Runs in place of the default fragment removal when a level-2 entry is hidden.
     */
    public interface IMenuButtonAction {
        void run();
    }
}
