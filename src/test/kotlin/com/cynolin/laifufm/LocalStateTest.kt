/*
 * Checks what LocalData and UserProfile keep on the device: the save hint, the search history and
 * the login session. LocalData writes in the background, so saved polls the named file under
 * getStoreDirectory and parses it with BitmapSaver's Gson until the value meets the test's
 * condition.
 */
package com.cynolin.laifufm

import app.lifecycle.fragment.BitmapSaver
import app.ui.getStoreDirectory
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SearchHistory
import com.cynolin.laifufm.util.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The settings, search history and session the app keeps on this device. */
@RunWith(RobolectricTestRunner::class)
class LocalStateTest {
    /** What LocalData wrote to its file [name], once [done] holds for it (it saves in the background). */
    private fun <T> saved(name: String, type: Class<T>, done: (T) -> Boolean): T {
        val file = File(getStoreDirectory(), name)
        // Up to 100 reads 50 ms apart, about 5 s; a missing or half-written file fails to parse
        // and is read again, and the return inside the lambda leaves saved itself because repeat
        // is inline.
        repeat(100) {
            runCatching { BitmapSaver.gson().fromJson(file.readText(), type) }.getOrNull()?.let { if (done(it)) return it }
            Thread.sleep(50)
        }
        error("$name was not saved")
    }

    @Test
    fun settingsAreSavedInTheFormTheyAreLoadedFrom() {
        LocalData.updateSaveHint { themeMode = 2; lastLoginPhone = "13800000000" }
        val hint = saved("saveHint", LocalData.SaveHint::class.java) { it.themeMode == 2 }
        // The file must read back equal to the value the flow holds.
        assertEquals(LocalData.saveHintFlow.value, hint)
        assertEquals("13800000000", hint.lastLoginPhone)
    }

    @Test
    fun searchHistoryKeepsTheNewest14WithoutRepeats() {
        LocalData.clearSearchHistory()
        (1..16).forEach { LocalData.addSearchTerm("t$it") }
        // After t1..t16 the cap of 14 has dropped t1 and t2; adding t10 again moves it to the
        // front, giving t10, t16, t15 and still 14 terms.
        LocalData.addSearchTerm("t10")
        val terms = LocalData.searchHistoryFlow.value.terms
        assertEquals(14, terms.size)
        assertEquals(listOf("t10", "t16", "t15"), terms.take(3))
        assertEquals(1, terms.count { it == "t10" })
        assertEquals(terms, saved("search_history", SearchHistory::class.java) { it.terms == terms }.terms)
        LocalData.clearSearchHistory()
        assertTrue(LocalData.searchHistoryFlow.value.terms.isEmpty())
    }

    @Test
    fun loginThenClearTokenEndsTheSession() {
        // login is a suspend call, so it runs under runBlocking.
        kotlinx.coroutines.runBlocking {
            UserProfile.login { UserProfile.UserInfo(userId = 42, token = "tok") }
        }
        assertTrue(UserProfile.isLogin)
        assertEquals(42L, UserProfile.uid)
        UserProfile.clearToken("test")
        assertFalse(UserProfile.isLogin)
        assertEquals("", UserProfile.token)
    }
}
