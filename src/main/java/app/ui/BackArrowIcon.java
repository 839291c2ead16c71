/*
 * Draws a back-arrow icon labelled "Back" and tinted with LfColor's label primary colour, inside a
 * restartable composer group. When the group is not skipped, it loads AppDrawables.backArrow and
 * wraps a modifier with BackPressHandler.onBackPress. It passes these to p0_2.d and then registers
 * a callback that re-runs drawBackArrow.
 */
package app.ui;

import F.g1_2;

import H0.d_2;

import app.res.AppDrawables;
import app.ui.bubble.BackPressHandler;

import d0.p0_2;

import g0.C_2;
import g0.H1_2;
import g0.l1_2;
import g0.r_2;

import m7.D_2;

import v0.m_2;

public abstract class BackArrowIcon {

    public static final void drawBackArrow(r_2 composer, int i) {
        // The key 260434982 opens the group here and appears again in the C_2.n call, so both must
        // change together.
        r_2 startRestartGroup = composer.o(260434982);
        // draw unless the group can be skipped
        if (startRestartGroup.z(i != 0, i & 1)) {
            if (C_2.j()) {
                C_2.n(260434982, i, -1, "com.cynolin.laifufm.util.BackArrowIcon (CmpWidget.kt:12)");
            }
            d_2 backArrow = c1.d_2.c(AppDrawables.backArrow, startRestartGroup, 0);
            long tint = LfColor.INSTANCE.getLabelPrimary(startRestartGroup, 6);
            p0_2.d(backArrow, "Back", BackPressHandler.onBackPress(g1_2.n(m_2.c, t1.i_2.g(24)), startRestartGroup, 6), tint, startRestartGroup, d_2.g | 0x30, 0);
            if (C_2.j()) {
                C_2.m();
            }
        } else {
            startRestartGroup.x();
        }
        // u() may return null, and the redraw callback is registered only when it does not.
        H1_2 endRestartGroup = startRestartGroup.u();
        if (endRestartGroup != null) {
            // redraw when the scope is invalidated
            endRestartGroup.a((scopeComposer, changed) -> drawBackArrow$lambda$2(i, (r_2) scopeComposer, (Integer) changed));
        }
    }

    public static final D_2 drawBackArrow$lambda$2(int i, r_2 composer, int i2) {
        // Bit 0 is set before l1_2.a, so a first call with i = 0 re-enters with 1 passed through
        // l1_2.a.
        drawBackArrow(composer, l1_2.a(i | 1));
        return D_2.a;
    }
}
