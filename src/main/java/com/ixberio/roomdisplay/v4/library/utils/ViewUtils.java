/*
 * Swaps two views between their parents by removing both and adding each to the other's parent.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    public static void switchChild(View child1, View child2){
        ViewGroup parent1 = (ViewGroup) child1.getParent();
        ViewGroup parent2 = (ViewGroup) child2.getParent();
        // Both views are removed first because Android refuses to add a view that still has a
        // parent.
        parent1.removeView(child1);
        parent2.removeView(child2);
        // Each view is appended at the end of its new parent rather than at the other view's old
        // index.
        parent1.addView(child2);
        parent2.addView(child1);
    }
}
