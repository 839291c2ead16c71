/*
 * Shows three rows, for following the system, light and dark, and marks the one whose mode equals
 * the saved themeMode. Tapping a row calls applyThemeMode, then addThemeOptions, which clears the
 * container and rebuilds the rows from the saved value. applyThemeMode compares the chosen mode
 * with AppCompatDelegate's current default, not with the saved value. When they match, it returns
 * without saving anything; otherwise it saves the mode and posts the actual switch to the main
 * looper.
 */
package app.settings

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.setPageBackground
import app.res.AppColors
import app.res.AppResources
import app.ui.TitleToolbarView
import com.cynolin.laifufm.util.LocalData
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage

class ThemeSettingsPage : LinearLayoutFragment() {

    val itemLazy = lazy { buildItem() }

    override val binding: ToolbarPage get() = itemLazy.value

    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)
        addSpace(16)

        // 主题外观区域
        with(LayoutBuilder) {
            addSection(topMarginDp = 16) {
                addThemeContainer(this)
            }
        }
    }

    private fun addThemeContainer(container: LinearLayout) {
        addThemeOptions(container)
    }

    // 按当前保存的主题模式重新渲染选项
    fun addThemeOptions(container: LinearLayout) {
        // Clearing first makes each call replace the three rows, not add more; every selection
        // rebuilds them this way.
        container.removeAllViews()
        // If the saved value matches none of the three modes, no row is marked.
        val currentMode = LocalData.saveHintFlow.value.themeMode
        with(LayoutBuilder) {
            container.addNavRow(
                AppResources.themeSystem,
                currentMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            ) { selectFollowSystem(container) }
            container.addNavRow(
                AppResources.themeLight,
                currentMode == AppCompatDelegate.MODE_NIGHT_NO
            ) { selectLightMode(container) }
            container.addNavRow(
                AppResources.themeDark,
                currentMode == AppCompatDelegate.MODE_NIGHT_YES
            ) { selectDarkMode(container) }
        }
    }

    // 选择跟随系统模式
    private fun selectFollowSystem(container: LinearLayout) {
        applyThemeMode(
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
        // The rebuild reads the saved mode, so it marks whatever applyThemeMode left saved,
        // including when that method returned early.
        addThemeOptions(container)
    }

    // 选择亮色模式
    private fun selectLightMode(container: LinearLayout) {
        applyThemeMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        addThemeOptions(container)
    }

    // 选择暗色模式
    private fun selectDarkMode(container: LinearLayout) {
        applyThemeMode(
            AppCompatDelegate.MODE_NIGHT_YES
        )
        addThemeOptions(container)
    }

    fun applyThemeMode(mode: Int) {
        val currentMode = AppCompatDelegate.getDefaultNightMode()
        // For example, tapping dark while the default is already MODE_NIGHT_YES does nothing, not
        // even a save.
        if (currentMode == mode) return

        val newMode = mode
        LocalData.updateSaveHint { themeMode = newMode }
        // 在下一次主线程消息循环中切换主题
        Handler(Looper.getMainLooper()).post {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    private fun buildItem(): TitleToolbarView {
        return TitleToolbarView(requireContext(), AppResources.themeTitle, 44)
    }
}
