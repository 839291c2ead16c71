/*
 * Abstract subclass that adds nothing to SingleFragmentActivity, so it cannot be instantiated
 * directly.
 */
package com.github.dravedor.utils.ui;

public abstract class BaseSingleFragmentActivity extends SingleFragmentActivity {}
