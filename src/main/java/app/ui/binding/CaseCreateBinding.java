/*
 * Gives typed access to a ConstraintLayout screen holding a host ball, a create-case view, a
 * pager, two Rive animation views and a set of texts, images, groups and rows. Besides the
 * constructor, bind is the only entry point. It takes an already inflated root and looks up 31
 * child IDs one after another. If every one resolves, it passes them with the root to the
 * constructor. The first ID that resolves to nothing stops the chain and is named in the thrown
 * exception. All 32 fields are public, final and set once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager2.widget.ViewPager2;

import app.rive.runtime.kotlin.RiveAnimationView;

import com.cynolin.laifufm.ui.home.side.HostBallView;
import com.cynolin.laifufm.ui.home.side.VaCreateCaseView;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.ViewIds;

/**
 * Typed view-binding wrapper for the layout holding the host ball and the create-case view.
 */
public final class CaseCreateBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to ConstraintLayout only after all children were found. It is
     * also what getRoot returns.
     */
    public final ConstraintLayout root;

    /**
     * Declared as plain View because bind takes the ViewIds.backgroundView lookup without a cast,
     * so a view of any class under that ID is accepted.
     */
    public final View bgBottom;

    /**
     * Holds the ComposeView found under ViewIds.composeContent. Field names here often differ from
     * the ID they were looked up under, and the constructor's positional pairing is the only link
     * between them.
     */
    public final ComposeView cmpSubtitle;

    public final TextView countText;

    /**
     * Holds the Group found under ViewIds.groupPrimary, and groupBottomVertical holds the one
     * under ViewIds.groupSecondary. A ConstraintLayout Group applies its visibility to the views
     * it references.
     */
    public final Group groupBottomHorizontal;

    public final Group groupBottomVertical;

    /**
     * Found under ViewIds.guideline. A ConstraintLayout Guideline only serves as an anchor for
     * constraints and draws nothing.
     */
    public final Guideline guideline;

    /**
     * Holds the Space view found under ViewIds.headerSpace. Its type is Space, not Guideline.
     */
    public final Space guidelineCardTop;

    public final HostBallView hostBall;

    public final ImageView imageLeft;

    /**
     * Holds the ImageView found under ViewIds.imageCenter. imageLeft and imageRight keep the names
     * of their own IDs.
     */
    public final ImageView ivKeyboard2;

    public final ImageView imageRight;

    /**
     * A TextView, filled from the lookup under ViewIds.labelText.
     */
    public final TextView ivLove2;

    /**
     * Holds the ImageView found under ViewIds.menuIcon.
     */
    public final ImageView ivNewYear;

    public final ImageView playIcon;

    /**
     * A MaterialButton from ViewIds.primaryButton. bind casts to MaterialButton, so a plain Button
     * under that ID fails with ClassCastException rather than the missing-view exception.
     */
    public final MaterialButton ivSpeak2;

    /**
     * Holds the ImageView found under ViewIds.profileIcon.
     */
    public final ImageView ivSubOpen;

    public final TextView promptText;

    public final LinearLayout actionRow;

    /**
     * Holds the LinearLayout found under ViewIds.infoRow. actionRow keeps the name of its ID.
     */
    public final LinearLayout llTimer;

    /**
     * riveLeft and riveRight share a type, so only their IDs and field names tell them
     * apart.
     */
    public final RiveAnimationView riveLeft;

    /**
     * Filled from ViewIds.riveForeground, while riveLeft comes from ViewIds.riveBackground. bind
     * looks up the background view first.
     */
    public final RiveAnimationView riveRight;

    /**
     * tvDeepDive, tvFullTxt, tvHostName1, tvHostName2, tvTimer and tvTranslate hold, in that
     * order, the TextViews found under ViewIds.statusText, tipText, hintText, nameText,
     * descriptionText and detailText.
     */
    public final TextView tvDeepDive;

    public final TextView tvFullTxt;

    public final TextView tvHostName1;

    public final TextView tvHostName2;

    public final TextView tvTimer;

    public final TextView tvTranslate;

    public final TextView welcomeText;

    public final TextView greetingText;

    /**
     * Holds the VaCreateCaseView found under ViewIds.createCaseView, the second-to-last lookup in
     * bind.
     */
    public final VaCreateCaseView vaCreate;

    public final ViewPager2 viewPager;

    /**
     * Stores its 32 arguments as given, with no lookups or null checks. Many parameters share a
     * type, so swapping two TextView or ImageView arguments still compiles but points fields at
     * the wrong views. The argument order in bind must stay aligned with this parameter list.
     */
    public CaseCreateBinding(
            ConstraintLayout root,
            View backgroundView,
            ComposeView composeContent,
            TextView countText,
            Group groupPrimary,
            Group groupSecondary,
            Guideline guideline,
            Space headerSpace,
            HostBallView hostBall,
            ImageView imageLeft,
            ImageView imageCenter,
            ImageView imageRight,
            TextView labelText,
            ImageView menuIcon,
            ImageView playIcon,
            MaterialButton primaryButton,
            ImageView profileIcon,
            TextView promptText,
            LinearLayout actionRow,
            LinearLayout infoRow,
            RiveAnimationView riveBackground,
            RiveAnimationView riveForeground,
            TextView statusText,
            TextView tipText,
            TextView hintText,
            TextView nameText,
            TextView descriptionText,
            TextView detailText,
            TextView welcomeText,
            TextView greetingText,
            VaCreateCaseView createCaseView,
            ViewPager2 viewPager
    ) {
        this.root = root;
        // The renaming from parameter to field starts here. Each assignment below fixes which
        // looked-up view a public field exposes.
        this.bgBottom = backgroundView;
        this.cmpSubtitle = composeContent;
        this.countText = countText;
        this.groupBottomHorizontal = groupPrimary;
        this.groupBottomVertical = groupSecondary;
        this.guideline = guideline;
        this.guidelineCardTop = headerSpace;
        this.hostBall = hostBall;
        this.imageLeft = imageLeft;
        this.ivKeyboard2 = imageCenter;
        this.imageRight = imageRight;
        this.ivLove2 = labelText;
        this.ivNewYear = menuIcon;
        this.playIcon = playIcon;
        this.ivSpeak2 = primaryButton;
        this.ivSubOpen = profileIcon;
        this.promptText = promptText;
        this.actionRow = actionRow;
        this.llTimer = infoRow;
        this.riveLeft = riveBackground;
        this.riveRight = riveForeground;
        this.tvDeepDive = statusText;
        this.tvFullTxt = tipText;
        this.tvHostName1 = hintText;
        this.tvHostName2 = nameText;
        this.tvTimer = descriptionText;
        this.tvTranslate = detailText;
        this.welcomeText = welcomeText;
        this.greetingText = greetingText;
        this.vaCreate = createCaseView;
        this.viewPager = viewPager;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout so callers need no cast.
     */
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Expects a root already inflated from the matching layout, since this class has no inflate
     * method. Each findChildViewById result is cast to the parameter's type. A view of another
     * class under a known ID throws ClassCastException at its cast, while an absent ID ends the
     * chain.
     */
    public static CaseCreateBinding bind(View rootView) {
        // id is overwritten before every lookup, so at any failure it holds the ID that just
        // returned null. If both hostBall and viewPager were missing, the chain stops at hostBall
        // and the message names only that view.
        int id = ViewIds.backgroundView;
        View backgroundView = ViewBindings.findChildViewById(rootView, id);
        if (backgroundView != null) {
            id = ViewIds.composeContent;
            ComposeView composeContent = (ComposeView) ViewBindings.findChildViewById(rootView, id);
            if (composeContent != null) {
                id = ViewIds.countText;
                TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (countText != null) {
                    id = ViewIds.groupPrimary;
                    Group groupPrimary = (Group) ViewBindings.findChildViewById(rootView, id);
                    if (groupPrimary != null) {
                        id = ViewIds.groupSecondary;
                        Group groupSecondary = (Group) ViewBindings.findChildViewById(rootView, id);
                        if (groupSecondary != null) {
                            id = ViewIds.guideline;
                            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
                            if (guideline != null) {
                                id = ViewIds.headerSpace;
                                // The only Space lookup. Its result ends up in guidelineCardTop.
                                Space headerSpace = (Space) ViewBindings.findChildViewById(rootView, id);
                                if (headerSpace != null) {
                                    id = ViewIds.hostBall;
                                    // The cast requires the view under ViewIds.hostBall to be a
                                    // HostBallView or a subclass of it.
                                    HostBallView hostBall = (HostBallView) ViewBindings.findChildViewById(rootView, id);
                                    if (hostBall != null) {
                                        id = ViewIds.imageLeft;
                                        ImageView imageLeft = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                        if (imageLeft != null) {
                                            id = ViewIds.imageCenter;
                                            ImageView imageCenter = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                            if (imageCenter != null) {
                                                id = ViewIds.imageRight;
                                                ImageView imageRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                if (imageRight != null) {
                                                    id = ViewIds.labelText;
                                                    TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (labelText != null) {
                                                        id = ViewIds.menuIcon;
                                                        ImageView menuIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                        if (menuIcon != null) {
                                                            id = ViewIds.playIcon;
                                                            ImageView playIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                            if (playIcon != null) {
                                                                id = ViewIds.primaryButton;
                                                                MaterialButton primaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                                                if (primaryButton != null) {
                                                                    id = ViewIds.profileIcon;
                                                                    ImageView profileIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (profileIcon != null) {
                                                                        id = ViewIds.promptText;
                                                                        TextView promptText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (promptText != null) {
                                                                            id = ViewIds.actionRow;
                                                                            LinearLayout actionRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                            if (actionRow != null) {
                                                                                id = ViewIds.infoRow;
                                                                                LinearLayout infoRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                if (infoRow != null) {
                                                                                    id = ViewIds.riveBackground;
                                                                                    // The two RiveAnimationView lookups run background
                                                                                    // first, then foreground. This matches the
                                                                                    // riveLeft-then-riveRight order of the constructor
                                                                                    // parameters.
                                                                                    RiveAnimationView riveBackground = (RiveAnimationView) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (riveBackground != null) {
                                                                                        id = ViewIds.riveForeground;
                                                                                        RiveAnimationView riveForeground = (RiveAnimationView) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (riveForeground != null) {
                                                                                            id = ViewIds.statusText;
                                                                                            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (statusText != null) {
                                                                                                id = ViewIds.tipText;
                                                                                                TextView tipText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tipText != null) {
                                                                                                    id = ViewIds.hintText;
                                                                                                    TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (hintText != null) {
                                                                                                        id = ViewIds.nameText;
                                                                                                        TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (nameText != null) {
                                                                                                            id = ViewIds.descriptionText;
                                                                                                            TextView descriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (descriptionText != null) {
                                                                                                                id = ViewIds.detailText;
                                                                                                                TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (detailText != null) {
                                                                                                                    id = ViewIds.welcomeText;
                                                                                                                    TextView welcomeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (welcomeText != null) {
                                                                                                                        id = ViewIds.greetingText;
                                                                                                                        TextView greetingText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (greetingText != null) {
                                                                                                                            id = ViewIds.createCaseView;
                                                                                                                            VaCreateCaseView createCaseView = (VaCreateCaseView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (createCaseView != null) {
                                                                                                                                id = ViewIds.viewPager;
                                                                                                                                // The last of the 31 lookups. Only when it also
                                                                                                                                // succeeds does bind build the binding.
                                                                                                                                ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (viewPager != null) {
                                                                                                                                    // The root is cast after every child lookup, so a
                                                                                                                                    // root that is not a ConstraintLayout throws
                                                                                                                                    // ClassCastException only once all children were
                                                                                                                                    // found. Arguments follow the constructor's
                                                                                                                                    // parameter order exactly.
                                                                                                                                    return new CaseCreateBinding(
                                                                                                                                            (ConstraintLayout) rootView,
                                                                                                                                            backgroundView,
                                                                                                                                            composeContent,
                                                                                                                                            countText,
                                                                                                                                            groupPrimary,
                                                                                                                                            groupSecondary,
                                                                                                                                            guideline,
                                                                                                                                            headerSpace,
                                                                                                                                            hostBall,
                                                                                                                                            imageLeft,
                                                                                                                                            imageCenter,
                                                                                                                                            imageRight,
                                                                                                                                            labelText,
                                                                                                                                            menuIcon,
                                                                                                                                            playIcon,
                                                                                                                                            primaryButton,
                                                                                                                                            profileIcon,
                                                                                                                                            promptText,
                                                                                                                                            actionRow,
                                                                                                                                            infoRow,
                                                                                                                                            riveBackground,
                                                                                                                                            riveForeground,
                                                                                                                                            statusText,
                                                                                                                                            tipText,
                                                                                                                                            hintText,
                                                                                                                                            nameText,
                                                                                                                                            descriptionText,
                                                                                                                                            detailText,
                                                                                                                                            welcomeText,
                                                                                                                                            greetingText,
                                                                                                                                            createCaseView,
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
        // Reached whenever any lookup returned null. getResourceName turns the numeric id into its
        // package:type/name form for the message.
        String missing = rootView.getResources().getResourceName(id);
        // Reported as an unchecked NullPointerException, so it propagates straight to whoever
        // called bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
