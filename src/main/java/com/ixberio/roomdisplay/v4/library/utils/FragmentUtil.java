/*
 * Static helpers that wrap support-library FragmentTransaction calls to add, replace, show, hide
 * and remove fragments in a FragmentActivity. Each method opens a fresh transaction from the
 * activity's support FragmentManager, applies one operation with optional animations and commits
 * it. All but the headless addFragment catch any exception and pass it to
 * InformationHandler.logException instead of throwing.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

public class FragmentUtil {

    /**
     * Add a fragment to the view.
     * @param context - The Activity
     * @param frag - the Fragment to show
     * @param name - the Tag name of the fragment
     * @param frame - the R.id of the layout to insert the fragment into.
     * @param transition - the android animation to do
     * @param show - Whether to do .show() on the fragment, for subfragments
     */
    public static void addFragment(FragmentActivity context, Fragment frag, String name, int frame, int transition, boolean show)  {
        // Any exception, including one from commit, is logged rather than rethrown, so the caller
        // gets no sign that the fragment was not added.
        try {
            FragmentManager fm = context.getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            // frame is the container view id and name is the tag under which the manager records
            // the fragment.
            ft.add(frame, frag, name);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Enter animation only; the 0 means no exit animation.
            ft.setCustomAnimations(transition, 0);

            // Showing is needed only for a fragment that was hidden before being added; it is
            // skipped when show is false.
            if (show) {
                ft.show(frag);

            }

            // commit only schedules the transaction, which runs later on the main thread. It
            // throws if the activity has already saved its instance state.
            ft.commit();

        } catch (Exception ex) {
            InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "showFragment", ex);

        }
    }

    /**
     * Add a fragment to the view as a subfragment.
     * @param context - The Activity
     * @param frag - the Fragment to show
     * @param name - the Tag name of the fragment
     */
    public static void addFragment(FragmentActivity context, Fragment frag, String name) {
        // This overload has no try block, so an exception from the manager or from commit reaches
        // the caller.
        FragmentManager fm = context.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // The fragment is added with a tag but no container view, so it takes no place in the
        // layout.
        ft.add(frag, name);

        ft.commit();

    }

    public static void replaceFragment(FragmentActivity context, Fragment frag, int frame, String name, boolean sateLoss)  {
        try {
            FragmentManager fm = context.getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(frame, frag, name);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // commitAllowingStateLoss lets the replace go through after the activity has saved its
            // state. The change can then be lost if the activity is restored from that saved
            // state.
            if (sateLoss) {
                ft.commitAllowingStateLoss();

            } else {
                ft.commit();

            }

        } catch (Exception ex) {
            InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "showFragment", ex);

        }
    }

    public static void showFragment(FragmentActivity context, Fragment frag, int transition) {
        // A null fragment makes this a no-op with nothing logged. hideFragment and both
        // removeFragment overloads do the same.
        if (frag != null) {
            try {
                FragmentManager fm = context.getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();

                ft.setCustomAnimations(transition, 0);

                ft.show(frag);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                ft.commit();

            } catch (Exception ex) {
                InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "showFragment", ex);
            }
        }
    }

    public static void hideFragment(FragmentActivity context, Fragment frag, int transition) {
        if (frag != null) {
            try {
                FragmentManager fm = context.getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();

                // Exit animation only, since the fragment is leaving; enter is 0.
                ft.setCustomAnimations(0, transition);

                ft.hide(frag);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

                ft.commit();

            } catch (Exception ex) {
                InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "hideFragment", ex);

            }
        }
    }

    /**
     * A plain removal that uses only the standard close transition, with no custom animation.
     */
    public static void removeFragment(FragmentActivity context, Fragment frag) {
        if (frag != null) {
            try {
                FragmentManager fm = context.getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();

                ft.remove(frag);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

                ft.commit();
            } catch (Exception ex) {
                InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "removeFragment", ex);

            }
        }
    }

    /**
     * The same as the removeFragment above, with transition used as the exit animation.
     */
    public static void removeFragment(FragmentActivity context, Fragment frag, int transition) {
        if (frag != null) {
            try {
                FragmentManager fm = context.getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();

                ft.setCustomAnimations(0, transition);

                ft.remove(frag);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

                ft.commit();
            } catch (Exception ex) {
                InformationHandler.logException(context.getApplicationContext(), "FragmentUtil", "removeFragment", ex);

            }
        }
    }
}
