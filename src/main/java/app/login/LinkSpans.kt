/*
 * Wraps a LinkTarget in a ClickableSpan that calls openLink on that target when tapped.
 */
package app.login

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import app.lifecycle.fragment.getColorRes

import com.cynolin.laifufm.ui.web.LinkTarget

import app.res.AppColors

/**
 * 创建点击后打开对应协议链接的 ClickableSpan。
 */
fun LinkTarget.createLinkSpan(): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(widget: View) {
            this@createLinkSpan.openLink()
        }

        override fun updateDrawState(ds: TextPaint) {
            // Does not call super, so only the text color is set here and the default link
            // underline is not added.
            ds.color = AppColors.textPrimary.getColorRes()
        }
    }
}
