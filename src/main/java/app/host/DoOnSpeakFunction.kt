/*
 * A suspending function object that forwards the loading flag to the host's doOnSpeak.
 */
package app.host

class DoOnSpeakFunction(
    private val receiver: CustomHostFrag,
) {

    suspend operator fun invoke(loading: Boolean) {
        receiver.doOnSpeak(loading)
    }

}
