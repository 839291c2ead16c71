package model

/** Whether the current program plays, and how far it has got (0..1); LfExoPlayerManager.playerState. */
data class PlayingProgress(val isPlaying: Boolean, val fraction: Float)
