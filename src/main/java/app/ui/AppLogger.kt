package app.ui

import q8.a_2

object AppLogger {
  /**
   * A null tag falls back to "App" in every method.
   */
  fun logVerbose(tag: String?, msg: String) = a_2.a.o(tag ?: "App").a(msg)
  fun logDebug(tag: String?, msg: String) = a_2.a.o(tag ?: "App").b(msg)
  fun logInfo(tag: String?, msg: String) = a_2.a.o(tag ?: "App").h(msg)
  fun logWarning(tag: String?, throwable: Throwable?, msg: String) =
    a_2.a.o(tag ?: "App").c(throwable, msg)
  fun logError(tag: String?, msg: String) = a_2.a.o(tag ?: "App").m(msg)
}
