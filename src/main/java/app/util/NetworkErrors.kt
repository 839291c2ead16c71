/*
 * Tells whether a throwable is one of five network failure types: timeout, unknown host, failed
 * connect, unresolved address or EOF. Only the throwable itself is tested, never its cause.
 */
package app.util

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

object NetworkErrors {
    val Throwable.isNetworkException: Boolean
        get() = this is SocketTimeoutException
                || this is UnknownHostException
                || this is ConnectException
                || this is UnresolvedAddressException
                || this is EOFException
}
