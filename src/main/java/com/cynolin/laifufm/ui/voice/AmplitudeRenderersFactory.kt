/*
 * Subclass of e_2 whose override of d returns a B_2 built through a k0_2.f_2 chain that takes an
 * AmplitudeAudioProcessor wrapping onAmplitude and forwards both boolean flags unchanged.
 */
package com.cynolin.laifufm.ui.voice

import android.content.Context
import i2.e_2
import k2.B_2
import k2.k0_2

private class AmplitudeRenderersFactory(
    activity: com.github.dravedor.utils.ui.e_2,
    private val onAmplitude: (Any?) -> Unit
) : e_2(activity) {
    /**
     * Each call creates a new AmplitudeAudioProcessor, so every B_2 returned has its own processor
     * instance, and they all share the one onAmplitude callback.
     */
    override fun d(
        context: Context,
        enableDecoderFallback: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): B_2 {
        // 通过 AmplitudeAudioProcessor 暴露 PCM 数据以计算音量
        return k0_2.f_2(context)
            .i(
                arrayOf(
                    AmplitudeAudioProcessor(onAmplitude)
                )
            )
            .l(enableDecoderFallback)
            .k(enableAudioTrackPlaybackParams)
            .g()
    }
}
