/*
 * Compose disposal result whose dispose calls X().k1 on the stored fragment with the stored
 * listener.
 */
package app.host

import androidx.compose.runtime.DisposableEffectResult
import androidx.fragment.app.FragmentManager

class FragmentListenerDisposer(
	private val fragment: CustomHostFrag,
	private val listener: FragmentManager.l_2
) : DisposableEffectResult {
	override fun dispose() = fragment.X().k1(listener)
}
