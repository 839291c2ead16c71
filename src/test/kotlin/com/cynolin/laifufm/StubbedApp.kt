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
        super.onCreate()
    }

    companion object {
        val server: StubServer by lazy { StubServer().also { it.start() } }
    }
}
