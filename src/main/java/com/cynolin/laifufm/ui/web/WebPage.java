/*
 * Web fragment whose toolbar binding is a TitleToolbarView with an empty title and the theme's
 * toolbar height, built lazily on the first getBinding call.
 */
package com.cynolin.laifufm.ui.web;

import app.ui.TitleToolbarView;

import com.github.dravedor.utils.ui.ToolbarPage;
import com.github.dravedor.utils.ui.WebFragment;

import app.theme.ThemeProvider;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WebPage extends WebFragment {
    public final Lazy<TitleToolbarView> pageModel = LazyKt.lazy(() -> createModel(WebPage.this));

    @Override
    public ToolbarPage getBinding() {
        return (ToolbarPage) pageModel.getValue();
    }

    /**
     * requireContext throws if the fragment is not attached, so the lazy value must not be read
     * before attachment.
     */
    public static final TitleToolbarView createModel(WebPage page) {
        return new TitleToolbarView(page.requireContext(), "", ThemeProvider.INSTANCE.getSizes().getToolbarHeight());
    }
}
