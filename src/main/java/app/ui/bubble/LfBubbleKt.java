/*
 * Draws two bubble widgets that share an icon-above-label cell. ShareBubble centres one clickable
 * cell over a bubble image in a box of at least 72 by 84 dp. BubbleActionMenu lays two
 * equal-weight cells in a row over a fixed 148 by 84 dp bubble image. Each composable gathers
 * per-parameter change bits into a dirty mask and skips its body when nothing is reported changed;
 * otherwise it emits layout nodes and children. It then registers a restart lambda that re-enters
 * through the matching recompose and restart methods with the caller's original flags. The
 * rotation argument turns only the background image and swaps the content's top and bottom
 * padding.
 */
package app.ui.bubble;

import graphics.Color;

import layout.Arrangements;
import layout.BoxLayouts;
import layout.BoxScopes;
import layout.ColumnLayouts;
import layout.ColumnScopes;
import layout.LayoutPolicies;
import layout.RowScopes;
import layout.SizeModifiers;
import layout.SpacerKt;
import layout.SpacingModifier;
import layout.WeightModifiers;

import painter.Painter;

import measure.ContentScales;
import measure.MeasurePolicy;

import node.ComposeUiNode;

import res.ResourceIconKt;
import res.ResourceResolvers;
import res.StringResourceKt;

import material.IconKt;
import material.TextKt;

import runtime.Composables;
import runtime.ComposeNodeApplier;
import runtime.ComposeTracing;
import runtime.Composer;
import runtime.CompositionLocalMap;
import runtime.ScopeUpdateScope;
import runtime.UpdateChangedFlags;

import resources.AppColors;
import resources.AppDrawables;
import resources.AppResources;

import kotlin.jvm.functions.Function0;

import core.Unit;

import ui.Alignment;
import ui.Modifier;
import ui.ModifierMaterializer;

import foundation.ClickableModifier;
import foundation.ImageKt;

import draw.RotateModifiers;

import interaction.MutableInteractionSource;
import interaction.MutableInteractionSourceFactory;

import text.FontWeight;

import unit.Dimensions;
import unit.TextUnit;

/**
 * Holds only static members and, being abstract, cannot be instantiated directly. The only state
 * its composables share is the two minimum-size constants.
 */
public abstract class LfBubbleKt {
    /**
     * Read only by ShareBubble through defaultMinSize. BubbleActionMenu sets its own fixed 148 dp
     * width instead.
     */
    public static final float BubbleMinWidth = Dimensions.dp(72);
    /**
     * Matches the fixed 84 dp height that BubbleActionMenu sets, so both bubbles have the same
     * height unless the caller makes ShareBubble taller.
     */
    public static final float BubbleMinHeight = Dimensions.dp(84);

    /**
     * Stored by MenuActionCell's restart lambda as the re-entry target. It forwards every argument
     * unchanged to restartMenuActionCell.
     */
    public static Unit recomposeMenuActionCell(int icon, String label, Function0 onClick, Modifier modifier, int changed,
            int defaults, Composer composer, int ignored) {
        return restartMenuActionCell(icon, label, onClick, modifier, changed, defaults, composer, ignored);
    }

    /**
     * Re-entry target registered by ShareBubble. It forwards unchanged to restartShareBubble.
     */
    public static Unit recomposeShareBubble(Modifier modifier, Function0 onClick, float rotation, int changed,
            int defaults, Composer composer, int ignored) {
        return restartShareBubble(modifier, onClick, rotation, changed, defaults, composer, ignored);
    }

    /**
     * Re-entry target registered by BubbleActionMenu. It forwards unchanged to
     * restartBubbleActionMenu.
     */
    public static Unit recomposeBubbleActionMenu(Modifier modifier, Function0 onFirstAction, Function0 onShare,
            float rotation, int changed, int defaults, Composer composer, int ignored) {
        return restartBubbleActionMenu(modifier, onFirstAction, onShare, rotation, changed, defaults, composer,
                ignored);
    }

    /**
     * Re-entry target registered by BubbleActionItem. It forwards unchanged to
     * restartBubbleActionItem.
     */
    public static Unit recomposeBubbleActionItem(int icon, String label, Function0 onClick, Modifier modifier,
            int changed, int defaults, Composer composer, int ignored) {
        return restartBubbleActionItem(icon, label, onClick, modifier, changed, defaults, composer, ignored);
    }

