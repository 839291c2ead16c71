package app.lifecycle.fragment

import android.content.Context
import android.widget.Toast
import androidx.annotation.StyleRes
import com.cynolin.laifufm.R
import com.github.dravedor.utils.ui.BaseActivity

/**
 * Anything that can host UI (an activity, a page, a sheet) and hands out its Context.
 */
interface HostContext {
    val hostContext: Context
}

/**
 * A message that knows how to show itself in a host (see app.ui.ToastMessage).
 */
interface ToastUtil {
    fun show(ctx: HostContext)

    companion object {
        /** Shows [toast] in the current activity. */
        @JvmStatic
        fun show(toast: ToastUtil) = toast.show(BaseActivity.currentActivity())
    }
}

/**
 * Gives a loading overlay for a running job: [createSession] shows it in a host, and the session's
 * dismiss hides it again. BaseActivity shows the providers sent through the loading flow.
 */
interface CoroutineContextProvider {
    fun createSession(ctx: HostContext): OverlaySession?

    interface OverlaySession {
        fun dismiss(ctx: HostContext)
    }
}

object DialogHelper {
    /**
     * Look of the bottom sheets (BaseBottomSheetDialog), given once to ThemeProvider.setup.
     * @property color 背景颜色
     * @property cornerRadius 圆角半径 (dp)，默认 24dp
     * @property theme 弹窗主题样式 ID
     * @property lightStatusBars 是否使用浅色状态栏，null 表示不干预
     */
    class DialogStyle(
        val color: Int,
        val cornerRadius: Int = 24,
        @param:StyleRes
        val theme: Int = R.style.BottomSheetTheme,
        val lightStatusBars: Boolean? = null
    )

    /** A plain system toast, for places that have only a Context. */
    @JvmStatic
    @JvmOverloads
    fun toast(ctx: Context, msg: String, short: Boolean = true) {
        Toast.makeText(ctx, msg, if (short) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }
}
