package com.github.dravedor.utils.ui;

import com.github.dravedor.utils.ext.LaunchParams;

import kotlin.Unit;
import kotlinx.coroutines.flow.SharedFlow;

/**
 * Loading, error and info are exposed as three separate flows; back, navigation and finish
 * requests as three more (DelegatingNavigator.bindEvents).
 */
public interface PageEvents {
    SharedFlow<Object> loadingFlow();

    SharedFlow<Object> errorFlow();

    SharedFlow<Object> infoFlow();

    SharedFlow<Unit> getBackPressed();

    SharedFlow<LaunchParams> getNavigate();

    SharedFlow<Unit> getFinish();
}
