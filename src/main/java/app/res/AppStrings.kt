package app.res

import com.cynolin.laifufm.R

/** The app's string resources under the names the code uses. */
object AppStrings {
    @JvmField val deleteVoice = R.string.delete_voice
    @JvmField val editNote = R.string.edit_note
    @JvmField val policyTitle = R.string.policy_title
    @JvmField val termsTitle = R.string.terms_title
}
