/*
 * Read-only titles, hints and button labels for headshot, nickname, clone, invite and personality
 * inputs. Four flags say which inputs are required; each defaults to false, so nothing is required
 * unless set.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageMeta3(
    val title: String = "",
    val headshotTitle: String = "",
    val nicknameTitle: String = "",
    val cloneTitle: String = "",
    val cloneButtonText: String = "",
    val inviteButtonText: String = "",
    val personalityTitle: String = "",
    val personalityHint: String = "",

    //option
    val headshotRequired: Boolean = false,
    val nicknameRequired: Boolean = false,
    val voiceRequired: Boolean = false,
    val personalityRequired: Boolean = false
)
