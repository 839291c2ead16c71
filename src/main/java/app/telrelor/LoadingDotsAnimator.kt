/*
 * Shows a string resource on a TextView followed by a cycling run of dots, changing it once per
 * second in a main-thread coroutine. startAnimation cancels any running loop before it launches a
 * new one, so only one loop writes to the view. stopAnimation cancels the loop and leaves the last
 * text in place.
 */
package app.telrelor

import android.widget.TextView
import androidx.annotation.StringRes
import app.lifecycle.fragment.viewString
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingDotsAnimator(
    private val textView: TextView,
    @StringRes private val baseText: Int,
    private val dotCount: Int = 3
) {

    private var animationJob: Job? = null

    /**
     * 启动动画
     */
    fun startAnimation() {
        stopAnimation()

        animationJob =
            MainScope().launch {
                // The prefix is resolved once per start, so a resource or locale change only shows
                // after a restart.
                val prefixText = textView.viewString(baseText)

                var currentDots = 0

                while (true) {
                    val truncatedDots = ".".repeat(currentDots)
                    val fullText = "$prefixText$truncatedDots"

                    textView.text = fullText
                    // With dotCount 3 the dots run 0, 1, 2, 3 and then back to 0.
                    currentDots = (currentDots + 1) % (dotCount + 1)

                    delay(1000)
                }
            }
    }

    /**
     * 停止动画
     */
    fun stopAnimation() {
        animationJob?.cancel()
        animationJob = null
    }
}
