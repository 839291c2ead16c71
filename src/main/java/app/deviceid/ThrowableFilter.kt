/*
 * Walks a throwable's cause chain, and recursively the case of any NetError, and returns true at
 * the first link that counts as a network exception or is a ktor connect or request timeout.
 */
package app.deviceid

import com.cynolin.laifufm.api.NetError
import io.ktor.client.network.sockets.ConnectTimeoutException as ConnectivityException
import io.ktor.client.plugins.HttpRequestTimeoutException as TransportException
import java.util.HashSet

/**
 * 判断异常链（沿 cause 以及 [NetError] 包装的 case）中是否存在用户侧网络错误。
 *
 * 复用 [app.util.NetworkErrors.isNetworkException] 的判断，另外识别 [ConnectivityException] 和 [TransportException]。
 */
fun Throwable.isUserNetworkError(): Boolean {
    val visited = HashSet<Throwable>()
    var t: Throwable? = this
    // visited.add returns false for a throwable already seen, which ends the loop when the cause
    // chain has a cycle.
    while (t != null && visited.add(t)) {
        if (with(app.util.NetworkErrors) { t.isNetworkException }) return true
        if (t is ConnectivityException || t is TransportException) return true
        // NetError：继续检查它包装的 case
        if (t is NetError) {
            val inner = t.case
            if (inner !== t && inner.isUserNetworkError()) return true
        }
        t = t.cause
    }
    return false
}
