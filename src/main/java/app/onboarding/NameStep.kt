/*
 * Onboarding step that collects a short name in an edit text and stores it as the only entry of
 * viewModel.selectedIds. A text watcher keeps that entry in sync with the text and updates the
 * state button. A lifecycle-scoped collector fills the title from viewModel.infoFlow once the info
 * requested by loadStepInfo arrives.
 */
package app.onboarding

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.FlowActionCollector
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.isTextBlank
import app.res.AppResources
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import com.cynolin.laifufm.util.OnboardingInfo
import kotlinx.coroutines.flow.MutableStateFlow

class NameStep : OnboardingStepFragment() {
    override val step = OnboardingStep.NAME

    override fun LinearLayout.setupLayout() {
        val layout = this
        // Top spacing
        layout.addSpace(156)

        val titleView = layout.addTitle()

        layout.addSpace(24)

        val editText = layout.createEditText(AppResources.nameHint)
        // Caps input at 10 characters; the filter truncates longer input.
        editText.filters = arrayOf(InputFilter.LengthFilter(10))

        layout.addSpace(40)

        // Next button
        val nextButtonState = MutableStateFlow(OnboardingState.DISABLE)
        // The button reference is kept so the watcher can also switch its clickability directly,
        // separate from the state flow.
        val nextButton = layout.addStateButton(nextButtonState)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val isEmpty = s.isNullOrBlank()
                // Clearing and then adding leaves exactly one entry, the current text, even when
                // that text is blank. For example, typing "ab" and then deleting one character
                // leaves ["a"].
                viewModel.selectedIds.clear()
                viewModel.selectedIds.add(editText.text.toString())

                // A LOADING state is left as it is, so an edit during loading does not reset the
                // button; clickability below is still updated.
                if (nextButtonState.value != OnboardingState.LOADING) {
                    nextButtonState.value = if (isEmpty) OnboardingState.DISABLE else OnboardingState.OK
                }
                nextButton.isClickable = !isEmpty
            }
        })

        val infoFlow = viewModel.infoFlow
        val onInfo: suspend (OnboardingInfo?) -> Unit = { info ->
            if (info != null && titleView.isTextBlank()) {
                titleView.text = info.text
            }
        }
        // Collection is suspended while the view lifecycle is below STARTED and ends when that
        // lifecycle is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            infoFlow.collect(FlowActionCollector(onInfo))
        }

        // Requests this step's info after the collector has been launched.
        viewModel.loadStepInfo(step)
    }
}
