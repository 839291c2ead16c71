/*
 * Wraps a Locale whose identity is its language tag: equality, hashing and toString all use
 * languageTag, so two items holding distinct Locale objects with the same tag compare equal and
 * hash alike.
 */
package locale

import java.util.Locale

class LocaleItem(
    val locale: Locale,
) {

    constructor(languageTag: String) : this(currentProvider().toLocale(languageTag))

    val languageTag: String
        get() = languageTagOf(locale)

    override fun equals(other: Any?): Boolean {
        when {
            other == null -> return false
            other !is LocaleItem -> return false
            this === other -> return true
            else -> return languageTag == other.languageTag
        }
    }

    override fun hashCode(): Int {
        return languageTag.hashCode()
    }

    override fun toString(): String {
        return languageTag
    }

    companion object {
        fun getDefault(): LocaleItem {
            return currentProvider().locales[0]
        }
    }

}
