/*
 * Gives typed access to a ConstraintLayout card with an album cover, overlay and play icons, text
 * views and a PlayCardInListView. inflate builds the tree from LayoutIds.playCardLayout and hands
 * the root to bind. bind checks nine child IDs in order and either builds the binding or throws,
 * naming the first ID that found nothing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynolin.laifufm.ui.album.PlayCardInListView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for the layout holding a play card.
 */
public final class PlayCardBinding implements ViewBinding {

    /**
     * The inflated root, cast to ConstraintLayout after all children were found.
     */
    public final ConstraintLayout root;

    /**
     * Holds the TextView under ViewIds.cardDescription, and titleB holds the one under
     * ViewIds.cardTitle.
     */
    public final TextView cardNotFound;

    public final TextView titleB;

    /**
     * Holds the ImageFilterView found under ViewIds.albumCover.
     */
    public final ImageFilterView cardImg;

    /**
     * Holds the ImageView under ViewIds.coverOverlay, and cardMore holds the one under
     * ViewIds.coverPlayIcon.
     */
    public final ImageView cardLaterListen;

    public final ImageView cardMore;

    /**
     * textD, titleA and textE hold the TextViews under ViewIds.durationText, infoText and
     * titleText respectively.
     */
    public final TextView textD;

    public final TextView titleA;

    /**
     * Holds the PlayCardInListView found under ViewIds.playCard.
     */
    public final PlayCardInListView playCardView;

    public final TextView textE;

    /**
     * Stores the arguments by position with no checks. Five TextViews share a type, so their order
     * in bind's call must match this list exactly.
     */
    public PlayCardBinding(
            ConstraintLayout root,
            TextView cardDescription,
            TextView cardTitle,
            ImageFilterView albumCover,
            ImageView coverOverlay,
            ImageView coverPlayIcon,
            TextView durationText,
            TextView infoText,
            PlayCardInListView playCard,
            TextView titleText
    ) {
        this.root = root;
        this.cardNotFound = cardDescription;
        this.titleB = cardTitle;
        this.cardImg = albumCover;
        this.cardLaterListen = coverOverlay;
        this.cardMore = coverPlayIcon;
        this.textD = durationText;
        this.titleA = infoText;
        this.playCardView = playCard;
        this.textE = titleText;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    public static PlayCardBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflates with attach false but still passes the parent, so the root gets layout params
        // from it. The view is added manually when asked. A true attachToParent requires a
        // non-null parent, or addView throws.
        View rootView = inflater.inflate(LayoutIds.playCardLayout, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static PlayCardBinding bind(View rootView) {
        // id always holds the ID just tried. For example, if albumCover is missing, id ends at
        // ViewIds.albumCover and the message names it.
        int id = ViewIds.cardDescription;
        TextView cardDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (cardDescription != null) {
            id = ViewIds.cardTitle;
            TextView cardTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (cardTitle != null) {
                id = ViewIds.albumCover;
                ImageFilterView albumCover = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                if (albumCover != null) {
                    id = ViewIds.coverOverlay;
                    ImageView coverOverlay = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (coverOverlay != null) {
                        id = ViewIds.coverPlayIcon;
                        ImageView coverPlayIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (coverPlayIcon != null) {
                            id = ViewIds.durationText;
                            TextView durationText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (durationText != null) {
                                id = ViewIds.infoText;
                                TextView infoText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (infoText != null) {
                                    id = ViewIds.playCard;
                                    PlayCardInListView playCard = (PlayCardInListView) ViewBindings.findChildViewById(rootView, id);
                                    if (playCard != null) {
                                        id = ViewIds.titleText;
                                        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (titleText != null) {
                                            // The root cast runs last, so a root of another type
                                            // fails only after all nine children were found.
                                            return new PlayCardBinding(
                                                    (ConstraintLayout) rootView,
                                                    cardDescription,
                                                    cardTitle,
                                                    albumCover,
                                                    coverOverlay,
                                                    coverPlayIcon,
                                                    durationText,
                                                    infoText,
                                                    playCard,
                                                    titleText
                                            );
                                        }
                                    }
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
