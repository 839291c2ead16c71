package com.cynolin.laifufm.ui.custom

import android.Manifest
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.ActivityUtils.createFragment
import app.lifecycle.fragment.ActivityUtils.getLaunchParams
import app.host.CreateProgramViewModel
import app.host.HostEditFragment
import app.util.PermissionRequester
import app.ui.UiFactory.normalToastText
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.github.dravedor.utils.ui.SingleFragmentActivity
import kotlinx.coroutines.launch

class CreateHostAct : SingleFragmentActivity() {
    val viewModel: CreateProgramViewModel by viewModels()
    val recordAudioPermission = PermissionRequester(this, Manifest.permission.RECORD_AUDIO)

    override fun createInitialFragment(): Fragment {
        viewModel.initData()
        // Every host name the overlay emits is shown as a toast for as long as this scope keeps
        // collecting.
        lifecycleScope.launch {
            VoiceRecordOverlay.hostNameFlow()
                .collect { hostName ->
                    normalToastText(hostName).show(this@CreateHostAct)
                }
        }
        return createFragment(::HostEditFragment, getLaunchParams(this))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, but playback is resumed
        // only in onDestroy, not in onStop.
        LfExoPlayerManager.getInstance()?.pausePlayback()
    }

    override fun onDestroy() {
        // Resumes before super.onDestroy so the shared player restarts once this screen is gone.
        LfExoPlayerManager.getInstance()?.resumePlayback()
        super.onDestroy()
    }
}
