/*
 * Suspending task whose run only calls HostApi.hideHostGuide.
 */
package app.host

import com.cynolin.laifufm.api.HostApi

class ChatApiSyncTask {
	suspend fun run() {
		HostApi.hideHostGuide()
	}
}
