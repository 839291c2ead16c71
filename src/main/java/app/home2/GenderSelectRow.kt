/*
 * Lets the user choose a gender on a profile page. genderLabel maps each Gender to its
 * radio-button text. The fragment builds one button per labelled gender, checks the one matching
 * the stored profile, and saves a new pick through SmsAuthApi.updateUser. After a successful save
 * it refreshes the profile and closes the page.
 */
package app.home2

import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setPageBackground
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.ui.TitleToolbarView
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.util.UserProfile
import com.cynolin.laifufm.util.UserProfile.UserInfo.Gender
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The label of a gender; null when none is set. */
fun genderLabel(gender: Gender): String? = when (gender) {
    Gender.MALE -> "男"
    Gender.FEMALE -> "女"
    // Returning null keeps OTHER out of the option list, because the loop below skips genders
    // without a label.
    Gender.OTHER -> null
}

/**
 * The gender page of the profile: picking an option saves it (users/update) and goes back.
 */
class GenderSelectRow : LinearLayoutFragment() {

    private val toolbar by lazy { TitleToolbarView(requireContext(), AppResources.gender, 44) }
    override val binding: ToolbarPage get() = toolbar

    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)
        setHorizontalPaddingDp(16)
        addSpace(16)
        // Read once when the layout is built; a profile with OTHER shows no checked button.
        val current = UserProfile.userState.value.info.genderEnum
        // The group keeps at most one button checked, so checking one unchecks the previous
        // button.
        val group = RadioGroup(context)
        Gender.entries.forEach { gender ->
            val label = genderLabel(gender) ?: return@forEach
            group.addView(RadioButton(context).apply {
                layoutParams = RadioGroup.LayoutParams(-1, 56.dpToPx())
                text = label
                setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.primaryText)
                // Checked before the listener is set, so showing the saved value sends nothing.
                isChecked = gender == current
                // Acts only on a button becoming checked. For example, going from 男 to 女 fires the
                // listener twice, but only the FEMALE call saves; the unchecking of MALE is
                // ignored.
                setOnCheckedChangeListener { _, checked -> if (checked) saveGender(gender) }
            })
        }
        addView(group)
    }

    private fun saveGender(gender: Gender) {
        // Runs in the view scope, so closing the page cancels a save that is still running.
        viewLifecycleScope.launch {
            try {
                SmsAuthApi.updateUser(gender = gender)
                // The refresh is enabled first, so that the following refreshIfNeeded loads the
                // profile with the new gender.
                UserProfile.setRefreshEnabled(true)
                UserProfile.refreshIfNeeded()
                // Closes only after success; a failed save keeps the page open with the new option
                // still checked.
                popPage()
            } catch (e: Exception) {
                // A cancellation rethrows here instead of showing an error.
                ensureActive()
                BaseActivity.showError(e)
            }
        }
    }
}
