/*
 * Records the share source, then opens the New Year link, whose URL reads it.
 */
package com.cynolin.laifufm.ui.web

abstract class NewYearShare {
    companion object {
        var source: String = ""

        fun openWithSource(from: String) {
            source = from
            LinkTarget.NEW_YEAR.openLink()
        }
    }
}
