package com.cynolin.laifufm.ui.voice

/**
 * Where a voice or typed message to the AI host comes from: the player scene it pauses, whether
 * it is held-to-talk (VUI) or typed (GUI), its click-log types (events 47 and 40) and the WebSocket
 * data type of its frames.
 */
enum class VoiceScene(
    val playerScene: LfExoPlayerManager.PlayerScene,
    val isVui: Boolean,
    val log47Type: Int,
    val log40Type: Int,
    val wsDataType: Byte,
) {
    HomeGui(LfExoPlayerManager.PlayerScene.HomeFrag, false, 1, 1, 2),
    HomeVui(LfExoPlayerManager.PlayerScene.HomeFrag, true, 1, 1, 1),
    CustomHostGui(LfExoPlayerManager.PlayerScene.Onboarding, false, 3, 3, 12),
    CustomHostVui(LfExoPlayerManager.PlayerScene.Onboarding, true, 3, 3, 12),
    CustomHostFewShot(LfExoPlayerManager.PlayerScene.Onboarding, false, 3, 3, 12),
    CreateHost(LfExoPlayerManager.PlayerScene.Onboarding, true, 4, 4, 13),
}
