/*
 * Builds the profile editing screen in code: a centered avatar with a badge, then nickname and
 * gender rows. Tapping the avatar starts the ImagePicker, which sends its confirmed result to
 * viewModel.onAvatarConfirmed. The avatar shows the bitmap from viewModel.avatarState. Both row
 * values are refreshed from UserProfile.userState. Tapping a row navigates to its own editor, and
 * the toolbar is a SaveButtonItem whose save text is hidden.
 */
package app.home2

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.ui.UiFactory.loadThumbnail
import com.cynolin.laifufm.ui.sidebar.ProfileEditGenderLp
import com.cynolin.laifufm.ui.sidebar.ProfileEditNameLp
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.Navigator

class ProfileEditFragment : LinearLayoutFragment() {

    private val viewModel: AvatarViewModel by viewModels()
    /**
     * Created on first access through binding. The false argument hides the save text, so this
     * screen's toolbar shows only the title.
     */
    private val saveItem by lazy { createSaveItem(this) }
    override val binding get() = saveItem
    override fun LinearLayout.setupLayout() = setupContent(this)

    private fun setupContent(root: LinearLayout) {

        root.setHorizontalPaddingDp(16)

        // The picker's callback is a method reference, so a confirmed image goes straight to the
        // view model, which then emits it through avatarState.
        val picker = ImagePicker(this, viewModel::onAvatarConfirmed)
        root.addSpace(24)
        addAvatarRow(root, picker)

        root.addSpace(64)
        // The returned TextView is the row's value field. It starts empty and is filled by the
        // userState collector below.
        val nameText = addMenuRow(root, AppResources.nickname) { openNameEditor(this) }

        root.addSpace(16)
        val genderText = addMenuRow(root, AppResources.gender) { openGenderEditor(this) }

        val flow = UserProfile.userState
        // Collection is tied to viewLifecycleOwner rather than the fragment, so the updates only
        // touch views belonging to the current view.
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            flow.collect { state ->
                nameText.text = state.info.nickname
                // A null label means no gender is set. The row then shows the genderNotSet text in
                // the secondary color; otherwise it shows the label in the primary color.
                val genderValue = genderLabel(state.info.genderEnum)
                genderText.text = genderValue ?: getAppString(AppResources.genderNotSet)
                genderText.setTextColorRes(
                    if (genderValue == null) AppColors.textSecondary else AppColors.textPrimary
                )
            }

        }
    }

    /**
     * Overlays a 24dp badge on the bottom-end corner of a 64dp avatar. The avatar is added to the
     * FrameLayout before the badge, so the badge is drawn on top of it.
     */
    private fun addAvatarRow(root: LinearLayout, picker: ImagePicker) {
        val wrapper = FrameLayout(root.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        val avatar = ImageView(wrapper.context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(64), dpToPx(64))
            scaleType = ImageView.ScaleType.CENTER_CROP
            roundCorners(64)
        }
        val flow = viewModel.avatarState
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // A null bitmap falls back to the avatar URL stored in the current userState value.
            // That value is read once per emission, not observed.
            flow.collect { bitmap ->
                // Without a freshly picked bitmap, show the saved avatar
                if (bitmap == null) avatar.loadThumbnail(UserProfile.userState.value.info.avatar)
                else avatar.setImageBitmap(bitmap)
            }
        }
        avatar.setOnClickListener { picker.pickImage() }

        val camera = ImageView(wrapper.context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(AppDrawables.avatarEditBadge)
        }

        wrapper.addView(avatar)
        wrapper.addView(camera)
        root.addView(wrapper)
    }

    /**
     * Builds a 56dp-high rounded card: a fixed 64dp label from resource r, a value text, and a
     * 20dp arrow. The whole card handles clicks and runs onClick.
     */
    private fun addMenuRow(root: LinearLayout, r: Int, onClick: () -> Unit): TextView {

        val container = LinearLayout(root.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56)
            )
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            run {
                val fillColor = context.resolveColor(AppColors.cardBackground)
                // Reuses the background if it is already a GradientDrawable, otherwise creates a
                // new one. mutate() keeps the color and radius changes from reaching drawable
                // state shared with other views.
                val drawable =
                    (background as? GradientDrawable) ?: GradientDrawable()
                drawable.mutate()
                drawable.setColor(fillColor)
                drawable.cornerRadius = dpToPx(16).asFloat()
                background = drawable
            }
            setHorizontalPaddingDp(16)
            setOnClickListener { onClick.invoke() }
        }

        val label = TextView(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(64),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setText(r)
            setTextSizeRes(DimenRes.textSizeBody).setTextColorRes(AppColors.textSecondary)
        }

        val header = TextView(container.context).apply {
            // A width of 0 with weight 1 gives the value text all the space left between the
            // fixed-width label and the arrow.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f

            )

            setTextSizeRes(DimenRes.textSizeBody).setTextColorRes(AppColors.textPrimary)
        }

        val arrow = ImageView(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)).apply {
                marginStart = dpToPx(8)
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(AppDrawables.arrowForward)
        }

        container.addView(label)
        container.addView(header)
        container.addView(arrow)
        root.addView(container)

        return header
    }

    companion object {

        /**
         * Receives the fragment explicitly because companion functions have no instance of their
         * own.
         */
        private fun createSaveItem(frag: ProfileEditFragment): SaveButtonItem {
            return SaveButtonItem(frag, getAppString(AppResources.editProfile), false)
        }

        private fun openNameEditor( fragment: ProfileEditFragment) {
            Navigator.navigate(fragment, ProfileEditNameLp)
        }

        private fun openGenderEditor( fragment: ProfileEditFragment) {
            Navigator.navigate(fragment, ProfileEditGenderLp)
        }

    }
}
