/*
 * Checks HostRouter's route table. A page launch param becomes its fragment, with the param
 * attached to it. An activity param passed to Navigator.navigate starts that activity from the
 * host. A web param has no fragment.
 */
package com.cynolin.laifufm

import app.album.AlbumFrag
import app.lifecycle.fragment.ActivityUtils
import androidx.fragment.app.FragmentActivity
import app.ui.HostRouter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.login.LoginAct2
import com.cynolin.laifufm.ui.login.LoginPhoneLp
import com.cynolin.laifufm.ui.web.WebLp
import com.github.dravedor.utils.ui.Navigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HostRouter, the app's route table, turns a launch param into its page or activity. */
@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    @Test
    fun aPageParamBecomesItsFragmentCarryingTheParam() {
        val lp = AlbumLp("12", false, 2)
        val page = HostRouter.getFragment(lp, RuntimeEnvironment.getApplication())
        assertTrue(page is AlbumFrag)
        // The launch params read back from the fragment must be the AlbumLp it was built from,
        // with its albumId.
        assertEquals("12", (ActivityUtils.getLaunchParams(page!!) as AlbumLp).albumId)
    }

    @Test
    fun anActivityParamStartsItsActivityAndAnUnknownOneHasNoPage() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        Navigator.navigate(host, LoginPhoneLp.instance)
        assertEquals(LoginAct2::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // For a WebLp, getFragment returns null, so this param yields no page.
        assertNull(HostRouter.getFragment(WebLp("https://example.invalid"), RuntimeEnvironment.getApplication()))
    }
}
