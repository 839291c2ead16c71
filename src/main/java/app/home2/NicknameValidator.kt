package app.home2

/** The nickname rule of the profile page: not blank, at most [MAX_LENGTH] characters. */
object NicknameValidator {
    const val MAX_LENGTH = 10

    fun isValid(nickname: String): Boolean = nickname.isNotBlank() && nickname.length <= MAX_LENGTH
}
