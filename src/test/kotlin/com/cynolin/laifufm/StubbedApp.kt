package com.cynolin.laifufm

import com.cynolin.laifufm.stub.StubServer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The app as the tests and the start example run it: MyApp on a device with an Android id and a network that is up, with
 * its API base domain setting (SaveHint.devApiBaseDomain) pointed at the server stand-in on this
 * machine before it starts.
 */
class StubbedApp : MyApp() {
    override fun onCreate() {
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        File(filesDir, "store").mkdirs()
        File(filesDir, "store/saveHint").writeText("{\"dev_api_base_domain\":\"${server.state.baseUrl}\"}")
        reviveComposeDispatcher()
        super.onCreate()
    }

    /**
     * Compose's UI dispatcher is one per JVM, bound to the Choreographer of the first test; a test
     * that ends with a dispatch pending leaves it waiting on a queue Robolectric has dropped. Each
     * test's app binds it to this test's Choreographer with nothing pending.
     */
    fun reviveComposeDispatcher() {
        val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val clock = field(d, "frameClock").get(d)!!
        field(clock, "choreographer").set(clock, android.view.Choreographer.getInstance())
        field(d, "choreographer").set(d, android.view.Choreographer.getInstance())
        field(d, "scheduledTrampolineDispatch").set(d, false)
        field(d, "scheduledFrameDispatch").set(d, false)
    }

    companion object {
        val server: StubServer by lazy { StubServer().also { it.start() } }
    }
}
