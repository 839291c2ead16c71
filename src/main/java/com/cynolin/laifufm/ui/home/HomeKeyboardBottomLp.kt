package com.cynolin.laifufm.ui.home

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import app.lifecycle.fragment.ActivityUtils
import app.playlist.VoiceInputSheet
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceScene
import com.github.dravedor.utils.ext.LaunchParams

/** Launch params of the text-input sheet (VoiceInputSheet) that sends text to the AI host. */
class HomeKeyboardBottomLp(val scene: VoiceScene, val inputText: String = "") : LaunchParams {
    /** Player scene the text session runs in. */
    val wsScene: LfExoPlayerManager.PlayerScene get() = scene.playerScene

    /** "scene" field of the text JSON: 1 for the custom-host pages, none on the home card. */
    val jsonSceneId: Int?
        get() = if (scene == VoiceScene.CustomHostGui || scene == VoiceScene.CustomHostFewShot) 1 else null

    fun show(fm: FragmentManager) {
        ActivityUtils.createFragment(::VoiceInputSheet, this).show(fm, "HomeKeyboardBottom")
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(scene.name)
        dest.writeString(inputText)
    }

    companion object CREATOR : Parcelable.Creator<HomeKeyboardBottomLp> {
        override fun createFromParcel(source: Parcel): HomeKeyboardBottomLp =
            HomeKeyboardBottomLp(VoiceScene.valueOf(source.readString()!!), source.readString() ?: "")

        override fun newArray(size: Int): Array<HomeKeyboardBottomLp?> = arrayOfNulls(size)
    }
}
