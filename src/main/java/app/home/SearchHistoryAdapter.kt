/*
 * Supplies at most one row: the search-history header, with a title, an expand/collapse toggle, a
 * divider and a clear button. Three flags drive it. visible sets the item count to 0 or 1,
 * expanded picks the toggle's label and arrow, and showToggle shows or hides the toggle and
 * divider together. The setters compare against the current flags and return early when nothing
 * changed; otherwise they fire an insert, remove or change notification for position 0. Clicks
 * only call the constructor callbacks, so the shown state changes only when the caller pushes new
 * flags back through setToggleState.
 */
package app.home

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.fragment.SimpleViewHolder
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes

class SearchHistoryAdapter(
    private val onToggleExpand: () -> Unit,
    private val onClear: () -> Unit
) : RecyclerView.Adapter<SimpleViewHolder>() {

    /**
     * Read during bind; it is changed only through setToggleState (or setState), never by the
     * toggle's own click.
     */
    private var expanded = false
    private var showToggle = false
    private var visible = true

    /**
     * Forwards to setToggleState, so both names share the same no-op-when-unchanged check.
     */
    fun setState(expanded: Boolean, showToggle: Boolean) {
        setToggleState(expanded, showToggle)
    }

    fun setHeaderShown(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        // Insert or remove at position 0 matches getItemCount moving between 1 and 0.
        if (visible) {
            notifyItemInserted(0)
        } else {
            notifyItemRemoved(0)
        }
    }

    fun setToggleState(expanded: Boolean, showToggle: Boolean) {
        // Both flags must match for the early return; if only one differs, both are stored and row
        // 0 rebinds.
        if (this.expanded == expanded && this.showToggle == showToggle) return
        this.expanded = expanded
        this.showToggle = showToggle
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val ll = LinearLayout(parent.context).apply {
            layoutParams = GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPaddingDp(16, 12)
            centerLayoutVertical()
        }
        return SimpleViewHolder(ll)
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // The cast relies on onCreateViewHolder always creating a LinearLayout.
        with(holder.view as LinearLayout) layout@{
            // Children are rebuilt on every bind; without clearing, a rebind would add a second
            // set of views to the reused row.
            removeAllViews()
            with(TextView(context)) {
                // Zero width with weight 1 lets the title take all leftover space, which pushes
                // the toggle, divider and clear icon to the end.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = dpToPx(5)
                }
                text = "历史搜索"
                setTextSizeRes(DimenRes.titleSize)
                setTextColorRes(AppColors.primaryText)
                setBold()
                this@layout.addView(this)
            }
            with(TextView(context)) {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextSizeRes(DimenRes.bodySize)
                setTextColorRes(AppColors.secondaryText)
                setPaddingDp(8, 8)
                compoundDrawablePadding = dpToPx(4)
                // expanded shows the up arrow with its label, collapsed shows the down arrow with
                // the other label. Either drawable sits in the end (right) slot, 4dp from the
                // text.
                if (expanded) {
                    text = "收起"
                    setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        AppDrawables.arrowUp,
                        0
                    )
                } else {
                    text = "展开"
                    setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        AppDrawables.arrowDown,
                        0
                    )
                }
                // Only notifies the caller; the label and arrow flip once the caller calls
                // setToggleState with the new value.
                setOnClickListener { onToggleExpand() }
                visibility = if (showToggle) View.VISIBLE else View.GONE
                this@layout.addView(this)
            }
            with(View(context)) {
                layoutParams = LinearLayout.LayoutParams(dpToPx(1), dpToPx(12))
                setBackgroundColor(Color.parseColor("#E0E0E0"))
                // The same condition as the toggle's, written inverted, so the divider appears
                // exactly when the toggle does.
                visibility = if (!showToggle) View.GONE else View.VISIBLE
                this@layout.addView(this)
            }
            with(ImageView(context)) {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setImageResource(AppDrawables.clearIcon)
                setColorFilter(getColorRes(AppColors.iconTint))
                setPaddingDp(8, 8)
                // The clear icon is added on every bind, whatever the flags say.
                setOnClickListener { onClear() }
                this@layout.addView(this)
            }
        }
    }

    /**
     * One row while visible, none otherwise, matching the notifications in setHeaderShown.
     */
    override fun getItemCount(): Int = if (visible) 1 else 0
}
