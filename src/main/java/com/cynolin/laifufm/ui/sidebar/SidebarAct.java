/*
 * Hosts one fragment described by SidebarPage launch parameters: it applies the page's background
 * color, creates the page's fragment, and wraps the container in a floating player only when the
 * page asks for it.
 */
package com.cynolin.laifufm.ui.sidebar;

import app.home2.FloatingPlayerAttacherKt;
import app.lifecycle.fragment.ActivityUtils;
import app.lifecycle.fragment.ColorUtils2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.dravedor.utils.ui.SingleFragmentActivity;

public final class SidebarAct extends SingleFragmentActivity {
    @Override
    public Fragment createInitialFragment() {
        final SidebarPage page = (SidebarPage) ActivityUtils.getLaunchParams(this);
        ColorUtils2.applyBgColor(this, page.getBgColor());
        return page.newInstance();
    }

    @Override
    public View setupContainer() {
        View view = super.setupContainer();
        // The launch parameters are read again here instead of being shared with
        // createInitialFragment; the cast throws if the activity was started with another
        // LaunchParams type.
        final SidebarPage page = (SidebarPage) ActivityUtils.getLaunchParams(this);
        if (!page.getFloatPlay())
            return view;
        return FloatingPlayerAttacherKt.wrapWithFloatingContainer(view);
    }
}
