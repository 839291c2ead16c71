package utils

/**
 * An error to show to the user (BaseActivity.Config.showError): its message and its cause.
 */
class ErrorInfo(val cause: Throwable) {
    val message: String? = cause.message ?: cause.toString()
}
