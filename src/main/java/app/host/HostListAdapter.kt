/*
 * Shows a list of HostInfo items in a RecyclerView, where every row inflates the same
 * ItemHostBinding and the chosen holder adds its own views into binding.content. getItemViewType
 * picks a type, onCreateViewHolder maps it to one of five holder classes, and bindViewHolder
 * applies the shared avatar and check-mark binding, then the holder-specific binding, then
 * notifies the optional listener. Clicks go to the constructor callbacks with the bound item, and
 * diffing uses HostInfo.HostInfoDiffCallback.
 */
package app.host

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemHostBinding
import com.cynolin.laifufm.util.HostInfo
import app.ui.UiFactory.loadPicture
import com.cynolin.laifufm.R
import app.lifecycle.fragment.BindingViewHolder
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setSingleLineEllipsis
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes

/**
 * RecyclerView 主播列表适配器
 */
internal class HostListAdapter(
    private val isHeaderMode: Boolean,
    private val onClick: (HostInfo) -> Unit,
    private val onClickDelete: (HostInfo) -> Unit,
    private val onClickShare: (HostInfo) -> Unit,
    private val onClickSelect: (HostInfo) -> Unit,
    private val onClickEdit: (HostInfo) -> Unit
) : ListAdapter<HostInfo, RecyclerView.ViewHolder>(HostInfo.HostInfoDiffCallback) {

    /**
     * Optional hook told about each bind in bindViewHolder and each recycle in recycleViewHolder;
     * when null, binding and recycling go ahead without it.
     */
    var listener: GreetingPlayerController? = null

    /**
     * In header mode every position gets -2 whatever the item holds; otherwise an empty item gets
     * -1 and any other its uiHostType.category. onCreateViewHolder maps -1 to a name row, 0 to
     * full, 1 to ranked, 2 to personality and every other value, -2 included, to compact.
     */
    override fun getItemViewType(i: Int): Int {
        val item: HostInfo = getItem(i)
        if (isHeaderMode) {
            return -2
        }
        return if (item.isEmpty) -1 else item.uiHostType.category
    }

    fun bindHost(binding: ItemHostBinding, item: HostInfo) {
        binding.ivAvatar.loadPicture(
            item.headUrl
        )
        // The edit listener is attached only for editable items; setClickable below turns the
        // avatar off for the rest, so a listener left from an earlier editable item in a recycled
        // holder cannot fire.
        if (item.editable) {
            binding.ivAvatar.setOnClickListener(View.OnClickListener {
                onClickEdit.invoke(
                    item
                )
            })
        }
        binding.ivAvatar.setClickable(item.editable)
        binding.ivAvatarEdit.setVisibility(if (item.editable) View.VISIBLE else View.GONE)
        binding.getRoot().setOnClickListener(View.OnClickListener { onClick.invoke(item) })
        // The check mark appears only for completed items outside header mode, and its image
        // follows uiSelect, so a selection change shows once the item is rebound.
        binding.ivCheck.setVisibility(if (item.isCompleted && !isHeaderMode) View.VISIBLE else View.GONE)
        binding.ivCheck.setOnClickListener(View.OnClickListener { onClickSelect.invoke(item) })
        binding.ivCheck.setImageResource(if (item.uiSelect) R.drawable.d_host_checked else R.drawable.d_host_check)
    }

    /**
     * Delete and share icons follow the deleteable and shareable flags, and the status text shows
     * only while the item is neither completed nor empty. Listeners are reset on each bind so they
     * capture the current item, not one a recycled holder showed before.
     */
    fun bindFullHost(holder: FullHostViewHolder, item: HostInfo) {
        holder.tvName.setText(item.name)
        holder.tvTag.setText(item.tag)
        holder.leadingIcon.setVisibility(if (item.deleteable) View.VISIBLE else View.GONE)
        holder.trailingIcon.setVisibility(if (item.shareable) View.VISIBLE else View.GONE)
        holder.statusView.setVisibility(if (item.isCompleted || item.isEmpty) View.GONE else View.VISIBLE)
        holder.leadingIcon.setOnClickListener(View.OnClickListener { onClickDelete.invoke(item) })
        holder.trailingIcon.setOnClickListener(View.OnClickListener { onClickShare.invoke(item) })
    }

    fun bindSimpleHost(holder: NameViewHolder, item: HostInfo) {
        holder.nameView.setText(item.name)
    }

    /**
     * The badge comes from the adapter position, not item data: positions 0, 1 and 2 get the
     * first, second and third badges, and any later position keeps 0, which clears the icon so a
     * recycled holder drops an old badge.
     */
    fun bindRankedHost(holder: RankViewHolder, item: HostInfo, i: Int) {
        holder.tvName.setText(item.name)
        // A missing creator or creator name still keeps the '@' prefix, so the line then reads
        // just "@".
        var creatorName = item.creator?.name
        if (creatorName == null) {
            creatorName = ""
        }
        holder.creatorView.setText("@$creatorName")
        var i2 = 0
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    i2 = R.drawable.d_host_no3
                }
            } else {
                i2 = R.drawable.d_host_no2
            }
        } else {
            i2 = R.drawable.d_host_no1
        }
        holder.ivRank.setImageResource(i2)
    }

    /**
     * Reuses the ranked layout: the creator line shows the personality text and the badge slot a
     * gender icon, 1 for male, 2 for female, and resource 0 for any other value, which leaves it
     * empty.
     */
    fun bindPersonality(holder: PersonalityViewHolder, item: HostInfo) {
        holder.tvName.setText(item.name)
        holder.creatorView.setText(item.personality)
        holder.ivRank.setImageResource(
            if (item.gender == 1) {
                R.drawable.d_male
            } else {
                if (item.gender == 2) R.drawable.d_female else 0
            }
        )
    }

    /**
     * Compact rows share the full-row views and binding; only the view type that selects them
     * differs.
     */
    fun bindCompact(holder: CompactViewHolder, item: HostInfo) {
        bindFullHost(holder, item)
    }

    /**
     * The cast holds because onCreateViewHolder only creates HostViewHolder subclasses.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as HostViewHolder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        recycleViewHolder(holder as HostViewHolder)
    }

    fun bindViewHolder(holder: HostViewHolder, i: Int) {
        val item: HostInfo = getItem(i)
        val binding = holder.binding as ItemHostBinding
        bindHost(binding, item)
        // Subclasses are tested before their parents: PersonalityViewHolder is a RankViewHolder
        // and CompactViewHolder is a FullHostViewHolder, so checking the parents first would bind
        // those rows with the wrong method.
        if (holder is PersonalityViewHolder) {
            bindPersonality(holder, item)
        } else if (holder is CompactViewHolder) {
            bindCompact(holder, item)
        } else if (holder is FullHostViewHolder) {
            bindFullHost(holder, item)
        } else if (holder is RankViewHolder) {
            bindRankedHost(holder, item, i)
        } else if (holder is NameViewHolder) {
            bindSimpleHost(holder, item)
        } else {
            throw NoWhenBranchMatchedException()
        }
        listener?.bindHost(item, holder)
    }

    /**
     * Each type inflates the same ItemHostBinding and the holder's init adds its own views.
     * Example: in header mode the type is -2, which matches none of -1, 0, 1 or 2, so a
     * CompactViewHolder is made.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HostViewHolder {
        val inflate = ItemHostBinding.inflate(
            LayoutInflater.from(
                viewGroup.getContext()
            ), viewGroup, false
        )
        if (i != -1) {
            if (i == 0) {
                return FullHostViewHolder(inflate)
            }
            if (i == 1) {
                return RankViewHolder(inflate)
            }
            return if (i != 2) {
                CompactViewHolder(inflate)
            } else PersonalityViewHolder(inflate)
        }
        return NameViewHolder(inflate)
    }

    /**
     * The listener is detached from the holder before the base recycling runs.
     */
    fun recycleViewHolder(holder: HostViewHolder) {
        listener?.unbindHolder(holder)
        super.onViewRecycled(holder)
    }

    class NameViewHolder(binding: ItemHostBinding) : HostViewHolder(binding) {
        val nameView: TextView

        init {
            val binding2 = binding.content
            nameView = addNameText(binding2)
            binding.ivCheck.setVisibility(View.GONE)
        }
    }

    class CompactViewHolder(binding: ItemHostBinding) : FullHostViewHolder(binding)
    class PersonalityViewHolder(binding: ItemHostBinding) : RankViewHolder(binding)
    /**
     * Adds views to binding.content in a fixed order that sets their on-screen order: a weighted
     * name row with name and tag, the delete icon, the share icon, and a status text hidden until
     * bindFullHost shows it.
     */
    open class FullHostViewHolder(binding: ItemHostBinding) : HostViewHolder(binding) {
        val leadingIcon: ImageView
        lateinit var tvName: TextView
        lateinit var tvTag: TextView
        val statusView: TextView
        val trailingIcon: ImageView

        init {
            val binding2 = binding.content
            val nameRow = LinearLayout(binding2.getContext())
            nameRow.setOrientation(LinearLayout.HORIZONTAL)
            nameRow.setLayoutParams(
                    LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                    )
            )
            // The name takes the row's spare width and ellipsizes, so the wrap-content tag after
            // it stays fully visible.
            tvName = addNameText(nameRow)
            val context = nameRow.getContext()
            val textView = TextView(context)
            textView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textView.setTextSizeRes(R.dimen.host_text_size)
            nameRow.addView(textView)
            tvTag = textView
            binding2.addView(nameRow)
            leadingIcon = addLeadingIcon(
                binding2
            )
            trailingIcon = addTrailingIcon(binding2)
            val context2 = binding2.getContext()
            val textView2 = TextView(context2)
            textView2.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textView2.setTextSizeRes(R.dimen.host_text_size)
            textView2.setTextColorRes(R.color.host_status_text)
            textView2.setText(R.string.host_status)
            textView2.visibility = View.GONE
            binding2.addView(textView2)
            statusView = textView2
        }
    }

    abstract class HostViewHolder(binding: ItemHostBinding) : BindingViewHolder(binding) {
        fun addLeadingIcon(linearLayout: LinearLayout): ImageView {
            val context = linearLayout.getContext()
            val imageView = ImageView(context)
            // Both icons are 24dp squares spaced 20dp from the previous view; only their drawable
            // differs.
            val layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
            layoutParams.marginStart = dpToPx(20)
            imageView.layoutParams = layoutParams
            imageView.setImageResource(R.drawable.d_host_delete)
            linearLayout.addView(imageView)
            return imageView
        }

        fun addNameText(linearLayout: LinearLayout): TextView {
            val context = linearLayout.getContext()
            val textView = TextView(context)
            textView.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
            )
            textView.setSingleLineEllipsis()
            textView.setTextSizeRes(R.dimen.host_text_size)
            linearLayout.addView(textView)
            return textView
        }

        fun addTrailingIcon(linearLayout: LinearLayout): ImageView {
            val context = linearLayout.getContext()
            val imageView = ImageView(context)
            val layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
            layoutParams.marginStart = dpToPx(20)
            imageView.layoutParams = layoutParams
            imageView.setImageResource(R.drawable.d_host_share)
            linearLayout.addView(imageView)
            return imageView
        }
    }

    /**
     * Lays content out vertically: a top row with the name and a 24dp badge icon, then a
     * single-line creator text below. PersonalityViewHolder fills these same views with other
     * data.
     */
    open class RankViewHolder(binding: ItemHostBinding) : HostViewHolder(binding) {
        val creatorView: TextView
        lateinit var tvName: TextView
        lateinit var ivRank: ImageView

        init {
            val linearLayout = binding.content
            linearLayout.orientation = LinearLayout.VERTICAL
            val context = linearLayout.context
            val linearLayout2 = LinearLayout(context)
            linearLayout2.orientation = LinearLayout.HORIZONTAL
            linearLayout2.centerLayoutVertical()
            linearLayout2.setPadding(0, 0, 0, dpToPx(4))
            val addNameText = addNameText(linearLayout2)
            // Swapping the weighted params from addNameText for wrap-content ones keeps the badge
            // right after the name instead of at the row's far end; the 8dp end padding spaces
            // them.
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addNameText.layoutParams = layoutParams
            addNameText.setPadding(0, 0, dpToPx(8), 0)
            tvName = addNameText
            val context2 = linearLayout2.context
            val appCompatImageView = ImageView(context2)
            appCompatImageView.layoutParams = LinearLayout.LayoutParams(
                    dpToPx(24),
                    dpToPx(24)
            )
            appCompatImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            linearLayout2.addView(appCompatImageView)
            ivRank = appCompatImageView
            linearLayout.addView(linearLayout2)
            val context3 = linearLayout.context
            val textView = TextView(context3)
            textView.setTextColorRes(R.color.host_creator_text)
            textView.setSingleLineEllipsis()
            linearLayout.addView(textView)
            creatorView = textView
        }
    }
}
