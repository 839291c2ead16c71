/*
 * Shows a report page for one program: a prompt, a list of reason checkboxes filled in from
 * AppApi.listReports once the layout exists, and a submit button. Checking a box adds its reason
 * id to the fragment-level selected set, and unchecking removes it. Submit reads that set together
 * with the report id from the launch params and sends them with AppApi.addReport. Both network
 * calls run in the view's lifecycle scope and show failures through BaseActivity.showError.
 */
package app.album

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setPageBackground
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.DimenRes
import app.ui.TitleToolbarView
import app.ui.UiFactory
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.AppApi
import com.cynolin.laifufm.ui.album.ReportLp
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Report a program: the reasons come from reports/list, the checked ones go to reports/add.
 */
class ReportView : LinearLayoutFragment() {

    /**
     * Built on first access and kept for the life of the fragment; requireContext limits the first
     * access to while the fragment is attached.
     */
    private val toolbar by lazy { TitleToolbarView(requireContext(), R.string.report, 44) }
    override val binding: ToolbarPage get() = toolbar

    /** The checked reason ids. */
    private val selected = mutableSetOf<Int>()

    /**
     * The reasons container is added empty and is filled later by the coroutine at the end, so the
     * layout and the button appear before the list arrives.
     */
    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)
        setHorizontalPaddingDp(16)
        addSpace(16)
        addView(TextView(context).apply {
            setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.secondaryText)
            text = "请选择举报原因（可多选）"
        })
        val reasons = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        addView(reasons)
        addSpace(24)
        addView(Button(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, 48.dpToPx())
            text = "提交"
            setOnClickListener { submit() }
        })
        // Tied to the view's lifecycle, so leaving the page cancels the load and no boxes are
        // added to a destroyed view.
        viewLifecycleScope.launch {
            try {
                AppApi.listReports().forEach { label ->
                    reasons.addView(CheckBox(context).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, 48.dpToPx())
                        text = label.name
                        setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.primaryText)
                        // Set before the listener is attached, so restoring a saved choice for a
                        // rebuilt view does not change the set.
                        isChecked = label.id in selected
                        setOnCheckedChangeListener { _, checked -> if (checked) selected += label.id else selected -= label.id }
                    })
                }
            } catch (e: Exception) {
                // A cancelled scope rethrows here, so leaving the page during the request shows no
                // error; only real failures reach showError.
                ensureActive()
                BaseActivity.showError(e)
            }
        }
    }

    /**
     * With nothing checked, only a toast appears and no request is sent.
     */
    private fun submit() {
        if (selected.isEmpty()) {
            UiFactory.normalToastText("请选择举报原因").show(this)
            return
        }
        val programId = getLaunchParams<ReportLp>().reportId
        // A copy, so boxes toggled while the request is running do not change what is sent.
        val typeIds = selected.toSet()
        viewLifecycleScope.launch {
            try {
                AppApi.addReport(programId, typeIds)
                UiFactory.normalToastText("举报成功，我们会尽快处理").show(this@ReportView)
                // The page closes only after the server accepts; on failure it stays open with the
                // choices kept, so the user can submit again.
                popPage()
            } catch (e: Exception) {
                ensureActive()
                BaseActivity.showError(e)
            }
        }
    }
}
