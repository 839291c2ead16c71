package com.cynolin.laifufm.ui.web;

import app.ui.TitleToolbarView;

import com.github.dravedor.utils.ui.ToolbarPage;
import com.github.dravedor.utils.ui.WebFragment;

import m7.f_2;
import m7.g_2;

public final class WebPage extends WebFragment {
    public final f_2 pageModel = g_2.a(() -> createModel(WebPage.this));

    @Override
    public ToolbarPage getBinding() {
        // This cast throws if the value is not a ToolbarPage. createModel supplies a
        // TitleToolbarView.
        return (ToolbarPage) pageModel.getValue();
    }

    public static final TitleToolbarView createModel(WebPage page) {
        // The toolbar title starts as an empty string.
        return new TitleToolbarView(page.k(), "", 0, 4, null);
    }
}
