package app.api

/**
 * What was done with a subtitle sentence; [id] is sent as the "type" of click log 69
 * (ClickReporter.sentenceShareClick).
 */
enum class ClickEvent(val id: Int) {
    LongPress(1),
    ClickShare(2),
    ClickTitleShare(3),
    ClickPlay(4),
    ShotCut(5),
    ClickShareWechat(6),
    ClickShareFriend(7),
    ClickSaveImage(8),
    ClickShareImgBtn(9),
}

/**
 * The subtitle page a sentence action came from; [id] is sent as "from". A page opened over
 * another has the larger id.
 */
enum class Page(val id: Int) {
    Main(1),
    Second(2),
}

/**
 * A click on the create page; [id] is sent as the "type" of click log 71. The tree names no
 * value of it.
 */
enum class PageCreateType(val id: Int)
