package app.home2

/** The nickname rule of the edit page: not blank and at most 10 characters ("昵称最多10个字"). */
object NicknameValidator {
    const val MAX_LENGTH = 10

    fun isValid(nickname: String): Boolean = nickname.isNotBlank() && nickname.length <= MAX_LENGTH
}
