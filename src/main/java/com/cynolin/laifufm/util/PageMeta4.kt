/*
 * Read-only texts for the default, recording and inspecting titles, plus note, voice and example
 * fields; none has a default.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageMeta4(
        val titleDefault: String,
        val titleRecording: String,
        val titleInspecting: String,
        val note: String,
        val voiceText: String,
        val exampleTitle: String,
        val exampleAudio: String
)
