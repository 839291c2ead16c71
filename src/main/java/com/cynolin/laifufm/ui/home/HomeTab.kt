package com.cynolin.laifufm.ui.home

/** Top tabs of the home shell, in screen order; no53Type is the type of click-log event 53. */
enum class HomeTab(val no53Type: Int) {
    Discover(1),
    Recommend(2),
    Subscribe(3),
}
