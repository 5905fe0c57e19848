package com.ixberio.roomdisplay.v4.library.views;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Extends Fragment to add unique functionality like animation
 */
public class GogetFragment extends Fragment
{
    /**
     The log tag
     */
    private static final String TAG = "GogetFragment";

    /**
     This is an optional OnAnimationListener that allows additional logic to be binded to an animation.
     */
    private Animation.AnimationListener _animationListener;

    /**
     The lock state of this fragment.
     */
    private boolean lockState = false;

    /**
     Sets the OnAnimationListener
     @param animationListener The AnimationListener that will be used
     */
    public void setOnAnimationListener(Animation.AnimationListener animationListener)
    {
        // One listener applies to every later enter and exit animation of this fragment.
        _animationListener = animationListener;
    }

    /**
     Loads the animation resource given by nextAnim and attaches the animation listener to it.
     @param transit The transition type.
     @param enter Whether the fragment is entering.
     @param nextAnim The resource ID of the animation.
     @return Animation The loaded animation, or null if it could not be loaded.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = null;

        try
        {
            // nextAnim is 0 when the transaction sets no animation. Loading it then throws, the
            // error is logged, and null is returned, which leaves the transition to the fragment
            // framework.
            anim = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
            if (_animationListener != null)
            {
                // Without a supplied listener, a listener that only logs is attached.
                anim.setAnimationListener(_animationListener);
            }
            else
            {
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        // animation started
                        Log.d(TAG, "Animation started.");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        // animation repeat
                        Log.d(TAG, "Animation repeating.");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // animation ended
                        Log.d(TAG, "Animation ended.");
                    }

                });
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onCreateAnimation", ex);
        }

        return anim;
    }

    /**
     Applies the lockState this fragment.
     @param lockState The lockState to apply.
     */
    public void setLockState(boolean lockState)
    {
        // This class only stores the lock state. Nothing here reads it besides getLockState.
        this.lockState = lockState;
    }

    /*
     Gets the LockState applied to this fragment.
     @return boolean The lockState applied to this fragment.
     */
    public boolean getLockState()
    {
        return lockState;
    }
}
