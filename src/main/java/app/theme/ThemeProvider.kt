package app.theme

import android.app.Application
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import app.lifecycle.fragment.DialogHelper
import app.lifecycle.fragment.appContext
import com.cynolin.laifufm.R
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.LaunchNavigator

/**
 * The app's look and its router, set once by [setup] from the Application.
 */
object ThemeProvider {

    /** Colours (colour resources), the dialog theme, the copy hint and the font. */
    class ThemeConfig(
        @param:ColorRes val primary: Int,
        @param:ColorRes val secondary: Int,
        @param:ColorRes val background: Int,
        @param:StyleRes private val dialogThemeRes: Int = 0,
        @param:StringRes private val copyHint: Int = 0,
        @param:ColorRes private val divider: Int = R.color.divider,
        @param:FontRes val fonts: Int = 0,
    ) {
        /** Theme of alert dialogs; 0 takes the activity's default alert theme. */
        fun dialogTheme(): Int = dialogThemeRes

        /** Text shown after copying; 0 shows nothing. */
        fun copyHintRes(): Int = copyHint

        fun dividerColor(): Int = appContext.getColor(divider)
    }

    /** Page and toolbar backgrounds, toolbar text sizes, the back icon and the toolbar height (dp). */
    class ThemeSizes(
        @param:ColorRes val pageBackground: Int,
        @param:ColorRes val toolbarBackground: Int,
        @param:DimenRes val titleTextSize: Int,
        @param:DimenRes val textSize: Int,
        @param:DrawableRes val backIcon: Int,
        val toolbarHeight: Int,
    )

    /** Fragment transition animations; 0 is none. */
    class ThemeInsets(
        val enter: Int = 0,
        val exit: Int = 0,
        val popEnter: Int = 0,
        val popExit: Int = 0,
    )

    /** Colours and sizes of toolbar texts. */
    class TextStyle(val color: Int, val titleColor: Int, val size: Int, val titleSize: Int)

    /** The accent colour (colour resource). */
    class Colors(val accent: Int)

    /** Tint of the back icon (colour resource). */
    class Palette(private val iconTint: Int) {
        fun styleRes(): Int = iconTint
    }

    private lateinit var theme: ThemeConfig
    lateinit var sizes: ThemeSizes
        private set
    lateinit var animations: ThemeInsets
        private set
    lateinit var navigator: LaunchNavigator
        private set
    lateinit var text: TextStyle
        private set
    lateinit var colors: Colors
        private set
    lateinit var palette: Palette
        private set

    var debug: Boolean = false
        private set

    fun current(): ThemeConfig = theme

    fun setup(
        application: Application,
        debug: Boolean,
        theme: ThemeConfig,
        config: BaseActivity.Config,
        dialogStyle: DialogHelper.DialogStyle,
        navigator: LaunchNavigator,
        sizes: ThemeSizes,
        animations: ThemeInsets,
    ) {
        app.lifecycle.fragment.application = application
        this.debug = debug
        this.theme = theme
        this.sizes = sizes
        this.animations = animations
        this.navigator = navigator
        text = TextStyle(theme.secondary, theme.secondary, sizes.textSize, sizes.titleTextSize)
        colors = Colors(theme.primary)
        palette = Palette(theme.secondary)
        BaseBottomSheetDialog.dialogBehavior = dialogStyle
        BaseActivity.install(application, config)
    }
}
