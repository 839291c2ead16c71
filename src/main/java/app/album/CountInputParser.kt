/*
 * Returns a parsed count and a message, where a null message means the input was used as is.
 */
package app.album

/**
 * 安全解析计数输入。
 *
 * - 空字符串、非数字、溢出、负数 → 不崩溃，返回 [fallback] 或合理替代值，并附带提示。
 * - 超过 Int.MAX_VALUE → 钳位到 Int.MAX_VALUE，并在提示中告知。
 * - 负数 → 修正为 0，并在提示中告知。
 * - 支持逗号/下划线分隔的数字字符串（如 "1,234"、"1_234"）。
 */
object CountInputParser {
fun parseCount(raw: String, fallback: Int, fieldLabel: String): Pair<Int, String?> {
    // Separators are removed first, so " 1,234_5 " parses as 12345.
    val trimmed = raw.trim()
        .replace(",", "")
        .replace("_", "")
        .replace(" ", "")

    if (trimmed.isEmpty()) {
        return fallback to "$fieldLabel 为空，已用 $fallback"
    }

    // Parsing as Long lets values just over Int range be clamped rather than rejected.
    val long = trimmed.toLongOrNull()
    if (long == null) {
        return fallback to "$fieldLabel 不是有效非负整数，已用 $fallback"
    }

    if (long < 0) {
        return 0 to "$fieldLabel 为负数，已改为 0"
    }

    if (long > Int.MAX_VALUE) {
        return Int.MAX_VALUE to "$fieldLabel 超过 Int 上限，已钳位为 ${Int.MAX_VALUE}"
    }

    // Only values from 0 through Int.MAX_VALUE reach this line.
    return long.toInt() to null
}
}
