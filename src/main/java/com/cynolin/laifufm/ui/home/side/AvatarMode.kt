/*
 * Avatar animation modes, each carrying a numeric scale. Only TalkingMode takes an audio level,
 * given either directly or converted from a raw level through AudioLevel.fromLevel; the other
 * modes keep SILENCE.
 */
package com.cynolin.laifufm.ui.home.side

/**
 * 用来指定角色的动效配置
 */
sealed class AvatarMode(val scale: Float, val level: AudioLevel = AudioLevel.SILENCE) {

    object IdleMode : AvatarMode(1.0f)

    object ListeningMode : AvatarMode(2.0f)

    data class TalkingMode(val level2: AudioLevel) : AvatarMode(3.0f, level2) {
        /**
         * 可传递声音大小 来差异化朗读效果
         */
        constructor(audioLevel: Double) : this(AudioLevel.fromLevel(audioLevel))

        override fun toString(): String = "Talking(level=$level2)"
    }
}
