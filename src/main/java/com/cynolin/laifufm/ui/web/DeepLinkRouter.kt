/*
 * Turns view-intents received by SplashAct into app actions according to the link's "type" query
 * parameter. Album links start ShareLandingAct directly. Program, blessing and share-receive links
 * only publish a value into one of three state flows for other code to collect.
 */
package com.cynolin.laifufm.ui.web

import android.content.Intent
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.UserProfile
import app.lifecycle.fragment.ActivityUtils
import kotlinx.coroutines.flow.MutableStateFlow
import app.ui.AppLogger

object DeepLinkRouter {

    /**
     * Each flow starts as null. Because these are state flows, emitting a string equal to the
     * current value does not notify collectors a second time.
     */
    val blessingFlow = MutableStateFlow<String?>(null)
    val receiveFlow = MutableStateFlow<String?>(null)
    val programFlow = MutableStateFlow<ProgramPlayRequest?>(null)

    /**
     * This is a plain class, not a data class, so every new request is unequal to the last one and
     * always reaches programFlow collectors.
     */
    class ProgramPlayRequest(
        val programId: String,
        val autoPlay: Boolean,
        val position: Long
    )

    fun route(act: SplashAct) {
        act.intent.let { intent ->
            val data = intent.data
            // Only ACTION_VIEW intents that carry a URI are handled; anything else leaves the
            // router silent.
            if (intent.action == Intent.ACTION_VIEW && data != null) {
                val type = data.getQueryParameter("type")
                val auth = data.getQueryParameter("auth")
                AppLogger.logVerbose("RouteToApp", "onRoute: type:$type,auth: $auth,data:$data")
                // With auth=required, the link is dropped unless the user is both logged in and
                // past the guide.
                if (auth == "required") {
                    if (!(UserProfile.isLogin && UserProfile.isGuideFinished)) return
                }
                when (type) {
                    "program" -> {
                        // tryEmit on a MutableStateFlow never suspends or fails. A missing
                        // programId returns from route before anything is emitted. The position
                        // tries playedPosition first, then played_position, then 0. For example,
                        // playedPosition=abc&played_position=1200 yields 1200. A missing isPlaying
                        // parameter defaults autoPlay to true.
                        programFlow.tryEmit(
                            ProgramPlayRequest(
                                programId = data.getQueryParameter("programId") ?: return,
                                autoPlay = data.getBooleanQueryParameter("isPlaying", true),
                                position = (data.getQueryParameter("playedPosition")
                                    ?.toLongOrNull()
                                    ?: data.getQueryParameter("played_position")
                                        ?.toLongOrNull()) ?: 0L
                            )
                        )
                    }

                    "album" -> {
                        // The albumId is required, and without it nothing is started.
                        val lp = AlbumLp(data.getQueryParameter("albumId") ?: return, false, 2)
                        ActivityUtils.startActivity(act, ShareLandingAct::class, lp, null)
                    }
                    "blessing"->{
                        // Without a "from" parameter, the source defaults to "h5".
                        blessingFlow.tryEmit(data.getQueryParameter("from")?:"h5")
                    }
                    "receiveHost"->{
                        // A missing shareUuid aborts the route without emitting anything.
                        receiveFlow.tryEmit(data.getQueryParameter("shareUuid")?:return)
                    }
                }
            }
        }
    }
}
