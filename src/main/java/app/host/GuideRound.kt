package app.host

/** Round of the chat guide of program creation: none, or the first or second guide question. */
enum class GuideRound { None, Round1, Round2 }
