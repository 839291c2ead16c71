/*
 * Gives typed access to the views of one host-list row. These are a LinearLayout root, the
 * LinearLayout content, the RiveAnimationView greetingView, and the ImageViews ivAvatar,
 * ivAvatarEdit and ivCheck. inflate creates the row unattached, adds it to the parent only when
 * asked, and passes it to bind. bind resolves every child by ID. It either returns the filled
 * wrapper or throws a NullPointerException naming the first ID it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.rive.runtime.kotlin.RiveAnimationView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for one row of the host list (item_host).
 */
public final class ItemHostBinding implements ViewBinding {

    public final LinearLayout root;

    /**
     * The view holders add their own rows to this layout.
     */
    public final LinearLayout content;

    /**
     * The cast in bind requires the layout's view with this ID to be a RiveAnimationView from the
     * Rive runtime, or a subclass of it.
     */
    public final RiveAnimationView greetingView;

    public final ImageView ivAvatar;

    public final ImageView ivAvatarEdit;

    public final ImageView ivCheck;

    public ItemHostBinding(
            LinearLayout root,
            LinearLayout content,
            RiveAnimationView greetingView,
            ImageView ivAvatar,
            ImageView ivAvatarEdit,
            ImageView ivCheck
    ) {
        this.root = root;
        this.content = content;
        this.greetingView = greetingView;
        this.ivAvatar = ivAvatar;
        this.ivAvatarEdit = ivAvatarEdit;
        this.ivCheck = ivCheck;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static ItemHostBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attach false returns the row itself, which bind needs as its root, while
        // the parent still supplies layout params. With attachToParent true, a null parent makes
        // addView throw.
        View rootView = inflater.inflate(LayoutIds.itemHost, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    /**
     * Checks the views in field order and stops at the first null, so only that ID is reported.
     * Views of the wrong type, and a root that is not a LinearLayout, throw ClassCastException
     * instead.
     */
    public static ItemHostBinding bind(View rootView) {
        // Lookups go through findChildViewById, which searches below the root and not the root
        // itself. The order runs from content to ivCheck, so a row lacking both ivAvatar and
        // ivCheck is reported as missing ivAvatar.
        int id = ViewIds.content;
        LinearLayout content = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (content != null) {
            id = ViewIds.greetingView;
            RiveAnimationView greetingView = (RiveAnimationView) ViewBindings.findChildViewById(rootView, id);
            if (greetingView != null) {
                id = ViewIds.ivAvatar;
                ImageView ivAvatar = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (ivAvatar != null) {
                    id = ViewIds.ivAvatarEdit;
                    ImageView ivAvatarEdit = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (ivAvatarEdit != null) {
                        id = ViewIds.ivCheck;
                        ImageView ivCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (ivCheck != null) {
                            return new ItemHostBinding(
                                    (LinearLayout) rootView,
                                    content,
                                    greetingView,
                                    ivAvatar,
                                    ivAvatarEdit,
                                    ivCheck
                            );
                        }
                    }
                }
            }
        }
        // The message ends with the name in package:type/entry form, for example ending in
        // id/ivCheck. An ID with no resource name makes getResourceName throw
        // Resources.NotFoundException first.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
