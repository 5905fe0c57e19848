package com.ixberio.roomdisplay.v4.library.warning;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

/**
 * View side of WarningEvent: shows and hides the warning banner, its text and the repair
 * progress.
 */
public interface WarningFragmentInterface
{
    void hideWarning();

    void showWarning();

    void showProgress();

    void hideProgress();

    void setWarningText(String message);

    String getWarningText();

    void showRepairWarning();

    void hideRepairWarning();

    GoGetActivity getMain();

    void registerWarningEvent(WarningEvent warningEvent);
}
