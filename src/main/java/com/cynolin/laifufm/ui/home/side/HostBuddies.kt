package com.cynolin.laifufm.ui.home.side

import app.telrelor.HostBuddy
import app.telrelor.HostBuddyDefaults
import app.telrelor.HostBuddyItem
import app.telrelor.HostBuddyPreset
import com.cynolin.laifufm.util.HostInPlay

/** A host with no preset artboard and no photo: shown with the first preset, keeps its host id. */
data class HostIdBuddy(val id: Int) : HostBuddy {
    override val artboardName: String get() = HostBuddyPreset.Host1.artboardName
}

/** The avatar of a program's host: its preset artboard, else its photo, else [HostIdBuddy]. */
fun HostInPlay?.toBuddy(): HostBuddy {
    if (this == null) return HostBuddyDefaults
    return HostBuddyPreset.entries.firstOrNull { it.id.toLong() == hostId }
        ?: if (headUrl.isNotBlank()) HostBuddyItem(this) else HostIdBuddy(hostId.toInt())
}
