/*
 * Gives typed access to a FrameLayout screen holding a mask view, a pager, two Compose hosts, a
 * Rive animation, a drawer card, several image and text views and two rows. bind takes an already
 * inflated root and checks 18 child IDs one after another. Only when all of them resolve does it
 * build the binding. A missing one stops the chain, and its resource name goes into the thrown
 * exception. Every field is public, final and set once by the constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import app.rive.runtime.kotlin.RiveAnimationView;

import com.cynolin.laifufm.ui.home.side.MaskView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.ViewIds;

/**
 * Typed view-binding wrapper for the frame layout holding the mask view.
 */
public final class MaskBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to FrameLayout only after all 18 children were found. getRoot
     * returns it.
     */
    public final FrameLayout root;

    /**
     * Holds the ComposeView found under ViewIds.composeTop, and cmpTest holds the one under
     * ViewIds.composeBottom. The two share a type, so only the ID and the constructor position
     * tell them apart.
     */
    public final ComposeView cmpReload;

    public final ComposeView cmpTest;

    /**
     * Holds the ImageFilterView found under ViewIds.coverImage.
     */
    public final ImageFilterView drawerMenu;

    /**
     * icAlbumStatRed, icLaterListenRed and icMuteRed hold the ImageFilterViews under
     * ViewIds.imageFirst, imageSecond and imageThird respectively.
     */
    public final ImageFilterView icAlbumStatRed;

    public final ImageFilterView icLaterListenRed;

    public final ImageFilterView icMuteRed;

    /**
     * Holds the ImageFilterView found under ViewIds.imageBackground.
     */
    public final ImageFilterView ivMute;

    /**
     * A plain ImageView from ViewIds.overlayImage. It is the only image here not cast to
     * ImageFilterView.
     */
    public final ImageView ivSearch;

    /**
     * Holds the LinearLayout under ViewIds.topRow, and llVerticalHint holds the one under
     * ViewIds.bottomRow.
     */
    public final LinearLayout layoutTopPages;

    public final LinearLayout llVerticalHint;

    /**
     * Holds the ConstraintLayout found under ViewIds.cardLayout. It is a child of the root, not
     * the root itself.
     */
    public final ConstraintLayout mainDrawer;

    public final MaskView maskView;

    /**
     * Holds the RiveAnimationView found under ViewIds.riveAnimation.
     */
    public final RiveAnimationView riveVerticalHint;

    /**
     * tvChannelMenu, tvPageDiscover, tvPageRecommend and tvPageSubscribe hold, in that order, the
     * TextViews under ViewIds.subtitleText, headlineText, captionText and footerText.
     */
    public final TextView tvChannelMenu;

    public final TextView tvPageDiscover;

    public final TextView tvPageRecommend;

    public final TextView tvPageSubscribe;

    public final ViewPager2 viewPager;

    /**
     * Stores its 19 arguments as given, with no checks. Five ImageFilterViews and four TextViews
     * sit side by side, so a swap in bind's argument list compiles but mislabels fields. Keep both
     * lists in the same order.
     */
    public MaskBinding(
            FrameLayout root,
            ComposeView composeTop,
            ComposeView composeBottom,
            ImageFilterView coverImage,
            ImageFilterView imageFirst,
            ImageFilterView imageSecond,
            ImageFilterView imageThird,
            ImageFilterView imageBackground,
            ImageView overlayImage,
            LinearLayout topRow,
            LinearLayout bottomRow,
            ConstraintLayout cardLayout,
            MaskView maskView,
            RiveAnimationView riveAnimation,
            TextView subtitleText,
            TextView headlineText,
            TextView captionText,
            TextView footerText,
            ViewPager2 viewPager
    ) {
        this.root = root;
        // From here each parameter lands in a field with a different name. Read these assignments
        // to see which ID backs which public field.
        this.cmpReload = composeTop;
        this.cmpTest = composeBottom;
        this.drawerMenu = coverImage;
        this.icAlbumStatRed = imageFirst;
        this.icLaterListenRed = imageSecond;
        this.icMuteRed = imageThird;
        this.ivMute = imageBackground;
        this.ivSearch = overlayImage;
        this.layoutTopPages = topRow;
        this.llVerticalHint = bottomRow;
        this.mainDrawer = cardLayout;
        this.maskView = maskView;
        this.riveVerticalHint = riveAnimation;
        this.tvChannelMenu = subtitleText;
        this.tvPageDiscover = headlineText;
        this.tvPageRecommend = captionText;
        this.tvPageSubscribe = footerText;
        this.viewPager = viewPager;
    }

    /**
     * Narrows the ViewBinding return type so callers get the FrameLayout directly.
     */
    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Needs a root inflated elsewhere, since this class has no inflate method. Each result is cast
     * to its parameter's type, so a view of the wrong class under a known ID throws
     * ClassCastException at that cast instead of reaching the missing-view exception.
     */
    public static MaskBinding bind(View rootView) {
        // id is reassigned before every lookup and is read only after a failure. If both
        // imageThird and maskView were missing, the chain stops at imageThird and the message
        // names only that one.
        int id = ViewIds.composeTop;
        ComposeView composeTop = (ComposeView) ViewBindings.findChildViewById(rootView, id);
        if (composeTop != null) {
            id = ViewIds.composeBottom;
            ComposeView composeBottom = (ComposeView) ViewBindings.findChildViewById(rootView, id);
            if (composeBottom != null) {
                id = ViewIds.coverImage;
                ImageFilterView coverImage = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                if (coverImage != null) {
                    id = ViewIds.imageFirst;
                    ImageFilterView imageFirst = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                    if (imageFirst != null) {
                        id = ViewIds.imageSecond;
                        ImageFilterView imageSecond = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                        if (imageSecond != null) {
                            id = ViewIds.imageThird;
                            ImageFilterView imageThird = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                            if (imageThird != null) {
                                id = ViewIds.imageBackground;
                                ImageFilterView imageBackground = (ImageFilterView) ViewBindings.findChildViewById(rootView, id);
                                if (imageBackground != null) {
                                    id = ViewIds.overlayImage;
                                    ImageView overlayImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (overlayImage != null) {
                                        id = ViewIds.topRow;
                                        LinearLayout topRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (topRow != null) {
                                            id = ViewIds.bottomRow;
                                            LinearLayout bottomRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (bottomRow != null) {
                                                id = ViewIds.cardLayout;
                                                ConstraintLayout cardLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (cardLayout != null) {
                                                    id = ViewIds.maskView;
                                                    // The cast requires the view under ViewIds.maskView
                                                    // to be a MaskView or a subclass of it.
                                                    MaskView maskView = (MaskView) ViewBindings.findChildViewById(rootView, id);
                                                    if (maskView != null) {
                                                        id = ViewIds.riveAnimation;
                                                        RiveAnimationView riveAnimation = (RiveAnimationView) ViewBindings.findChildViewById(rootView, id);
                                                        if (riveAnimation != null) {
                                                            id = ViewIds.subtitleText;
                                                            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (subtitleText != null) {
                                                                id = ViewIds.headlineText;
                                                                TextView headlineText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (headlineText != null) {
                                                                    id = ViewIds.captionText;
                                                                    TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (captionText != null) {
                                                                        id = ViewIds.footerText;
                                                                        TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (footerText != null) {
                                                                            id = ViewIds.viewPager;
                                                                            // The final lookup. Success here is the only path to
                                                                            // a binding.
                                                                            ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
                                                                            if (viewPager != null) {
                                                                                // The root cast runs last, so a root that is not a
                                                                                // FrameLayout fails only after every child was
                                                                                // found.
                                                                                return new MaskBinding(
                                                                                        (FrameLayout) rootView,
                                                                                        composeTop,
                                                                                        composeBottom,
                                                                                        coverImage,
                                                                                        imageFirst,
                                                                                        imageSecond,
                                                                                        imageThird,
                                                                                        imageBackground,
                                                                                        overlayImage,
                                                                                        topRow,
                                                                                        bottomRow,
                                                                                        cardLayout,
                                                                                        maskView,
                                                                                        riveAnimation,
                                                                                        subtitleText,
                                                                                        headlineText,
                                                                                        captionText,
                                                                                        footerText,
                                                                                        viewPager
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
        // Reached whenever any lookup returned null. getResourceName gives the package:type/name
        // form of the failed ID for the message.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
