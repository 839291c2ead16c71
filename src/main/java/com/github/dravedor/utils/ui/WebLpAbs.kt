/*
 * Launch params for web pages: a URL with an optional title, subtitle, enabled flag and parent.
 */
package com.github.dravedor.utils.ui

import com.github.dravedor.utils.ext.LaunchParams

abstract class WebLpAbs(
    val url: String,
    val enabled: Boolean = true,
    val title: String? = null,
    val subtitle: String? = null,
    val parent: WebLpAbs? = null,
) : LaunchParams
