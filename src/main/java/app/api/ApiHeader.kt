/*
 * Fills outgoing Ktor request headers. It adds a bearer token only for a non-guest user whose
 * token is non-blank; otherwise it sends a diagnostic to BuglyReporter recording why authorization
 * was skipped. The user agent, device id and Android id headers are appended on every call.
 */
package app.api

import android.os.Build
import app.deviceid.BuglyReporter
import app.deviceid.DeviceIdFetcher
import app.util.DeviceInfo
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.util.UserProfile
import io.ktor.http.HeadersBuilder

object ApiHeader {

    fun userAgent(): String {
        val prefix = "Laifu"
        // Produces "Laifu/<versionName> (Android; <os>; <model>; <versionCode>) [<manufacturer>;
        // <brand>]".
        return "$prefix/${DeviceInfo.getVersionName()} (Android; ${DeviceInfo.getOsVersion()}; ${DeviceInfo.getModel()}; ${DeviceInfo.getVersionCode()}) [${Build.MANUFACTURER}; ${Build.BRAND}]"
    }

    fun addHeaders(header: HeadersBuilder) {
        val isGuest = GuestAct.isGuest
        val token = UserProfile.token
        // Guest mode wins, so a guest holding a non-blank token still gets no Authorization
        // header.
        if (!isGuest && !token.isBlank()) {
            header.append("Authorization", "Bearer $token")
        } else {
            val reason = if (isGuest) "guest_mode" else "token_blank"
            val customTag = "ApiHeader/skipAuthorization"
            val diagnosticMessage = "reason=$reason,isGuest=$isGuest,isLogin=${UserProfile.isLogin},uid=${UserProfile.uid},tokenBlank=${token.isBlank()}"

            BuglyReporter.logDiag(
                customTag,
                diagnosticMessage,
                "$customTag/$reason", // 每种原因单独上报
                windowMillis = 60_000
            )
        }
        // The remaining headers are appended whichever authorization branch ran.
        header.append("User-Agent", userAgent())
        header.append("Device-Id", "oaid=${DeviceIdFetcher.cachedOaid}")
        header.append("Android-Id", "android-id=${DeviceInfo.getAndroidId()}")
    }
}
