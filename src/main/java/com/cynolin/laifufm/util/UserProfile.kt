/*
 * Keeps the signed-in user in a state flow that is first loaded from a JSON file named "user" in
 * the store directory, and writes each emitted user back to that file when its save flag is set.
 * Every change to the user goes through updateUser, which copies the current value, applies a
 * block and emits the result; login, clearToken and refreshIfNeeded all use it. refreshIfNeeded
 * reloads user info and personalization on the IO dispatcher, then blocks further refreshes for a
 * minute. clearToken empties the info and opens the login screen.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.AppDispatchers
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.withOpaqueAlpha
import app.ui.getStoreDirectory
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.appScope
import com.github.dravedor.utils.ui.EventFlowHost
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

object UserProfile : EventFlowHost {
    @Keep
    data class User(
        var save: Boolean,
        var info: UserInfo = UserInfo()
    ) {
        val uid get() = info.userId
        /**
         * Only the token counts: a null or blank token means logged out, whatever userId holds.
         */
        val isLogin get() = !info.token.isNullOrBlank()
    }

    @Keep
    data class UserInfo(
        val userId: Long = -1L,
        var token: String? = "",
        val nickname: String = "",
        val phone: String = "",
        val avatar: String = "",
        val gender: Int = 0,
        val birthday: String = "",
        val status: Int = 0,
        val guideFinished: Boolean = false,
        val invite: Boolean = true,
        val createdAt: String? = null,
        val updatedAt: String? = null,
    ) {
        /**
         * Indexes entries by the raw int, so 0 is OTHER, 1 MALE and 2 FEMALE; any other value
         * throws.
         */
        val genderEnum get() = Gender.entries[gender]
        /**
         * Masks characters 3 to 6, so "13812345678" becomes "138****5678"; a phone shorter than 7
         * characters makes replaceRange throw, and the raw phone is returned instead.
         */
        val phoneSafe get() = runCatching { phone.replaceRange(3, 7, "****") }.getOrElse { phone }

        enum class Gender(val color: Int, val iconDrId: Int) {
            OTHER(0xE5E5ED.toInt().withOpaqueAlpha(), 0),
            MALE(0x546CFF.toInt().withOpaqueAlpha(), 0),
            FEMALE(0xFF729A.toInt().withOpaqueAlpha(), 0)
        }
    }

    /**
     * Any failure on first access (missing file, bad JSON, or a null result caught by !!) falls
     * back to User(false), which is not written to disk until something sets save to true.
     */
    val userState by lazy {
        val json = File(getStoreDirectory(), "user")
        val default = User(false)
        val st = with(LocalData) {
            runCatching {
                json.bufferedReader().use { reader ->
                    BitmapSaver.gson().fromJson<User>(
                        reader,
                        object : TypeToken<User>() {}.type
                    )
                }!!
            }.getOrElse { default }.let { createStateFlow(it) }
        }
        // Persist every emitted user that is marked to be saved
        appScope.launch {
            // clearToken keeps the save flag, so a previously saved user is overwritten on disk by
            // one with an empty UserInfo.
            st.collect {
                if (it.save) {
                    BitmapSaver.saveJson(json, it)
                }
            }
        }
        st
    }

    var clearingToken: Boolean = false

    /**
     * Mute starts from the value cached at the last refresh and is replaced once refreshIfNeeded
     * gets backend preferences.
     */
    private val prefsState = createStateFlow(UserPrefs(
        false,
        LocalData.saveHintFlow.value.defaultMuteOnLaunch
    ))

    val isLogin get() = userState.value.isLogin
    /**
     * With this token, logout skips the server call and refreshIfNeeded returns at once.
     */
    val isTestToken get() = token == "laifu-test-token"
    val token get() = userState.value.info.token ?: ""
    val uid get() = userState.value.info.userId
    var hasLoggedIn = false
        internal set

    /**
     * The block gets a shallow copy, so setting its fields never touches the instance already held
     * by the flow. The crash reporter gets the uid only while logged in, otherwise null.
     */
    fun updateUser(block: (User) -> Unit) {
        userState.value.copy().apply(block).let {
            userState.emitTo(it)
            BuglyReporter.setUserId(it.takeIf { user -> user.isLogin }?.info?.userId?.toString())
        }
    }

    /**
     * If the server logout throws, the exception propagates and clearToken is never reached, so
     * the local token stays.
     */
    suspend fun logout() {
        if (!isTestToken) {
            SmsAuthApi.instance.logout()
        }
        BuglyReporter.logDiag(
            "UserProfile/logout",
            "user initiated logout uid=$uid",
        )
        clearToken("user_logout")
    }

    fun getPrefsState() = prefsState

    @Volatile
    private var refreshEnabled = true

    fun refreshIfNeeded() {
        if (!refreshEnabled || isTestToken) return
        scope.launch(AppDispatchers.IO) {
            // Stays false for the whole run plus the 60 second delay below, so calls in that span
            // do nothing.
            setRefreshEnabled(false)
            // Any failure in these steps is swallowed, and the delay still runs, so a failed
            // attempt also waits a minute.
            runCatching {
                // Refresh token and user info
                val oldToken = token
                val user = SmsAuthApi.instance.getUserInfo()
                updateUser { it.info = user }
                val nowToken = user.token ?: ""
                if (oldToken != nowToken) {
                    BuglyReporter.logDiag(
                        "UserProfile/refreshUserInfo_tokenChanged",
                        "uid=${user.userId}, oldBlank=${oldToken.isBlank()}, newBlank=${nowToken.isBlank()}",
                        "UserProfile/refreshUserInfo_tokenChanged/${user.userId}",
                        60_000
                    )
                }

                // Refresh personalization preferences from backend
                val obtained = UserApi.fetchPersonalization()
                // Prefer a play speed choice that has not been synced yet
                val currentHint = LocalData.saveHintFlow.value
                // With a dirty local speed of 1.5 and a backend speed of 1.0, 1.5 is emitted,
                // cached and uploaded below.
                val speed = if (currentHint.playSpeedDirty) {
                    currentHint.defaultPlaySpeedOnLaunch
                } else {
                    obtained.playSpeed
                }
                prefsState.emitTo(obtained.copy(playSpeed = speed))
                // Cache defaults for the next launch
                LocalData.updateSaveHint { hint ->
                    hint.defaultMuteOnLaunch = obtained.mute
                    hint.defaultPlaySpeedOnLaunch = speed
                }
                // Apply to current player instance if exists
                runCatching { BaseActivity.currentActivity() }.getOrNull()?.runOnUiThread {
                    // Runs on the UI thread of the current activity; if no player instance exists,
                    // nothing changes.
                    LfExoPlayerManager.getInstance()?.changeSpeed(speed, false, false)
                }

                // Optional retry if user speed was changed and not synced yet
                val hint = currentHint
                if (hint.playSpeedDirty) {
                    val ok = runCatching {
                        UserApi.updatePlaySpeed(speed)
                    }.isSuccess
                    if (ok) {
                        val current = LocalData.saveHintFlow.value
                        // Clears the flag only if the speed was not changed again during the
                        // upload: uploading 1.5 while the local value is now 2.0 leaves it dirty.
                        if (current.playSpeedDirty && current.defaultPlaySpeedOnLaunch == speed) {
                            LocalData.updateSaveHint { it.playSpeedDirty = false }
                        }
                    }
                }
            }
            // Keep refresh disabled for 1 minute after each attempt
            delay(60_000)
            setRefreshEnabled(true)
        }
    }

    fun setRefreshEnabled(enabled: Boolean) {
        refreshEnabled = enabled
    }

    fun clearToken(reason: String = "unknown") {
        BuglyReporter.logDiag(
            "UserProfile/clearToken",
            "reason=$reason,isLoginBefore=$isLogin,uidBefore=$uid,tokenBlankBefore=${token.isBlank()}",
            "UserProfile/clearToken/$reason",
            10_000
        )
        clearingToken = false
        // Only info is replaced; the save flag keeps its value.
        updateUser { it.info = UserInfo() }
        // With no current activity, only the stored user is cleared and no login screen is opened.
        val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
        activity?.runOnUiThread {
            ActivityUtils.startActivity(activity, LoginAct::class, null, null)
            activity.finish()
        }
    }

    val isGuideFinished: Boolean
        get() = userState.value.info.guideFinished

    suspend fun login(block: suspend () -> UserInfo): UserInfo {
        val wasLoggedIn = isLogin
        val oldToken = token
        // If block throws, nothing below runs and the user state is left unchanged.
        val user = block()
        updateUser {
            it.info = user
            // Marks the user for persistence, so the collector in userState writes it to the file.
            it.save = true
        }
        val firstLogin = !wasLoggedIn
        // A null new token counts as "", so going from "" to null is not reported as a change.
        val tokenUpdated = oldToken != (user.token ?: "")
        BuglyReporter.logDiag(
            "UserProfile/login",
            "wasLogin=$wasLoggedIn, firstLogin=$firstLogin, userId=${user.userId}, tokenUpdated=$tokenUpdated, tokenBlank=${user.token.isNullOrBlank()}",
            "UserProfile/login/${user.userId}",
            10_000
        )
        LocalData.updateSaveHint { it.lastPlayTime = 0 }
        hasLoggedIn = true
        return user
    }
}
