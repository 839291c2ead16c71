package com.cynolin.laifufm

import com.cynolin.laifufm.ui.web.DeepLinkRouter
import com.cynolin.laifufm.util.LocalData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J108, in a process of its own: a home page left playing by an earlier start would take the link first. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkJobsTest {
    @Test
    fun j108ALinkedProgramComesFirstOnHome() {
        Ui.newUser()
        val id = Ui.state.programs.values.first { it.name == "城市漫步：老街" }.id
        Ui.start(Ui.link("type=program&programId=$id&played_position=1500"))
        // It becomes the first card of the home list (the list the app saves), played in its turn.
        Ui.until("the linked program first on home") { LocalData.playListFlow.value.list.firstOrNull()?.programId == id }
        assertEquals(null, DeepLinkRouter.programFlow.value)
    }
}
