package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;

public class LedUtils {
    /**
     * Returns the driver for the first model check that matches, so the order of the checks
     * decides which driver wins. Returns null on unrecognised hardware, and callers must check for
     * it.
     */
    public static ILedUtils getCurrentLedUnit(Context context){
        ILedUtils tmp = null;

        if(LedUtilsSignBoard.isCurrentModel()){
            tmp = new LedUtilsSignBoard();
        }
        else if(LedUtilsRoomSyncPlus.isCurrentModel()){
            tmp = new LedUtilsRoomSyncPlus(context);
        }
        else if(LedUtilsPhilips.isCurrentModel()){
            tmp = new LedUtilsPhilips();
        }
        else if(LedUtilsSignBoardIO.isCurrentModel()){
            tmp = new LedUtilsSignBoardIO();
        }
        else if(LedUtilsQbic.isCurrentModel()){
            tmp = new LedUtilsQbic(context);
        }

        return tmp;
    }
}
