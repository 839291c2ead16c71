/*
 * Launch parameters whose screen is drawn by Content; nav-bar padding and swiping stay on unless
 * an implementation overrides them.
 */
package com.cynolin.laifufm.ui.widget;

import com.github.dravedor.utils.ext.LaunchParams;

import g0.r_2;

/**
 * Compose 启动参数基类
 */
public interface ComposeLp extends LaunchParams {

    /**
     * Compose 内容
     */
    void Content(r_2 composer, int $changed);

    /**
     * 默认返回 true
     */
    default boolean needNavBarPadding() {
        return true;
    }

    /**
     * 默认返回 true
     */
    default boolean isSwipeEnabled() {
        return true;
    }
}
