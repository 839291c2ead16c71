/*
 * Gives typed access to a ConstraintLayout holding a scroll view, content and item rows, and a
 * bottom bar with a text. inflate builds the tree from LayoutIds.scrollContentLayout and passes it
 * to bind. bind checks five child IDs in order and either builds the binding or throws, naming the
 * first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for a layout with scrollable content.
 */
public final class ScrollContentBinding implements ViewBinding {

    public final ConstraintLayout root;

    public final LinearLayout bottomBar;

    public final TextView bottomText;

    public final LinearLayout contentLayout;

    public final ScrollView scrollView;

    public final LinearLayout itemsLayout;

    /**
     * Stores the views as given. Three LinearLayout parameters share a type, so their order in
     * bind's call must match.
     */
    public ScrollContentBinding(
            ConstraintLayout root,
            LinearLayout bottomBar,
            TextView bottomText,
            LinearLayout contentLayout,
            ScrollView scrollView,
            LinearLayout itemsLayout
    ) {
        this.root = root;
        this.bottomBar = bottomBar;
        this.bottomText = bottomText;
        this.contentLayout = contentLayout;
        this.scrollView = scrollView;
        this.itemsLayout = itemsLayout;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    public static ScrollContentBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Passes the parent only so the root gets layout params, then attaches by hand when asked.
        // A true attachToParent with a null parent throws at addView.
        View rootView = inflater.inflate(LayoutIds.scrollContentLayout, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static ScrollContentBinding bind(View rootView) {
        // id always holds the ID just tried. For example, a missing scroll view leaves id at
        // ViewIds.scrollView for the message.
        int id = ViewIds.bottomBar;
        LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (bottomBar != null) {
            id = ViewIds.bottomText;
            TextView bottomText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bottomText != null) {
                id = ViewIds.contentLayout;
                LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (contentLayout != null) {
                    id = ViewIds.scrollView;
                    ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
                    if (scrollView != null) {
                        id = ViewIds.itemsLayout;
                        LinearLayout itemsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (itemsLayout != null) {
                            // The root is cast to ConstraintLayout last, so a root of another type
                            // fails only after all children were found.
                            return new ScrollContentBinding(
                                    (ConstraintLayout) rootView,
                                    bottomBar,
                                    bottomText,
                                    contentLayout,
                                    scrollView,
                                    itemsLayout
                            );
                        }
                    }
                }
            }
        }
        // Reached only after a null lookup. getResourceName turns the failed id into its resource
        // name for the message.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
