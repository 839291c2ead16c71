/*
 * Calls showPendingCreateToast on the held fragment when invoked.
 */
package app.host

class PendingToastBinder(private val receiver: CustomHostFrag) {
	fun invoke() = receiver.showPendingCreateToast()
}
