/*
 * Formats a phone string for display after a fixed "+86" prefix.
 */
package app.login

fun formatPhone(phone: String): String = phone.let { formatChinesePhone(it) }

fun formatChinesePhone(phone: String): String = buildString {
    append("+86")
    // For example, "12345678901" becomes "+86 123 4567 8901", and digits past the eleventh are
    // dropped.
    if (phone.length >= 11) {
        append(" ").append(phone.substring(0, 3)).append(" ").append(phone.substring(3, 7))
            .append(" ").append(phone.substring(7, 11))
    } else if (phone.isNotEmpty()) {
        append(" ").append(phone)
    }
}
