/*
 * Builds this activity's fragment from the argument object attached to it, using that object's
 * fragment class.
 */
package com.github.dravedor.utils.ui;

import helpers.FragmentArgs;

import androidx.fragment.app.Fragment;

public class WebViewAct extends FragmentContainerAct {

    @Override
    public Fragment createFragment() {
        // The cast throws ClassCastException unless the stored arguments are a WebLpAbs.
        WebLpAbs intent = (WebLpAbs) FragmentArgs.getArgs(this);
        return FragmentArgs.newFragment(intent.getFragmentClass(), intent);
    }
}
