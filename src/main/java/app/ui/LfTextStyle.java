/*
 * Builds the app's text styles as u1_2 values, one getter per style, and returns a new instance on
 * every call. Each getter takes a colour from AppColors, CoffeeDialogKt or LfColor. It then fills
 * the constructor with a size, an l1.r_2 weight and a line height, leaving every other argument at
 * its default. As in LfColor, the int i reaches only C_2.n, and each build sits between C_2.n and
 * C_2.m.
 */
package app.ui;

import app.telrelor.CoffeeDialogKt;
import app.res.AppColors;

import c1.a_2;

import g0.C_2;

import h1.u1_2;

import t1.x_2;

public final class LfTextStyle {
    public static final LfTextStyle INSTANCE = new LfTextStyle();

    /**
     * Size 12, weight 400, line height 18; the colour comes straight from AppColors.labelSecondary
     * rather than through LfColor.
     */
    public final u1_2 getC1(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(756517495, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-C1> (CmpStyle.kt:14)");
        }
        // 16646136 marks the arguments left at their defaults
        u1_2 textStyle = new u1_2(a_2.a(AppColors.labelSecondary, composer, 0), x_2.f(12), new l1.r_2(400), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(18), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Size 16, line height 24, weight 400, coloured by CoffeeDialogKt.primaryTextColor.
     */
    public final u1_2 getB1(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(426062743, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-B1> (CmpStyle.kt:50)");
        }
        u1_2 textStyle = new u1_2(CoffeeDialogKt.primaryTextColor(composer, 0), x_2.f(16), new l1.r_2(400), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(24), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Size 14, line height 20, weight 400; the same metrics as getB2_Primary, but coloured by
     * secondaryTextColor.
     */
    public final u1_2 getB2(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(1822195895, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-B2> (CmpStyle.kt:59)");
        }
        u1_2 textStyle = new u1_2(CoffeeDialogKt.secondaryTextColor(composer, 0), x_2.f(14), new l1.r_2(400), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(20), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Differs from getB2 only in taking its colour from primaryTextColor.
     */
    public final u1_2 getB2_Primary(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(197723159, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-B2_Primary> (CmpStyle.kt:68)");
        }
        u1_2 textStyle = new u1_2(CoffeeDialogKt.primaryTextColor(composer, 0), x_2.f(14), new l1.r_2(400), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(20), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Size 18, weight 500, line height 27, which is 1.5 times the size (18 × 1.5 = 27); the colour
     * comes from LfColor.getLabelPrimary.
     */
    public final u1_2 getSize18_Medium(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(576579991, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-T3> (CmpStyle.kt:32)");
        }
        u1_2 textStyle = new u1_2(LfColor.INSTANCE.getLabelPrimary(composer, 6), x_2.f(18), new l1.r_2(500), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(27), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Size 20, weight 600, line height 30 (again 1.5 times the size), coloured like the other
     * getSize getters.
     */
    public final u1_2 getSize20_Medium(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(-819553161, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-T2> (CmpStyle.kt:41)");
        }
        u1_2 textStyle = new u1_2(LfColor.INSTANCE.getLabelPrimary(composer, 6), x_2.f(20), new l1.r_2(600), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(30), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }

    /**
     * Size 24, weight 600, line height 36; the largest size built here.
     */
    public final u1_2 getSize24_Medium(g0.r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(2079280983, i, -1, "com.cynolin.laifufm.util.LfTextStyle.<get-T1> (CmpStyle.kt:23)");
        }
        u1_2 textStyle = new u1_2(LfColor.INSTANCE.getLabelPrimary(composer, 6), x_2.f(24), new l1.r_2(600), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, x_2.f(36), null, null, null, 0, 0, null, 16646136, null);
        if (C_2.j()) {
            C_2.m();
        }
        return textStyle;
    }
}
