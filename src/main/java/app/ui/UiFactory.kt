/*
 * Collects helpers for building toasts, creating an empty-state view, loading images and styling
 * text views as buttons. The toast builders only construct ToastMessage objects, which do nothing
 * until show is called. They differ only in the flags passed, which decide text source and
 * vibration. The styling extensions share one pattern: reuse or create a GradientDrawable, mutate
 * it, then set its color and a 32dp corner radius.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextSizeRes
import com.bumptech.glide.Glide
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes

// UI 工厂：生产各种视图和工具实体
object UiFactory {

//Toast

/**
 * 普通 Toast
 * @param messageResId 字符串 ID
 * @param isShort 是否短时间显示
 * @return ToastUtil 实例
 */
fun normalToast(
    @StringRes messageResId: Int,
    isShort: Boolean = true
): ToastUtil {
    // errorStyle is false, so this toast vibrates when shown.
    return ToastMessage(
        messageRes = messageResId,
        isShort = isShort,
        errorStyle = false,
        isPersistent = false
    )
}

/**
 * 普通 Toast（文本）
 * @param messageText 显示文本
 * @param isShort 是否短时间显示
 * @return ToastUtil 实例
 */
fun normalToastText(
    messageText: String,
    isShort: Boolean = true
): ToastUtil {
    // Same as normalToast, but with literal text. Because message is set, messageRes is never
    // read.
    return ToastMessage(
        message = messageText,
        isShort = isShort,
        errorStyle = false,
        isPersistent = false
    )
}

/**
 * 错误式 Toast
 * @param messageResId 字符串 ID
 * @param isShort 是否短时间显示
 * @return ToastUtil 实例
 */
fun errorToast(
    @StringRes messageResId: Int,
    isShort: Boolean = true,
    isPersistent: Boolean = false
): ToastUtil {
    // An error toast vibrates only when isPersistent is true. With the default false, it shows
    // silently.
    return ToastMessage(
        messageRes = messageResId,
        isShort = isShort,
        errorStyle = true,
        isPersistent = isPersistent
    )
}

/**
 * 错误式 Toast（文本）
 * @param messageText 显示文本
 * @param isShort 是否短时间显示
 * @return ToastUtil 实例
 */
fun errorToastWithText(
    messageText: String,
    isShort: Boolean = true,
    isPersistent: Boolean = false
): ToastUtil {
    // Same behavior as errorToast, but it takes literal text instead of a resource id.
    return ToastMessage(
        message = messageText,
        isShort = isShort,
        errorStyle = true,
        isPersistent = isPersistent
    )
}

/**
 * 错误式 Toast（文本）
 * @param messageText 显示文本
 * @param isShort 是否短时间显示
 * @return ToastUtil 实例
 */
fun errorToastText(
    messageText: String,
    isShort: Boolean = true
): ToastUtil {
    // Same as errorToastWithText with isPersistent fixed to false, so this toast never vibrates.
    return ToastMessage(
        message = messageText,
        isShort = isShort,
        errorStyle = true,
        isPersistent = false
    )
}

//Empty View

/**
 * 创建空白页视图
 *
 * 空白页包含：
 * - 缩略图（48dp）
 * - 文字提示
 *
 * @param textResId 文字字符串 ID
 * @param imageResId 图片资源 ID
 * @param bottomPadding 底部留白高度（单位：dp）
 * @return 创建的空白页视图
 */
fun Context.createEmptyView(
    @StringRes textResId: Int,
    @DrawableRes imageResId: Int,
    bottomPadding: Int
): View {
    // The container starts GONE, so the caller must set it to VISIBLE when the content is empty.
    val container = LinearLayout(this).apply {
        visibility = View.GONE
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // Only the bottom padding changes. bottomPadding is in dp and is converted here, and the
        // other sides keep their existing values.
        setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            bottomPadding.dpToPx()
        )
    }

    val imageView = ImageView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            48.dpToPx(),
            48.dpToPx()
        ).apply {
            // This leaves a 24dp gap between the 48dp icon and the text below it.
            bottomMargin = 24.dpToPx()
        }
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(imageResId)
        // The icon is tinted with the same emptyHint color used for the text, so both always
        // match.
        imageTintList = ColorStateList.valueOf(AppColors.emptyHint.getColorRes())
    }
    container.addView(imageView)

    val textView = TextView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setText(textResId)
        setTextSizeRes(DimenRes.bodyTextSize).setTextColorRes(AppColors.emptyHint)
    }
    container.addView(textView)

    return container
}

//Image Load

fun ImageView.loadImage(url: String?) {
    // loadImage and loadThumbnail both go through BitmapSaver and differ only in the placeholder
    // they pass.
    BitmapSaver.load(
        this@loadImage,
        url,
        AppDrawables.imagePlaceholder
    )
}

fun ImageView.loadThumbnail(url: String?) {
    BitmapSaver.load(
        this@loadThumbnail,
        url,
        AppDrawables.thumbnailPlaceholder
    )
}

fun ImageView.loadPicture(url: String?) {
    // Unlike the two helpers above, this calls Glide directly. Glide.with(this) ties the request
    // to the view's lifecycle.
    Glide.with(this)
        .load(url)
        .placeholder(AppDrawables.thumbnailPlaceholder)
        .into(this)
}

//Style

fun TextView.styleAsButton() {
    gravity = Gravity.CENTER

    setTextSizeRes(DimenRes.bodyTextSize)

    setTextColorRes(AppColors.buttonText)

    setBold()

    // The color is resolved through the view's context at call time, so it follows that context's
    // current theme.
    val bgColor = context.resolveColor(AppColors.buttonBackground)

    // mutate keeps this button's color change from reaching other views that share the same
    // drawable state.
    val drawable = (background as? GradientDrawable)
        ?: GradientDrawable()
    drawable.mutate()
    drawable.setColor(bgColor)
    drawable.cornerRadius = (32).dpToPx().asFloat()
    background = drawable
}

fun TextView.setToggleStyle(isSelected: Boolean) {
    // A selected toggle uses selectedBackground. An unselected one uses the same background as
    // styleAsButton.
    val targetColor = if (isSelected) context.resolveColor(AppColors.selectedBackground) else context.resolveColor(AppColors.buttonBackground)

    val drawable = (background as? GradientDrawable)
        ?: GradientDrawable()

    drawable.mutate()

    drawable.setColor(targetColor)

    drawable.cornerRadius = (32).dpToPx().asFloat()

    background = drawable

    // A selected toggle stops taking taps, so tapping the current choice does nothing. Calling
    // this again with false makes it clickable again.
    isClickable = !isSelected
}

/**
 * Behaves exactly like setToggleStyle: same colors, same 32dp radius and the same clickable rule.
 */
fun TextView.setPillStyle(isSelected: Boolean) {
    val targetColor = if (isSelected) context.resolveColor(AppColors.selectedBackground) else context.resolveColor(AppColors.buttonBackground)

    val drawable = (background as? GradientDrawable)
        ?: GradientDrawable()

    drawable.mutate()

    drawable.setColor(targetColor)

    drawable.cornerRadius = (32).dpToPx().asFloat()

    background = drawable

    isClickable = !isSelected
}
}
