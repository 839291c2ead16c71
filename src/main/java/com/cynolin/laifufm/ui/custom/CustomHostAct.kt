package com.cynolin.laifufm.ui.custom

import android.Manifest
import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.ActivityUtils.createFragment
import app.lifecycle.fragment.ActivityUtils.getLaunchParams
import app.host.CreateProgramViewModel
import app.host.CustomHostFrag
import app.host.HostListFragment
import app.host.WelcomeFragment
import app.util.PermissionRequester
import app.ui.UiFactory.normalToastText
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.github.dravedor.utils.ui.SingleFragmentActivity
import kotlinx.coroutines.launch

class CustomHostAct : SingleFragmentActivity() {
    val recordAudioPermission = PermissionRequester(this, Manifest.permission.RECORD_AUDIO)
    val viewModel: CreateProgramViewModel by viewModels()
    override fun createInitialFragment(): Fragment {
        viewModel.setWaiting(true)
        lifecycleScope.launch {
            VoiceRecordOverlay.hostNameFlow()
                .collect { hostName ->
                    normalToastText(hostName).show(this@CustomHostAct)
                }
        }
        // Missing launch params or a different params type give null here instead of a crash, so
        // the screen falls through to CustomHostFrag.
        val paramsResult = runCatching { getLaunchParams(this) as CustomHostLp }
        paramsResult.getOrNull()?.let { params ->
            params.meta?.let { pageMeta1 ->
                if (pageMeta1.isFirst) {
                    viewModel.pageMetaData.value = pageMeta1
                    return WelcomeFragment()
                }
            }
            // Reached only when meta is null or not first.
            params.selectLp?.let {
                return createFragment(::HostListFragment, it)
            }
        }
        return CustomHostFrag()
    }

    // 返回主界面并选择 tab（index=1）
    fun navigateToHome() {
        val homeIntent = Intent(this, HomeAct::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeAct and clears the activities above
            // it. The extra carries tab index 1.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("home_top_tab", 1)
        }
        startActivity(homeIntent)

        // 直接通过静态方法切换tab
        HomeAct.getInstance().selectTab(1)

        // 关闭当前Activity
        finish()
    }

    override fun onStart() {
        super.onStart()
        LfExoPlayerManager.getInstance()?.pausePlayback()
    }

    override fun onDestroy() {
        LfExoPlayerManager.getInstance()?.resumePlayback()
        super.onDestroy()
    }


}
