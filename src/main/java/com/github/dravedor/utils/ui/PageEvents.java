package com.github.dravedor.utils.ui;

/**
 * Loading, error and info are exposed as three separate flows.
 */
public interface PageEvents {
    Q7.D_2 loadingFlow();

    Q7.D_2 errorFlow();

    Q7.D_2 infoFlow();
}
