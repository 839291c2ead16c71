package com.cynolin.laifufm.nav

import kotlinx.coroutines.flow.MutableSharedFlow

/** Navigation events the pages react to. */
object NavEvents {
    /** One emission per back press in home. */
    val backFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
