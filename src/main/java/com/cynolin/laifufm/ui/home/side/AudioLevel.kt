/*
 * Maps a raw audio level to one of four pulse-scale bands by checking ascending thresholds; for
 * example 0.03 is not below 0.015 but is below 0.05, so it gives WHISPER with scale 1.03.
 */
package com.cynolin.laifufm.ui.home.side

/**
 * 音量等级
 */
enum class AudioLevel(val scale: Float) {
    SILENCE(0.975f),  // 无音频：直接缩小
    WHISPER(1.03f),   // 轻声
    NORMAL(1.065f),   // 正常
    LOUD(1.1f),       // 音量很大
    ;

    companion object {
        fun fromLevel(audioLevel: Double): AudioLevel {
            return when {
                audioLevel < 0.015 -> SILENCE
                audioLevel < 0.05 -> WHISPER
                audioLevel < 0.15 -> NORMAL
                else -> LOUD
            }
        }
    }
}
