/*
 * Supplies the platform's default locales as LocaleItem values, rebuilding the cached list under a
 * lock only when LocaleList.getDefault() returns a different object than last time, and parses
 * language tags into Locale objects.
 */
package locale

import android.os.LocaleList
import android.util.Log
import java.util.Locale
import p1.s_2

class PlatformLocales : LocaleProvider {

    private val lock = s_2()
    private var cachedLocales: LocaleListHolder? = null
    private var lastLocales: LocaleList? = null

    override val locales: LocaleListHolder
        get() {
            val platformLocaleList = LocaleList.getDefault()
            synchronized(lock) {
                val cached = cachedLocales
                if (cached == null || platformLocaleList !== lastLocales) {
                    val size = platformLocaleList.size()
                    val items = ArrayList<LocaleItem>(size)
                    for (i in 0 until size) {
                        items.add(LocaleItem(platformLocaleList.get(i)))
                    }
                    val localeList = LocaleListHolder(items)
                    lastLocales = platformLocaleList
                    cachedLocales = localeList
                    return localeList
                }
                return cached
            }
        }

    override fun toLocale(languageTag: String): Locale {
        val locale = Locale.forLanguageTag(languageTag)
        // forLanguageTag drops a tag from its first ill-formed subtag on, so "en_US", one subtag
        // containing '_', becomes the undetermined locale "und"; the error is only logged and that
        // locale is still returned.
        if (locale.toLanguageTag() == "und") {
            Log.e(
                LOG_TAG,
                "The language tag $languageTag is not well-formed. " +
                    "Locale is resolved to Undetermined. Note that underscore '_' is not " +
                    "a valid subtag delimiter and must be replaced with '-'."
            )
        }
        return locale
    }
}
