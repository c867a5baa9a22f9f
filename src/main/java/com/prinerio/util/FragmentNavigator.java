/*
 * Replaces the fragment in the given container and records it on the back stack, both tagged with
 * the fragment's class text, using right_in as the enter and left_in as the pop-enter animation;
 * nothing happens once the activity is finishing or destroyed, and commitAllowingStateLoss avoids
 * the exception a commit after state saving would raise.
 */
package com.prinerio.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.prinerio.R;

public class FragmentNavigator {
    public static void showFragment(Activity activity, int layoutId, Fragment fragment) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, 0, R.anim.left_in, 0);
        transaction.replace(layoutId, fragment, fragment.getClass().toString());
        transaction.addToBackStack(fragment.getClass().toString());
        transaction.commitAllowingStateLoss();
    }
}
