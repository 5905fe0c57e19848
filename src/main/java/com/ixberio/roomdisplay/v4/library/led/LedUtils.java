/*
 * Picks the LED driver for the running device by asking each class's isCurrentModel in a fixed
 * order.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;

public class LedUtils {
    public static ILedUtils getCurrentLedUnit(Context context){
        // The first matching model wins. If no model matches, the result stays null, so callers
        // must check it before use.
        ILedUtils ledUnit = null;

        if(LedUtilsSignBoard.isCurrentModel()){
            ledUnit = new LedUtilsSignBoard();
        }
        else if(LedUtilsRoomSyncPlus.isCurrentModel()){
            ledUnit = new LedUtilsRoomSyncPlus(context);
        }
        else if(LedUtilsPhilips.isCurrentModel()){
            ledUnit = new LedUtilsPhilips();
        }
        else if(LedUtilsSignBoardIO.isCurrentModel()){
            ledUnit = new LedUtilsSignBoardIO();
        }
        else if(LedUtilsQbic.isCurrentModel()){
            ledUnit = new LedUtilsQbic(context);
        }

        return ledUnit;
    }
}
