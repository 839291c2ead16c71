/*
 * Resolves the app's named colours from AppColors into long values through a_2.a, with one getter
 * per colour. The shared INSTANCE holds no state. Each getter takes the composer and an int i that
 * is only forwarded to C_2.n. It brackets the lookup between C_2.n and C_2.m under the same C_2.j
 * check and returns what a_2.a gives.
 */
package app.ui;

import app.res.AppColors;

import c1.a_2;

import g0.C_2;
import g0.r_2;

public final class LfColor {
    /**
     * Stateless singleton; BackArrowIcon and LfTextStyle reach the getters through it.
     */
    public static final LfColor INSTANCE = new LfColor();

    public final long getMain(r_2 composer, int i) {
        // trace event for the composition profiler
        if (C_2.j()) {
            C_2.n(-1923891657, i, -1, "com.cynolin.laifufm.util.LfColor.<get-Main> (CmpStyle.kt:82)");
        }
        // The composer and trailing 0 are passed the same way in every getter; only the AppColors
        // entry differs.
        long main = a_2.a(AppColors.main, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return main;
    }

    public final long getSystemWhite(r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(1495842703, i, -1, "com.cynolin.laifufm.util.LfColor.<get-SystemWhite> (CmpStyle.kt:86)");
        }
        long systemWhite = a_2.a(AppColors.systemWhite, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return systemWhite;
    }

    public final long getSystemGray6(r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(-200261893, i, -1, "com.cynolin.laifufm.util.LfColor.<get-SystemGray6> (CmpStyle.kt:90)");
        }
        long systemGray6 = a_2.a(AppColors.systemGray6, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return systemGray6;
    }

    public final long getSystemGreen(r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(301850971, i, -1, "com.cynolin.laifufm.util.LfColor.<get-SystemGreen> (CmpStyle.kt:94)");
        }
        long systemGreen = a_2.a(AppColors.systemGreen, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return systemGreen;
    }

    /**
     * BackArrowIcon and LfTextStyle call this with i = 6, a value that reaches only C_2.n.
     */
    public final long getLabelPrimary(r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(-430076649, i, -1, "com.cynolin.laifufm.util.LfColor.<get-LabelPrimary> (CmpStyle.kt:98)");
        }
        long labelPrimary = a_2.a(AppColors.labelPrimary, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return labelPrimary;
    }

    public final long getLabelSecondary(r_2 composer, int i) {
        if (C_2.j()) {
            C_2.n(836320983, i, -1, "com.cynolin.laifufm.util.LfColor.<get-LabelSecondary> (CmpStyle.kt:102)");
        }
        long labelSecondary = a_2.a(AppColors.labelSecondary, composer, 0);
        if (C_2.j()) {
            C_2.m();
        }
        return labelSecondary;
    }
}
