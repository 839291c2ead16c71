/*
 * Gives typed access to a CoordinatorLayout screen with an app bar, two header containers, a tab
 * strip with its divider, a pager and a recycler list. bind takes an already inflated root, looks
 * up seven child IDs in a fixed order and passes them with the root to the constructor. The first
 * ID that finds nothing is named in the thrown exception.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.ViewIds;

/**
 * Typed view-binding wrapper for a coordinator layout with an app bar, tabs and a pager.
 */
public final class CoordinatorTabsBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to CoordinatorLayout after all seven children were found.
     */
    public final CoordinatorLayout root;

    public final AppBarLayout appBarLayout;

    /**
     * Holds the FrameLayout found under ViewIds.headerContainer, and header2 holds the
     * LinearLayout under ViewIds.headerLayout.
     */
    public final FrameLayout header1;

    public final LinearLayout header2;

    /**
     * Holds the ViewPager2 found under ViewIds.tabPager. tabMyAlbum holds the TabLayout under
     * ViewIds.tabLayout.
     */
    public final ViewPager2 pagerMyAlbum;

    /**
     * Holds the RecyclerView found under ViewIds.recyclerView.
     */
    public final RecyclerView rv;

    /**
     * Plain View, because bind takes this lookup without a cast.
     */
    public final View tabDivider;

    public final TabLayout tabMyAlbum;

    /**
     * Stores the arguments by position. The pairing in bind's call is the only link from each ID
     * to its renamed field.
     */
    public CoordinatorTabsBinding(
            CoordinatorLayout root,
            AppBarLayout appBarLayout,
            FrameLayout headerContainer,
            LinearLayout headerLayout,
            ViewPager2 tabPager,
            RecyclerView recyclerView,
            View tabDivider,
            TabLayout tabLayout
    ) {
        this.root = root;
        this.appBarLayout = appBarLayout;
        this.header1 = headerContainer;
        this.header2 = headerLayout;
        this.pagerMyAlbum = tabPager;
        this.rv = recyclerView;
        this.tabDivider = tabDivider;
        this.tabMyAlbum = tabLayout;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return root;
    }

    /**
     * Has no inflate counterpart, so the root must be inflated elsewhere. id always holds the ID
     * just tried. For example, a missing tab divider leaves id at ViewIds.tabDivider for the
     * message.
     */
    public static CoordinatorTabsBinding bind(View rootView) {
        int id = ViewIds.appBarLayout;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
        if (appBarLayout != null) {
            id = ViewIds.headerContainer;
            FrameLayout headerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerContainer != null) {
                id = ViewIds.headerLayout;
                LinearLayout headerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (headerLayout != null) {
                    id = ViewIds.tabPager;
                    ViewPager2 tabPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
                    if (tabPager != null) {
                        id = ViewIds.recyclerView;
                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                        if (recyclerView != null) {
                            id = ViewIds.tabDivider;
                            View tabDivider = ViewBindings.findChildViewById(rootView, id);
                            if (tabDivider != null) {
                                id = ViewIds.tabLayout;
                                TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(rootView, id);
                                if (tabLayout != null) {
                                    // The root cast happens last, so a root of another type fails
                                    // only once all children were found.
                                    return new CoordinatorTabsBinding(
                                            (CoordinatorLayout) rootView,
                                            appBarLayout,
                                            headerContainer,
                                            headerLayout,
                                            tabPager,
                                            recyclerView,
                                            tabDivider,
                                            tabLayout
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The message carries the resource name of that
        // ID.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
