/*
 * A bottom sheet that asks the user to accept the terms of service and privacy policy, with its
 * layout built in code rather than inflated. onCreateView stacks a title, a tappable text holding
 * two links, and an agree button in a vertical LinearLayout. Tapping the button emits on the
 * companion's shared dismissEvents flow and then closes the sheet. Subclasses can override
 * buildAgreementText to change the link text.
 */
package app.login

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppResources
import app.res.DimenRes
import app.ui.UiFactory.styleAsButton
import com.cynolin.laifufm.ui.web.LinkTarget
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.EventFlowHost

open class AgreementDialog : BaseBottomSheetDialog() {
    /**
     * The companion holds one dismissEvents flow for every instance, so a collector can observe
     * the agree tap without a reference to a particular dialog.
     */
    companion object : EventFlowHost {
        val dismissEvents = createEventFlow(false)
    }

    open fun gravity(): Int = Gravity.CENTER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addSpace(16)

        TextView(root.context).also {
            it.setText(AppResources.agreementTitle)
            it.setTextSizeRes(DimenRes.titleTextSize).setBold()
            it.centerTextHorizontal()
            root.addView(it)
        }

        root.addSpace(24)

        agreementText = TextView(root.context).also {
            // The link spans only react to taps when LinkMovementMethod is set, and the
            // transparent highlight keeps a colored box from flashing behind a tapped link.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.highlightColor = Color.TRANSPARENT
            it.text = buildAgreementText()
            it.setTextSizeRes(DimenRes.bodyTextSize).setBold()
            it.centerTextHorizontal()
            root.addView(it)
        }

        root.addSpace(24)
        TextView(root.context).also {
            // The button is a fixed 310 by 48 dp, converted to pixels and centered in the vertical
            // layout.
            it.layoutParams = LinearLayout.LayoutParams(310.dpToPx(), 48.dpToPx())
                .centerLayoutParamsHorizontal()
            it.styleAsButton()
            it.setText(AppResources.agreeButton)
            it.setOnClickListener {
                // The event goes out before dismiss(), so collectors hear about the tap before the
                // sheet closes.
                dismissEvents.emitSafely(Unit)
                dismiss()
            }
            root.addView(it)
        }
        return root
    }

    /**
     * Builds the terms text, three spaces, then the policy text, with each name carrying its own
     * link span. EXCLUSIVE_EXCLUSIVE keeps the spaces appended after a name from taking on that
     * name's link. The result is returned as an immutable SpannedString.
     */
    open fun buildAgreementText(): CharSequence {
        val span = SpannableStringBuilder()
        span.append(
            getAppString(AppResources.termsOfService),
            LinkTarget.TERMS.createLinkSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.append("   ")
        span.append(
            getAppString(AppResources.privacyPolicy),
            LinkTarget.POLICY.createLinkSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return SpannedString(span)
    }

    /**
     * Assigned only in onCreateView, so reading it before the view is created throws.
     */
    lateinit var agreementText: TextView
}
