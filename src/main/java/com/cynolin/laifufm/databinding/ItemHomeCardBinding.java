/*
 * Gives typed access to the views of one home pager card. inflate builds the tree from
 * LayoutIds.itemHomeCard, optionally adds it to a parent and passes it to bind; bind looks up each
 * of the eighteen child views, casts it to the type its field declares and, only when every one is
 * found, calls the constructor, which just stores the references. Callers then reach the views
 * through the final fields or getRoot. No lookup happens after bind, so each field keeps pointing
 * at the same view object for as long as the binding is held, even if that view is later removed
 * from the tree.
 */
package com.cynolin.laifufm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolin.laifufm.ui.home.side.HostBallView;
import com.google.android.material.slider.Slider;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for one program card of the home pager (item_home_card).
 */
public final class ItemHomeCardBinding implements ViewBinding {

    /**
     * Always the view passed to bind, cast rather than found by ID.
     */
    public final FrameLayout root;

    /**
     * This is the first view bind checks, so when card is missing the error names card no matter
     * which other views are also absent.
     */
    public final LinearLayout card;

    /**
     * The checks run in the fields' alphabetical order, so cardAlbum is looked up right after card
     * and hostBall comes last.
     */
    public final TextView cardAlbum;

    public final LinearLayout cardBottomLl;

    /**
     * Kept as a plain View with no cast, so any view type at this ID passes bind.
     */
    public final View cardHint;

    public final ImageView cardImg;

    public final ImageView cardMore;

    public final ImageView cardPlayIcon;

    public final ImageView cardPlayList;

    public final TextView cardProgressTime;

    public final TextView cardRemainTime;

    /**
     * Kept as a plain View with no cast, so any view type at this ID passes bind.
     */
    public final View cardShadow;

    public final ImageView cardShare;

    /**
     * Found under seek_bar, the ID HomeGuideHelper looks up in the first card.
     */
    public final Slider cardSlider;

    public final ImageView cardStar;

    /**
     * Typed as LinearLayout, so callers get ViewGroup methods such as addView and removeAllViews
     * on it without a cast.
     */
    public final LinearLayout cardTagsContainer;

    public final TextView cardTime;

    public final TextView cardTitle;

    /**
     * This is the only field of an app view type. bind casts to HostBallView, so the view at
     * hostBall must be that class or a subclass. Because it is checked last, its absence is
     * reported only when every other view is present.
     */
    public final HostBallView hostBall;

    /**
     * Stores whatever it is given, null included, without checking; only bind guarantees that
     * every field is non-null and that all of them were found under the same root.
     */
    public ItemHomeCardBinding(
            FrameLayout root,
            LinearLayout card,
            TextView cardAlbum,
            LinearLayout cardBottomLl,
            View cardHint,
            ImageView cardImg,
            ImageView cardMore,
            ImageView cardPlayIcon,
            ImageView cardPlayList,
            TextView cardProgressTime,
            TextView cardRemainTime,
            View cardShadow,
            ImageView cardShare,
            Slider cardSlider,
            ImageView cardStar,
            LinearLayout cardTagsContainer,
            TextView cardTime,
            TextView cardTitle,
            HostBallView hostBall
    ) {
        // These are plain field assignments. No view is touched here, so building a binding leaves
        // the views' state unchanged.
        this.root = root;
        this.card = card;
        this.cardAlbum = cardAlbum;
        this.cardBottomLl = cardBottomLl;
        this.cardHint = cardHint;
        this.cardImg = cardImg;
        this.cardMore = cardMore;
        this.cardPlayIcon = cardPlayIcon;
        this.cardPlayList = cardPlayList;
        this.cardProgressTime = cardProgressTime;
        this.cardRemainTime = cardRemainTime;
        this.cardShadow = cardShadow;
        this.cardShare = cardShare;
        this.cardSlider = cardSlider;
        this.cardStar = cardStar;
        this.cardTagsContainer = cardTagsContainer;
        this.cardTime = cardTime;
        this.cardTitle = cardTitle;
        this.hostBall = hostBall;
    }

