package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map

/** Links the voice "call_recommend" command of a card page to the feed that loads the program. */
object HomeController {
    /** Content the AI host asked to play. */
    val callRecommendFlow = MutableSharedFlow<String>(0, 1, BufferOverflow.DROP_OLDEST)

    /** Whether the requested load succeeded: the feed's load results. */
    val recommendResultFlow: Flow<Boolean> get() = HomeViewModel3.getLoadResultFlow().map { it == true }
}
