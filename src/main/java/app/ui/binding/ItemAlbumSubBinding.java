/*
 * Gives typed access to the views of one album-list row, whose root is a LinearLayout. inflate
 * creates the row from its layout without attaching it, adds it to the parent only on request, and
 * hands the new root to bind. bind looks up five child views by ID. It either builds the wrapper
 * from all of them or throws with the name of the first ID it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for one subscribed album in the album list (item_album_sub).
 */
public final class ItemAlbumSubBinding implements ViewBinding {

    public final LinearLayout root;

    public final TextView albumIntro;

    public final TextView albumName;

    public final ImageView cardImg;

    /**
     * Held as a plain View, with no cast in bind, so a view of any type with this ID is accepted.
     */
    public final View moreButton;

    public final TextView updateTime;

    public ItemAlbumSubBinding(
            LinearLayout root,
            TextView albumIntro,
            TextView albumName,
            ImageView cardImg,
            View moreButton,
            TextView updateTime
    ) {
        this.root = root;
        this.albumIntro = albumIntro;
        this.albumName = albumName;
        this.cardImg = cardImg;
        this.moreButton = moreButton;
        this.updateTime = updateTime;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static ItemAlbumSubBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false here makes inflate return the new row itself rather than the parent. The
        // parent is still used for the row's layout params. If attachToParent is true, parent must
        // not be null, or addView throws.
        View rootView = inflater.inflate(LayoutIds.itemAlbumSub, parent, false);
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
    public static ItemAlbumSubBinding bind(View rootView) {
        // id is reassigned before each lookup, so after a miss it still holds the ID that failed.
        // For example, if albumName is absent, the exception names albumName and cardImg is never
        // looked up.
        int id = ViewIds.albumIntro;
        TextView albumIntro = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (albumIntro != null) {
            id = ViewIds.albumName;
            TextView albumName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (albumName != null) {
                id = ViewIds.cardImg;
                ImageView cardImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (cardImg != null) {
                    id = ViewIds.moreButton;
                    View moreButton = ViewBindings.findChildViewById(rootView, id);
                    if (moreButton != null) {
                        id = ViewIds.updateTime;
                        TextView updateTime = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (updateTime != null) {
                            return new ItemAlbumSubBinding(
                                    (LinearLayout) rootView,
                                    albumIntro,
                                    albumName,
                                    cardImg,
                                    moreButton,
                                    updateTime
                            );
                        }
                    }
                }
            }
        }
        // The message carries the full resource name in the package:type/entry form. If the ID has
        // no name, getResourceName throws Resources.NotFoundException instead of this
        // NullPointerException.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
