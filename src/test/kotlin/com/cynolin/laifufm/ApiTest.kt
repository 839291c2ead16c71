/*
 * Robolectric tests call the API objects against the server whose state StubbedApp.server.state
 * exposes. Before each test the activity stack is cleared and a LoginAct is set up. call runs a
 * suspend block on Dispatchers.IO and turns the main looper until the block finishes or 20 seconds
 * pass. The tests check three things: the parsed channel list matches the server's channels, a
 * request with an unknown token fails and logs the user out, and SMS login accepts only the code
 * the server recorded.
 */
package com.cynolin.laifufm

import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The API layer against the server stand-in that the API base domain setting points at. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * A getter, so each access reads the server's current state.
     */
    private val state get() = StubbedApp.server.state

    @Before
    fun openTheLoginScreen() {
        // The app calls its servers from an open screen (headers read the current activity).
        BaseActivity.activityStack.clear()
        Robolectric.buildActivity(LoginAct::class.java).setup()
    }

    /** Runs [block] off the main thread, as the app's screens do, while the main looper keeps turning. */
    private fun <T> call(block: suspend () -> T): Result<T> {
        val job = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        val deadline = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            // Runs queued main-thread tasks, so work the calls post to the main looper can finish
            // while this thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the deadline passed first, getCompleted throws IllegalStateException instead of
        // returning a Result.
        return job.getCompleted()
    }

    @Test
    fun aRequestReturnsTheParsedData() {
        val channels = call { HomeApi.fetchChannelList() }.getOrThrow()
        assertEquals(state.channels.values.toList(), channels.list.map { it.channelName })
    }

    @Test
    fun anAuthFailureEndsTheSession() {
        // The server has not issued this token, so the next authenticated request is rejected.
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = 5, token = "not-issued") }
        assertTrue(call { ProgramApi.getHistory(PageReqV2()) }.isFailure)
        assertFalse(UserProfile.isLogin)
    }

    @Test
    fun smsLoginTakesOnlyTheIssuedCode() {
        UserProfile.clearToken("test")
        val phone = "13900000001"
        call { SmsAuthApi.sendSmsCode(phone) }.getOrThrow()
        val code = state.smsCodes.getValue(phone)
        // Builds a code sure to differ from the issued one: if the issued code is "000000", the
        // wrong code is "111111".
        val wrong = if (code == "000000") "111111" else "000000"
        assertTrue(call { UserProfile.login { SmsAuthApi.verifySmsCode(phone, wrong) } }.isFailure)
        assertFalse(UserProfile.isLogin)
        call { UserProfile.login { SmsAuthApi.verifySmsCode(phone, code) } }.getOrThrow()
        assertTrue(UserProfile.isLogin)
    }
}
