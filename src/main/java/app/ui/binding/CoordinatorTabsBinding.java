package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import B3.a_2;
import B3.b_2;
import res.ViewIds;

/**
 * Typed view-binding wrapper for a coordinator layout with an app bar, tabs and a pager.
 */
public final class CoordinatorTabsBinding implements a_2 {

    /**
     * Always the view passed to bind, cast rather than found by ID; every other field comes from
     * an ID check under it.
     */
    public final CoordinatorLayout root;

    public final AppBarLayout appBarLayout;

    public final FrameLayout headerContainer;

    public final LinearLayout headerLayout;

    public final ViewPager2 tabPager;

    public final RecyclerView recyclerView;

    public final View tabDivider;

    public final TabLayout tabLayout;

    /**
     * Stores the views as given and checks none of them; only bind guarantees that every field is
     * non-null.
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
        this.headerContainer = headerContainer;
        this.headerLayout = headerLayout;
        this.tabPager = tabPager;
        this.recyclerView = recyclerView;
        this.tabDivider = tabDivider;
        this.tabLayout = tabLayout;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return root;
    }

    /**
     * Checks the views in field order and stops at the first null, so only that one is reported
     * even when several are missing. A view of the wrong type, or a root that is not a
     * CoordinatorLayout, throws ClassCastException instead.
     */
    public static CoordinatorTabsBinding bind(View rootView) {
        // id always holds the last ID checked, and the failure message names that ID.
        int id = ViewIds.appBarLayout;
        AppBarLayout appBarLayout = (AppBarLayout) b_2.a(rootView, id);
        if (appBarLayout != null) {
            id = ViewIds.headerContainer;
            FrameLayout headerContainer = (FrameLayout) b_2.a(rootView, id);
            if (headerContainer != null) {
                id = ViewIds.headerLayout;
                LinearLayout headerLayout = (LinearLayout) b_2.a(rootView, id);
                if (headerLayout != null) {
                    id = ViewIds.tabPager;
                    ViewPager2 tabPager = (ViewPager2) b_2.a(rootView, id);
                    if (tabPager != null) {
                        id = ViewIds.recyclerView;
                        RecyclerView recyclerView = (RecyclerView) b_2.a(rootView, id);
                        if (recyclerView != null) {
                            id = ViewIds.tabDivider;
                            // Kept as a plain View with no cast, so any view type at this ID
                            // passes.
                            View tabDivider = b_2.a(rootView, id);
                            if (tabDivider != null) {
                                id = ViewIds.tabLayout;
                                TabLayout tabLayout = (TabLayout) b_2.a(rootView, id);
                                if (tabLayout != null) {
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
        // Reached only when a check failed. getResourceName throws Resources.NotFoundException if
        // the ID is not a known resource.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
