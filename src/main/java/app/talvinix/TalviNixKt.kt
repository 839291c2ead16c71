package app.talvinix

import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.dpToPx
import app.playlist.TalviNixManager
import app.ui.UiFactory
import app.ui.bubble.ActionMenu
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseActivity
import app.res.AppDrawables
import app.res.AppResources
import app.res.AppStyles
import app.dialog.AlertBuilder

fun ActionMenu.addTalviNixOption(item: HomeRecommend) {
    val isLater = isTalviNix(item)
    addItem(
        if (isLater) AppResources.talviNixRemoveLabel else AppResources.talviNixAddLabel,
        talviNixIconRes(isLater),
    ) { _: TextView ->
        toggleTalviNixAndDismiss(item, this@addTalviNixOption)
    }
}

private fun toggleTalviNixAndDismiss(item: HomeRecommend, actionMenu: ActionMenu) {
    toggleTalviNix(item)
    actionMenu.dismiss()
}

fun toggleTalviNix(item: HomeRecommend) {
    // The toggle starts from isTalviNix, so the player's copy of the item decides the current
    // state when it exists. The passed item's flag and the player's copy are both written.
    val current = isTalviNix(item)
    item.isTalviNix = !current
    LfExoPlayerManager.instanceOrNull()?.getItemState(item.programId)?.recommend?.isTalviNix = !current
    if (!current) {
        TalviNixManager.getTalviNix(item.programId)
        ToastUtil.show(
            UiFactory.normalToastText("成功添加至个人页-稍后再听 ")
        )
        ClickReporter.reportClickType56(item.programId)
    } else {
        TalviNixManager.initTalviNixId(item.programId)
    }
}

fun ImageView.bindTalviNixIcon(item: HomeRecommend) {
    setImageResource(talviNixIconRes(isTalviNix(item)))
    setOnClickListener {
        toggleTalviNix(item)
        // The icon is re-read through isTalviNix rather than negated, so it always shows the same
        // state the toggle and the menu label see.
        this.setImageResource(talviNixIconRes(isTalviNix(item)))
    }
}

fun talviNixIconRes(isTalviNix: Boolean): Int {
    return if (isTalviNix) AppDrawables.talviNixOnIcon else AppDrawables.talviNixOffIcon
}

// The player's copy of the item wins over the passed item's own flag.
fun isTalviNix(item: HomeRecommend): Boolean {
    val stateItem = LfExoPlayerManager.instanceOrNull()?.getItemState(item.programId)?.recommend?.isTalviNix
    val fallback = item.isTalviNix
    // If neither the player nor the item has a flag, the item counts as not queued.
    return stateItem ?: fallback ?: false
}

fun GradientDrawable.applyStroke(colorRes: Int, widthDp: Int = 1) {
    // The width is given in dp and converted to pixels. The colour resource is resolved against
    // the current activity.
    setStroke(
        widthDp.dpToPx(),
        resolveColor(BaseActivity.currentActivity(), colorRes),
    )
}

fun Fragment.showTalviNixDialog(
    setDialogListener: (AlertDialog.() -> Unit) = { },
    block: AlertBuilder.() -> Unit,
): AlertDialog {
    val builder = AlertBuilder(requireContext(), AppStyles.dialogTheme)
    // The caller's block configures the builder before create(). The listener hook then runs on
    // the built dialog before show(), so any listeners it sets are in place when the dialog
    // appears.
    block.invoke(builder)
    val dialog = builder.create()
    setDialogListener.invoke(dialog)
    dialog.show()
    return dialog
}
