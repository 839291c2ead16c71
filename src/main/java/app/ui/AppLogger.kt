/*
 * Sends each call to Timber at the matching priority. The tag is the one given, or "App" when it
 * is null.
 */
package app.ui

import timber.log.Timber

object AppLogger {
  fun logVerbose(tag: String?, msg: String) = Timber.tag(tag ?: "App").v(msg)
  fun logDebug(tag: String?, msg: String) = Timber.tag(tag ?: "App").d(msg)
  fun logInfo(tag: String?, msg: String) = Timber.tag(tag ?: "App").i(msg)
  fun logWarning(tag: String?, throwable: Throwable?, msg: String) =
    Timber.tag(tag ?: "App").w(throwable, msg)
  fun logError(tag: String?, msg: String) = Timber.tag(tag ?: "App").e(msg)
}