    public static final void BubbleActionItem(int icon, String label, Function0 onClick, Modifier modifier,
            Composer composer, int changed, int defaults) {
        // Each parameter owns a three-bit field of dirty: icon bits 1–3 (mask 0xe), label bits
        // 4–6, onClick bits 7–9 and modifier bits 10–12, with bit 0 kept separate. When the
        // caller's field is non-zero it is used as given. When it is zero, the value is compared
        // here and the field is set to 4 if changed or 2 if the same, shifted into place (32/16
        // for label, 256/128 for onClick).
        int dirty = changed;
        // Opens a restart group under this function's own key, the same key later given to
        // traceEventStart. Both the executing and the skipping branch must reach endRestartGroup
        // below.
        Composer startRestartGroup = composer.startRestartGroup(-197712227);
        if ((changed & 6) == 0) {
            dirty = (startRestartGroup.changed(icon) ? 4 : 2) | changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= startRestartGroup.changed(label) ? 32 : 16;
        }
        if ((changed & 0x180) == 0) {
            dirty |= startRestartGroup.changedInstance(onClick) ? 256 : 128;
        }
        // Bit 3 of defaults means the caller omitted modifier. The field is then set to 0xc00
        // without any comparison, and the real default is substituted only inside the executing
        // branch.
        int modifierDefault = defaults & 8;
        Modifier modifier2;
        if (modifierDefault != 0) {
            dirty |= 0xc00;
            modifier2 = modifier;
        } else if ((changed & 0xc00) == 0) {
            modifier2 = modifier;
            dirty |= startRestartGroup.changed(modifier) ? 2048 : 1024;
        } else {
            modifier2 = modifier;
        }
        // Mask 0x493 selects bit 0 plus the low bit of each field. The first argument is false
        // only when every field reads "same" (2 + 16 + 128 + 1024 = 1170) and bit 0 is clear. A
        // field holding 4, or a set bit 0, makes it true. Bit 0 is also passed on separately as
        // the second argument.
        if (startRestartGroup.shouldExecute((dirty & 0x493) != 1170, 1 & dirty)) {
            if (modifierDefault != 0) {
                // The default is substituted after change detection, so an omitted modifier always
                // counts as unchanged.
                modifier2 = Modifier.Companion;
            }
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventStart(-197712227, dirty, -1, "com.cynolin.laifufm.ui.widget.BubbleActionItem (LfBubble.kt:91)");
            }
            // On the first pass the slot holds the empty sentinel, so a new interaction source is
            // created and stored. Later passes get the same object back, which keeps interaction
            // state across recompositions.
            Object interactionSource = startRestartGroup.rememberedValue();
            if (interactionSource == Composer.Companion.getEmpty()) {
                interactionSource = MutableInteractionSourceFactory.create();
                startRestartGroup.updateRememberedValue(interactionSource);
            }
            // The clickable is chained after whatever modifier the caller passed, so the caller's
            // size and padding come first. The label text is handed to clickable as well as drawn
            // below.
            Modifier clickableModifier = ClickableModifier.clickable$default(modifier2,
                    (MutableInteractionSource) interactionSource, null, false, label, null, onClick, 20, null);
            Alignment.Horizontal centerHorizontally = Alignment.Companion.getCenterHorizontally();
            MeasurePolicy measurePolicy = ColumnLayouts.columnMeasurePolicy(Arrangements.INSTANCE.getTop(),
                    centerHorizontally, startRestartGroup, 54);
            // Node setup runs in a fixed order. It gathers the key hash, locals and materialized
            // modifier, starts the node, and creates the node on first insertion or reuses the
            // existing one. It then writes the measure policy, locals, key hash, init and
            // modifier, all before any child is emitted.
            int compositeKeyHash = Long.hashCode(Composables.currentCompositeKeyHash(startRestartGroup, 0));
            CompositionLocalMap localMap = startRestartGroup.getCurrentCompositionLocalMap();
            Modifier modifierMaterialized = ModifierMaterializer.materialize(startRestartGroup, clickableModifier);
            ComposeUiNode.Companion companion = ComposeUiNode.Companion;
            Function0 constructor = companion.getConstructor();
            if (startRestartGroup.getApplier() == null) {
                Composables.invalidApplier();
            }
            startRestartGroup.startNode();
            if (startRestartGroup.getInserting()) {
                startRestartGroup.createNode(constructor);
            } else {
                startRestartGroup.useNode();
            }
            Composer updater = ComposeNodeApplier.constructorImpl(startRestartGroup);
            ComposeNodeApplier.set(updater, measurePolicy, companion.getSetMeasurePolicy());
            ComposeNodeApplier.set(updater, localMap, companion.getSetResolvedCompositionLocals());
            ComposeNodeApplier.setInt(updater, compositeKeyHash, companion.getSetCompositeKeyHash());
            ComposeNodeApplier.init(updater, companion.getInit());
            ComposeNodeApplier.set(updater, modifierMaterialized, companion.getSetModifier());
            ColumnScopes columnScope = ColumnScopes.INSTANCE;
            // The mask dirty & 0xe passes icon's own change field through as painterResource's
            // first-parameter flags, so an icon already known unchanged is not compared again
            // there.
            Painter painter = ResourceIconKt.painterResource(icon, startRestartGroup, dirty & 0xe);
            Modifier.Companion companion2 = Modifier.Companion;
            // The icon is fixed at 24 dp, has no content description and uses an unspecified
            // colour.
            IconKt.Icon(painter, null, SizeModifiers.size(companion2, Dimensions.dp(24)),
                    Color.Companion.getUnspecified(), startRestartGroup, Painter.$stable | 0xdb0, 0);
            // A 6 dp gap stacks under the icon, so the column's content runs 24 dp icon, 6 dp gap,
            // then one 16 sp text line.
            SpacerKt.Spacer(SizeModifiers.height(companion2, Dimensions.dp(6)), startRestartGroup, 6);
            long textColor = ResourceResolvers.colorResource(AppColors.TextColor, startRestartGroup, 0);
            long fontSize = TextUnit.sp(12);
            long lineHeight = TextUnit.sp(16);
            // The expression dirty >> 3 & 0xe moves label's field from bits 4–6 down to bits 1–3,
            // the slot of Text's first argument. For example, a changed label's 32 becomes 4.
            TextKt.Text(label, null, textColor, null, fontSize, null, FontWeight.Companion.getBold(), null, 0L, null,
                    null, lineHeight, 0, false, 1, 0, null, null, startRestartGroup, dirty >> 3 & 0xe | 0x186000,
                    24624, 243626);
            // Closes the column node. The icon, spacer and text emitted since startNode become its
            // children in that order.
            startRestartGroup.endNode();
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventEnd();
            }
        } else {
            // In the skip branch no children are emitted and the output from the previous pass
            // stays in place.
            startRestartGroup.skipToGroupEnd();
        }
        // When endRestartGroup returns null, no restart lambda is registered. The lambda captures
        // modifier2 with the caller's original changed and defaults, not dirty, so the defaults
        // bit still triggers the substitution on restart.
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            Modifier modifier3 = modifier2;
            endRestartGroup.updateScope((composer2, changed2) -> recomposeBubbleActionItem(icon, label, onClick,
                    modifier3, changed, defaults, (Composer) composer2, (Integer) changed2));
        }
    }

    /**
     * ORs bit 0 into the stored flags before updateChangedFlags. The restarted call therefore
     * carries bit 0 in its dirty mask, and that bit reaches shouldExecute as its second argument.
     */
    public static final Unit restartBubbleActionItem(int icon, String label, Function0 onClick, Modifier modifier,
            int changed, int defaults, Composer composer, int ignored) {
        BubbleActionItem(icon, label, onClick, modifier, composer, UpdateChangedFlags.updateChangedFlags(changed | 1),
                defaults);
        return Unit.INSTANCE;
    }

    public static final void BubbleActionMenu(Modifier modifier, Function0 onFirstAction, Function0 onShare,
            float rotation, Composer composer, int changed, int defaults) {
        // Field layout here is modifier bits 1–3, onFirstAction bits 4–6, onShare bits 7–9 and
        // rotation bits 10–12. Defaults bits 1, 2, 4 and 8 mark the same four parameters as
        // omitted.
        int dirty = changed;
        Composer startRestartGroup = composer.startRestartGroup(-95525495);
        int modifierDefault = defaults & 1;
        Modifier modifier2;
        if (modifierDefault != 0) {
            // An omitted modifier sets its field to 6 without comparing. The low bit of that field
            // then matches the "same" pattern that the skip test looks for.
            dirty = changed | 6;
            modifier2 = modifier;
        } else if ((changed & 6) == 0) {
            modifier2 = modifier;
            dirty = (startRestartGroup.changed(modifier) ? 4 : 2) | changed;
        } else {
            modifier2 = modifier;
        }
        int firstActionDefault = defaults & 2;
        Function0 function0;
        if (firstActionDefault != 0) {
            dirty |= 0x30;
            function0 = onFirstAction;
        } else if ((changed & 0x30) == 0) {
            function0 = onFirstAction;
            dirty |= startRestartGroup.changedInstance(onFirstAction) ? 32 : 16;
        } else {
            function0 = onFirstAction;
        }
        int shareDefault = defaults & 4;
        Function0 function02;
        if (shareDefault != 0) {
            dirty |= 0x180;
            function02 = onShare;
        } else if ((changed & 0x180) == 0) {
            function02 = onShare;
            dirty |= startRestartGroup.changedInstance(onShare) ? 256 : 128;
        } else {
            function02 = onShare;
        }
        // rotation is compared as a float. When it is omitted it becomes 0 further down, which
        // gives the unrotated padding layout.
        int rotationDefault = defaults & 8;
        if (rotationDefault != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= startRestartGroup.changed(rotation) ? 2048 : 1024;
        }
        // This is the same skip test as in BubbleActionItem, over four fields: 2 + 16 + 128 + 1024
        // = 1170.
        if (startRestartGroup.shouldExecute((dirty & 0x493) != 1170, dirty & 1)) {
            if (modifierDefault != 0) {
                modifier2 = Modifier.Companion;
            }
            // An omitted onFirstAction becomes a remembered lambda that calls defaultFirstAction.
            // Storing it keeps one instance across passes, so the onClick comparison in
            // MenuActionCell keeps seeing the same object.
            if (firstActionDefault != 0) {
                Object objRememberedValue = startRestartGroup.rememberedValue();
                if (objRememberedValue == Composer.Companion.getEmpty()) {
                    objRememberedValue = (Function0) () -> defaultFirstAction();
                    startRestartGroup.updateRememberedValue(objRememberedValue);
                }
                function0 = (Function0) objRememberedValue;
            }
            if (shareDefault != 0) {
                Object objRememberedValue = startRestartGroup.rememberedValue();
                if (objRememberedValue == Composer.Companion.getEmpty()) {
                    objRememberedValue = (Function0) () -> defaultShareAction();
                    startRestartGroup.updateRememberedValue(objRememberedValue);
                }
                function02 = (Function0) objRememberedValue;
            }
            // The restart lambda below captures this replaced value, not the argument as passed.
            if (rotationDefault != 0) {
                rotation = 0.0F;
            }
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventStart(-95525495, dirty, -1, "com.cynolin.laifufm.ui.widget.BubbleActionMenu (LfBubble.kt:153)");
            }
            Alignment.Companion alignmentCompanion = Alignment.Companion;
            Alignment topStart = alignmentCompanion.getTopStart();
            // Width and height are fixed at 148 by 84 dp on top of the caller's modifier. After
            // the row's 12 dp side padding and 8 dp spacing, the two weighted cells are allotted
            // 148 − 12 − 12 − 8 = 116 dp, 58 dp each.
            Modifier boxModifier = SizeModifiers.height(SizeModifiers.width(modifier2, Dimensions.dp(148)),
                    Dimensions.dp(84));
            // The box aligns its children to the top-start, so the image and the row both start at
            // the same corner.
            MeasurePolicy measurePolicy = BoxLayouts.boxMeasurePolicy(topStart, false);
            int compositeKeyHash = Long.hashCode(Composables.currentCompositeKeyHash(startRestartGroup, 0));
            CompositionLocalMap localMap = startRestartGroup.getCurrentCompositionLocalMap();
            Modifier modifierMaterialized = ModifierMaterializer.materialize(startRestartGroup, boxModifier);
            ComposeUiNode.Companion companion = ComposeUiNode.Companion;
            Function0 constructor = companion.getConstructor();
            if (startRestartGroup.getApplier() == null) {
                Composables.invalidApplier();
            }
            startRestartGroup.startNode();
            if (startRestartGroup.getInserting()) {
                startRestartGroup.createNode(constructor);
            } else {
                startRestartGroup.useNode();
            }
            Composer updater = ComposeNodeApplier.constructorImpl(startRestartGroup);
            ComposeNodeApplier.set(updater, measurePolicy, companion.getSetMeasurePolicy());
            ComposeNodeApplier.set(updater, localMap, companion.getSetResolvedCompositionLocals());
            ComposeNodeApplier.setInt(updater, compositeKeyHash, companion.getSetCompositeKeyHash());
            ComposeNodeApplier.init(updater, companion.getInit());
            ComposeNodeApplier.set(updater, modifierMaterialized, companion.getSetModifier());
            BoxScopes boxScope = BoxScopes.INSTANCE;
            Painter background = ResourceIconKt.painterResource(AppDrawables.BubbleIcon, startRestartGroup, 0);
            Modifier.Companion companion2 = Modifier.Companion;
            // Only the background image is rotated; it fills the width and is scaled with Fit. The
            // row is a sibling node, so its icons and labels stay upright whatever the rotation.
            ImageKt.Image(background, null,
                    RotateModifiers.rotate(SizeModifiers.fillMaxWidth$default(companion2, 0.0F, 1, null), rotation),
                    null, ContentScales.INSTANCE.getFit(), 0.0F, null, startRestartGroup, Painter.$stable | 0x6030,
                    104);
            // With rotation 0 the padding is 12 dp on top and 20 dp at the bottom. Any other
            // value, say 180, gives 20 dp on top and 12 dp at the bottom. The test is exact
            // equality, so a rotation of 360 still takes the rotated branch.
            float innerPadding = 12;
            // The larger padding moves from bottom to top when the bubble is rotated.
            Modifier paddingModifier = SpacingModifier.padding(companion2, Dimensions.dp(innerPadding),
                    rotation == 0.0F ? Dimensions.dp(innerPadding) : Dimensions.dp(20), Dimensions.dp(innerPadding),
                    rotation == 0.0F ? Dimensions.dp(20) : Dimensions.dp(innerPadding));
            // fillMaxHeight comes before the padding, so the row spans the box's 84 dp and the
            // padding sits inside it. That leaves 84 − 12 − 20 = 52 dp of height for the cells in
            // either orientation.
            Modifier rowModifier = SizeModifiers.fillMaxHeight$default(companion2, 0.0F, 1, null).then(paddingModifier);
            MeasurePolicy rowMeasurePolicy = LayoutPolicies.rowMeasurePolicy(
                    Arrangements.INSTANCE.spacedBy(Dimensions.dp(8)), alignmentCompanion.getCenterVertically(),
                    startRestartGroup, 54);
            // A second node is started while the box node is still open, so the row becomes the
            // box's child after the image.
            int compositeKeyHash2 = Long.hashCode(Composables.currentCompositeKeyHash(startRestartGroup, 0));
            CompositionLocalMap localMap2 = startRestartGroup.getCurrentCompositionLocalMap();
            Modifier modifierMaterialized2 = ModifierMaterializer.materialize(startRestartGroup, rowModifier);
            Function0 constructor2 = companion.getConstructor();
            if (startRestartGroup.getApplier() == null) {
                Composables.invalidApplier();
            }
            startRestartGroup.startNode();
            if (startRestartGroup.getInserting()) {
                startRestartGroup.createNode(constructor2);
            } else {
                startRestartGroup.useNode();
            }
            Composer updater2 = ComposeNodeApplier.constructorImpl(startRestartGroup);
            ComposeNodeApplier.set(updater2, rowMeasurePolicy, companion.getSetMeasurePolicy());
            ComposeNodeApplier.set(updater2, localMap2, companion.getSetResolvedCompositionLocals());
            ComposeNodeApplier.setInt(updater2, compositeKeyHash2, companion.getSetCompositeKeyHash());
            ComposeNodeApplier.init(updater2, companion.getInit());
            ComposeNodeApplier.set(updater2, modifierMaterialized2, companion.getSetModifier());
            RowScopes rowScope = RowScopes.INSTANCE;
            // The expression dirty << 3 & 0x380 moves onFirstAction's field from bits 4–6 up to
            // bits 7–9, MenuActionCell's onClick slot; for example 32 becomes 256. The icon, label
            // and modifier fields stay 0, so the cell compares those itself.
            MenuActionCell(AppDrawables.FirstActionIcon,
                    StringResourceKt.stringResource(AppResources.FirstActionLabel, startRestartGroup, 0), function0,
                    WeightModifiers.weight$default(rowScope, companion2, 1.0F, false, 2, null), startRestartGroup,
                    dirty << 3 & 0x380, 0);
            // onShare's field already occupies bits 7–9, so dirty & 0x380 passes it straight into
            // the cell's onClick slot.
            MenuActionCell(AppDrawables.ShareActionIcon,
                    StringResourceKt.stringResource(AppResources.ShareLabel, startRestartGroup, 0), function02,
                    WeightModifiers.weight$default(rowScope, companion2, 1.0F, false, 2, null), startRestartGroup,
                    dirty & 0x380, 0);
            // The first endNode closes the row and the second closes the box. Their order must
            // mirror the two startNode calls above.
            startRestartGroup.endNode();
            startRestartGroup.endNode();
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventEnd();
            }
        } else {
            startRestartGroup.skipToGroupEnd();
        }
        // The lambda captures the resolved handlers and rotation, together with the caller's
        // original flags, so a restart rebuilds the same row.
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            Modifier modifier3 = modifier2;
            Function0 function03 = function0;
            Function0 function04 = function02;
            float rotation2 = rotation;
            endRestartGroup.updateScope((composer2, changed2) -> recomposeBubbleActionMenu(modifier3, function03,
                    function04, rotation2, changed, defaults, (Composer) composer2, (Integer) changed2));
        }
    }

    /**
     * Handler used when onFirstAction is omitted; it returns Unit with no other effect.
     */
    public static final Unit defaultFirstAction() {
        return Unit.INSTANCE;
    }

    /**
     * Handler used when onShare is omitted; it returns Unit with no other effect.
     */
    public static final Unit defaultShareAction() {
        return Unit.INSTANCE;
    }

    /**
     * ORs bit 0 into the stored flags before re-invoking BubbleActionMenu, just as
     * restartBubbleActionItem does for the item.
     */
    public static final Unit restartBubbleActionMenu(Modifier modifier, Function0 onFirstAction, Function0 onShare,
            float rotation, int changed, int defaults, Composer composer, int ignored) {
        BubbleActionMenu(modifier, onFirstAction, onShare, rotation, composer,
                UpdateChangedFlags.updateChangedFlags(changed | 1), defaults);
        return Unit.INSTANCE;
    }

    /**
     * The body matches BubbleActionItem apart from the group key and the trace label. An edit to
     * one of them is not reflected in the other.
     */
    public static final void MenuActionCell(int icon, String label, Function0 onClick, Modifier modifier,
            Composer composer, int changed, int defaults) {
        int dirty = changed;
        Composer startRestartGroup = composer.startRestartGroup(-1051983493);
        // The field layout is the same as in BubbleActionItem: icon bits 1–3, label bits 4–6,
        // onClick bits 7–9, modifier bits 10–12.
        if ((changed & 6) == 0) {
            dirty = (startRestartGroup.changed(icon) ? 4 : 2) | changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= startRestartGroup.changed(label) ? 32 : 16;
        }
        if ((changed & 0x180) == 0) {
            dirty |= startRestartGroup.changedInstance(onClick) ? 256 : 128;
        }
        int modifierDefault = defaults & 8;
        Modifier modifier2;
        if (modifierDefault != 0) {
            dirty |= 0xc00;
            modifier2 = modifier;
        } else if ((changed & 0xc00) == 0) {
            modifier2 = modifier;
            dirty |= startRestartGroup.changed(modifier) ? 2048 : 1024;
        } else {
            modifier2 = modifier;
        }
        // The body is skipped only when all four fields read "same" (1170) and bit 0 is clear.
        if (startRestartGroup.shouldExecute((dirty & 0x493) != 1170, 1 & dirty)) {
            if (modifierDefault != 0) {
                modifier2 = Modifier.Companion;
            }
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventStart(-1051983493, dirty, -1, "com.cynolin.laifufm.ui.widget.MenuActionCell (LfBubble.kt:212)");
            }
            // The remembered interaction source is created once per cell position and reused on
            // later passes.
            Object interactionSource = startRestartGroup.rememberedValue();
            if (interactionSource == Composer.Companion.getEmpty()) {
                interactionSource = MutableInteractionSourceFactory.create();
                startRestartGroup.updateRememberedValue(interactionSource);
            }
            Modifier clickableModifier = ClickableModifier.clickable$default(modifier2,
                    (MutableInteractionSource) interactionSource, null, false, label, null, onClick, 20, null);
            Alignment.Horizontal centerHorizontally = Alignment.Companion.getCenterHorizontally();
            MeasurePolicy measurePolicy = ColumnLayouts.columnMeasurePolicy(Arrangements.INSTANCE.getTop(),
                    centerHorizontally, startRestartGroup, 54);
            int compositeKeyHash = Long.hashCode(Composables.currentCompositeKeyHash(startRestartGroup, 0));
            CompositionLocalMap localMap = startRestartGroup.getCurrentCompositionLocalMap();
            Modifier modifierMaterialized = ModifierMaterializer.materialize(startRestartGroup, clickableModifier);
            ComposeUiNode.Companion companion = ComposeUiNode.Companion;
            Function0 constructor = companion.getConstructor();
            if (startRestartGroup.getApplier() == null) {
                Composables.invalidApplier();
            }
            startRestartGroup.startNode();
            if (startRestartGroup.getInserting()) {
                startRestartGroup.createNode(constructor);
            } else {
                startRestartGroup.useNode();
            }
            Composer updater = ComposeNodeApplier.constructorImpl(startRestartGroup);
            ComposeNodeApplier.set(updater, measurePolicy, companion.getSetMeasurePolicy());
            ComposeNodeApplier.set(updater, localMap, companion.getSetResolvedCompositionLocals());
            ComposeNodeApplier.setInt(updater, compositeKeyHash, companion.getSetCompositeKeyHash());
            ComposeNodeApplier.init(updater, companion.getInit());
            ComposeNodeApplier.set(updater, modifierMaterialized, companion.getSetModifier());
            ColumnScopes columnScope = ColumnScopes.INSTANCE;
            // Forwards only icon's own change field to painterResource.
            Painter painter = ResourceIconKt.painterResource(icon, startRestartGroup, dirty & 0xe);
            Modifier.Companion companion2 = Modifier.Companion;
            IconKt.Icon(painter, null, SizeModifiers.size(companion2, Dimensions.dp(24)),
                    Color.Companion.getUnspecified(), startRestartGroup, Painter.$stable | 0xdb0, 0);
            SpacerKt.Spacer(SizeModifiers.height(companion2, Dimensions.dp(6)), startRestartGroup, 6);
            long textColor = ResourceResolvers.colorResource(AppColors.TextColor, startRestartGroup, 0);
            long fontSize = TextUnit.sp(12);
            long lineHeight = TextUnit.sp(16);
            // Shifts label's field into Text's first-argument slot, as in BubbleActionItem.
            TextKt.Text(label, null, textColor, null, fontSize, null, FontWeight.Companion.getBold(), null, 0L, null,
                    null, lineHeight, 0, false, 1, 0, null, null, startRestartGroup, dirty >> 3 & 0xe | 0x186000,
                    24624, 243626);
            // Closes the cell's column node after its three children.
            startRestartGroup.endNode();
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventEnd();
            }
        } else {
            startRestartGroup.skipToGroupEnd();
        }
        // The restart lambda captures the original flags and the possibly substituted modifier.
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            Modifier modifier3 = modifier2;
            endRestartGroup.updateScope((composer2, changed2) -> recomposeMenuActionCell(icon, label, onClick,
                    modifier3, changed, defaults, (Composer) composer2, (Integer) changed2));
        }
    }

    /**
     * ORs bit 0 into the stored flags before re-invoking MenuActionCell.
     */
    public static final Unit restartMenuActionCell(int icon, String label, Function0 onClick, Modifier modifier,
            int changed, int defaults, Composer composer, int ignored) {
        MenuActionCell(icon, label, onClick, modifier, composer, UpdateChangedFlags.updateChangedFlags(changed | 1),
                defaults);
        return Unit.INSTANCE;
    }

    public static final void ShareBubble(Modifier modifier, Function0 onClick, float rotation, Composer composer,
            int changed, int defaults) {
        // Field layout is modifier bits 1–3, onClick bits 4–6 and rotation bits 7–9. Defaults bits
        // 1, 2 and 4 mark those parameters as omitted.
        int dirty = changed;
        Composer startRestartGroup = composer.startRestartGroup(-2036727325);
        int modifierDefault = defaults & 1;
        Modifier modifier2;
        if (modifierDefault != 0) {
            dirty = changed | 6;
            modifier2 = modifier;
        } else if ((changed & 6) == 0) {
            modifier2 = modifier;
            dirty = (startRestartGroup.changed(modifier) ? 4 : 2) | changed;
        } else {
            modifier2 = modifier;
        }
        int onClickDefault = defaults & 2;
        Function0 function0;
        if (onClickDefault != 0) {
            dirty |= 0x30;
            function0 = onClick;
        } else if ((changed & 0x30) == 0) {
            function0 = onClick;
            dirty |= startRestartGroup.changedInstance(onClick) ? 32 : 16;
        } else {
            function0 = onClick;
        }
        int rotationDefault = defaults & 4;
        if (rotationDefault != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= startRestartGroup.changed(rotation) ? 256 : 128;
        }
        // With only three fields the mask shrinks to 0x93. The test is false only when 2 + 16 +
        // 128 = 146 and bit 0 is clear.
        if (startRestartGroup.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (modifierDefault != 0) {
                modifier2 = Modifier.Companion;
            }
            // An omitted onClick is replaced by a remembered lambda calling defaultShareClick, so
            // the same instance reaches BubbleActionItem on every pass.
            if (onClickDefault != 0) {
                Object objRememberedValue = startRestartGroup.rememberedValue();
                if (objRememberedValue == Composer.Companion.getEmpty()) {
                    objRememberedValue = (Function0) () -> defaultShareClick();
                    startRestartGroup.updateRememberedValue(objRememberedValue);
                }
                function0 = (Function0) objRememberedValue;
            }
            if (rotationDefault != 0) {
                rotation = 0.0F;
            }
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventStart(-2036727325, dirty, -1, "com.cynolin.laifufm.ui.widget.ShareBubble (LfBubble.kt:48)");
            }
            // defaultMinSize keeps the box at least 72 by 84 dp while still allowing the caller's
            // modifier to make it larger. Children are centred.
            Modifier boxModifier = SizeModifiers.defaultMinSize(modifier2, BubbleMinWidth, BubbleMinHeight);
            MeasurePolicy measurePolicy = BoxLayouts.boxMeasurePolicy(Alignment.Companion.getCenter(), false);
            int compositeKeyHash = Long.hashCode(Composables.currentCompositeKeyHash(startRestartGroup, 0));
            CompositionLocalMap localMap = startRestartGroup.getCurrentCompositionLocalMap();
            Modifier modifierMaterialized = ModifierMaterializer.materialize(startRestartGroup, boxModifier);
            ComposeUiNode.Companion companion = ComposeUiNode.Companion;
            Function0 constructor = companion.getConstructor();
            if (startRestartGroup.getApplier() == null) {
                Composables.invalidApplier();
            }
            startRestartGroup.startNode();
            if (startRestartGroup.getInserting()) {
                startRestartGroup.createNode(constructor);
            } else {
                startRestartGroup.useNode();
            }
            Composer updater = ComposeNodeApplier.constructorImpl(startRestartGroup);
            ComposeNodeApplier.set(updater, measurePolicy, companion.getSetMeasurePolicy());
            ComposeNodeApplier.set(updater, localMap, companion.getSetResolvedCompositionLocals());
            ComposeNodeApplier.setInt(updater, compositeKeyHash, companion.getSetCompositeKeyHash());
            ComposeNodeApplier.init(updater, companion.getInit());
            ComposeNodeApplier.set(updater, modifierMaterialized, companion.getSetModifier());
            BoxScopes boxScope = BoxScopes.INSTANCE;
            Painter background = ResourceIconKt.painterResource(AppDrawables.BubbleShareIcon, startRestartGroup, 0);
            Modifier.Companion companion2 = Modifier.Companion;
            // Only the image is rotated, as in the menu. The item below is a sibling and stays
            // upright.
            ImageKt.Image(background, null,
                    RotateModifiers.rotate(SizeModifiers.fillMaxWidth$default(companion2, 0.0F, 1, null), rotation),
                    null, ContentScales.INSTANCE.getFit(), 0.0F, null, startRestartGroup, Painter.$stable | 0x6030,
                    104);
            int iconRes = AppDrawables.ShareActionIcon;
            String strStringResource = StringResourceKt.stringResource(AppResources.ShareLabel, startRestartGroup, 0);
            // The item fills the box's width. Its padding is then added on top of that width
            // modifier.
            Modifier itemModifier = SizeModifiers.fillMaxWidth$default(companion2, 0.0F, 1, null);
            float innerPadding = 12;
            // The larger padding moves from bottom to top when the bubble is rotated.
            BubbleActionItem(iconRes, strStringResource, function0,
                    SpacingModifier.padding(itemModifier, Dimensions.dp(innerPadding),
                            rotation == 0.0F ? Dimensions.dp(innerPadding) : Dimensions.dp(20),
                            Dimensions.dp(innerPadding),
                            rotation == 0.0F ? Dimensions.dp(20) : Dimensions.dp(innerPadding)),
                    startRestartGroup, dirty << 3 & 0x380, 0);
            // Closes the box node, whose children are the image followed by the item.
            startRestartGroup.endNode();
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventEnd();
            }
        } else {
            startRestartGroup.skipToGroupEnd();
        }
        // The restart lambda captures the resolved handler and rotation along with the caller's
        // original flags.
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            Modifier modifier3 = modifier2;
            Function0 function02 = function0;
            float rotation2 = rotation;
            endRestartGroup.updateScope((composer2, changed2) -> recomposeShareBubble(modifier3, function02,
                    rotation2, changed, defaults, (Composer) composer2, (Integer) changed2));
        }
    }

    /**
     * Handler used when ShareBubble's onClick is omitted; it returns Unit with no other effect.
     */
    public static final Unit defaultShareClick() {
        return Unit.INSTANCE;
    }

    /**
     * ORs bit 0 into the stored flags before re-invoking ShareBubble through updateChangedFlags.
     */
    public static final Unit restartShareBubble(Modifier modifier, Function0 onClick, float rotation, int changed,
            int defaults, Composer composer, int ignored) {
        ShareBubble(modifier, onClick, rotation, composer, UpdateChangedFlags.updateChangedFlags(changed | 1),
                defaults);
        return Unit.INSTANCE;
    }
}
