package com.ixberio.roomdisplay.v4.library.views.interfaces;

/**
 * Callback raised when the menu returns to its top level, so open popups can close.
 */
public interface IHideViewAction {
    void onViewHideAction();
}