    /**
     * Narrows ViewBinding's View return type to FrameLayout, so code holding this class gets the
     * root without a cast.
     */
    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * parent may be null only when attachToParent is false. The root is attached before bind, so a
     * failed bind leaves the view inside parent.
     */
    public static ItemHomeCardBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false here so that the inflated root is returned. A non-null
        // parent still supplies the root's layout params.
        View rootView = inflater.inflate(LayoutIds.itemHomeCard, parent, false);
        if (attachToParent) {
            // addView appends the card after parent's existing children, as its last child.
            parent.addView(rootView);
        }
        // inflate adds no checks of its own, so every lookup failure, and a root that is not a
        // FrameLayout, surfaces from bind.
        return bind(rootView);
    }

    /**
     * Checks the views in field order and stops at the first null, so only that ID is reported.
     * Views of the wrong type, and a root that is not a FrameLayout, throw ClassCastException
     * instead.
     */
    public static ItemHomeCardBinding bind(View rootView) {
        // id always holds the last ID checked; the failure message relies on this.
        int id = ViewIds.card;
        // findChildViewById searches rootView's children and their descendants, not rootView
        // itself, so the root's own ID never satisfies a lookup. If rootView is not a ViewGroup,
        // it returns null and the error names card.
        LinearLayout card = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        // Each check nests the next, so the search stops at the first missing view. For example,
        // with card present but cardAlbum absent, id holds cardAlbum's ID when control falls
        // through to the throw, and the other sixteen views are never looked up.
        if (card != null) {
            id = ViewIds.cardAlbum;
            // Casting null is legal in Java, so a missing view reaches the null check as null
            // instead of failing the cast; only a present view of the wrong type throws here.
            TextView cardAlbum = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (cardAlbum != null) {
                id = ViewIds.cardBottomLl;
                LinearLayout cardBottomLl = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (cardBottomLl != null) {
                    id = ViewIds.cardHint;
                    View cardHint = ViewBindings.findChildViewById(rootView, id);
                    if (cardHint != null) {
                        id = ViewIds.cardImg;
                        ImageView cardImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (cardImg != null) {
                            id = ViewIds.cardMore;
                            ImageView cardMore = (ImageView) ViewBindings.findChildViewById(rootView, id);
                            if (cardMore != null) {
                                id = ViewIds.cardPlayIcon;
                                // cardPlayIcon, cardPlayList and cardShare are each cast to
                                // ImageView, so an ImageButton, which extends ImageView, also
                                // passes.
                                ImageView cardPlayIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                if (cardPlayIcon != null) {
                                    id = ViewIds.cardPlayList;
                                    ImageView cardPlayList = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (cardPlayList != null) {
                                        id = ViewIds.cardProgressTime;
                                        TextView cardProgressTime = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (cardProgressTime != null) {
                                            id = ViewIds.cardRemainTime;
                                            TextView cardRemainTime = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (cardRemainTime != null) {
                                                id = ViewIds.cardShadow;
                                                View cardShadow = ViewBindings.findChildViewById(rootView, id);
                                                if (cardShadow != null) {
                                                    id = ViewIds.cardShare;
                                                    ImageView cardShare = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                    if (cardShare != null) {
                                                        // The lookup uses ViewIds.seek_bar rather than an ID
                                                        // named after the field, so a missing slider is
                                                        // reported under seek_bar's resource name.
                                                        id = ViewIds.seek_bar;
                                                        // The cast is to Material's Slider, which is not a
                                                        // SeekBar, so a platform SeekBar at seek_bar fails
                                                        // bind with ClassCastException.
                                                        Slider cardSlider = (Slider) ViewBindings.findChildViewById(rootView, id);
                                                        if (cardSlider != null) {
                                                            id = ViewIds.cardStar;
                                                            ImageView cardStar = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                            if (cardStar != null) {
                                                                id = ViewIds.cardTagsContainer;
                                                                LinearLayout cardTagsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                if (cardTagsContainer != null) {
                                                                    id = ViewIds.cardTime;
                                                                    TextView cardTime = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (cardTime != null) {
                                                                        id = ViewIds.cardTitle;
                                                                        TextView cardTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (cardTitle != null) {
                                                                            id = ViewIds.hostBall;
                                                                            HostBallView hostBall = (HostBallView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (hostBall != null) {
                                                                                // Reached only when all eighteen lookups returned
                                                                                // non-null. The root cast below runs last, so a root
                                                                                // that is not a FrameLayout is detected only after
                                                                                // every child was found.
                                                                                return new ItemHomeCardBinding(
                                                                                        (FrameLayout) rootView,
                                                                                        card,
                                                                                        cardAlbum,
                                                                                        cardBottomLl,
                                                                                        cardHint,
                                                                                        cardImg,
                                                                                        cardMore,
                                                                                        cardPlayIcon,
                                                                                        cardPlayList,
                                                                                        cardProgressTime,
                                                                                        cardRemainTime,
                                                                                        cardShadow,
                                                                                        cardShare,
                                                                                        cardSlider,
                                                                                        cardStar,
                                                                                        cardTagsContainer,
                                                                                        cardTime,
                                                                                        cardTitle,
                                                                                        hostBall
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
                                        }
                                    }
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
        // A missing view throws NullPointerException even though nothing was dereferenced, so
        // callers must catch that type. getResourceName gives the full package:id/entry form, so
        // the message also names the package.
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
