/*
 * FileProvider subclass with no code of its own; all behavior comes from FileProvider.
 */
package com.github.dravedor.utils.util;

import androidx.core.content.FileProvider;

public final class LnProvider extends FileProvider {}
