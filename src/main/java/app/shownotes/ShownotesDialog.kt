package app.shownotes

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.cynolin.laifufm.R
import app.album.PlayCardController
import app.ui.IconWithLabel
import app.ui.LfTextStyle
import app.lifecycle.fragment.loadHtml
import app.util.ClipboardUtils.openLink
import app.lifecycle.fragment.getColorRes
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.HomeRecommend

/**
 * Shownotes — 节目简介 + 文本图标引用列表
 */
@Composable
fun RenderShownotes(program: HomeRecommend) {
    val programName = program.programName
    val showTime = program.showTime

    // Shownotes body — WebView for HTML rendering
    val isDark = isSystemInDarkTheme()
    // The timeline color follows the system dark theme and is injected into the shownotes CSS by
    // applyTimelineColor.
    val timelineColor = if (isDark) "#C188FF" else "#AA5BFF"
    // The resource color is masked to its low 24 bits to drop alpha, then printed as six uppercase
    // hex digits; for example 0xFF333333 becomes "#333333" and 0xFF0000FF becomes "#0000FF". The
    // result is used as the body text color in the CSS.
    val linkColor = String.format("#%06X", getColorRes(R.color.shownotes_text) and 0xffffff)
    // The shownotes HTML is inserted into the body as is, after the timeline color rewrite; only
    // the replaced string (first) is used. trimIndent strips the shared leading indentation of the
    // template.
    val htmlContent = """
        <!DOCTYPE html>
        <html>
        
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style>
                html,
                body {
                    margin: 0;
                    padding: 0;
                    width: 100%;
                }
        
                body {
                    color: $linkColor;
                    background-color: transparent;
                    font-family: sans-serif;
                    font-size: 16px;
                    margin: 0;
                    padding: 0;
        
                    overflow: hidden;
                    box-sizing: border-box;
                }
        
                p {
                    padding: 0px;
                    margin: 0;
                    font-size: 14px;
                    line-height: 24px;
                    font-family: sans-serif;
                    font-style: normal;
                    font-weight: 400;
                }
        
                ul {
                    margin: 12px;
                    padding-left: 6px;
                    list-style-type: disc;
                }
        
                ul>li {
                    line-height: 20px;
                    margin-bottom: 8px;
                    font-size: 16px;
                    font-family: sans-serif;
                }
        
                ul>li:last-child {
                    margin-bottom: 0;
                }
        
                h1 {
                    margin: 0;
                    padding: 0;
                    font-family: sans-serif;
                }
            </style>
        </head>
        
        <body>
            ${program.shownotes.applyTimelineColor(timelineColor).first}
        </body>
        </html>""".trimIndent()

    // The Column scrolls as a whole, so the WebView's own scroll bars are turned off and the page
    // hides overflow.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Subtitle — shownotes的时间 (showTime)
        if (showTime != null && showTime.isNotBlank()) {
            // The time line is drawn only when showTime is non-null and not blank, so an empty
            // string takes no space.
            Text(
                text = showTime,
                modifier = Modifier.padding(bottom = 6.dp),
                style = LfTextStyle.C1
            )
        }

        // Title — shownotes的名字 (programName)
        Text(
            text = programName,
            style = LfTextStyle.T3
        )

        // Fixed gap between the title and the HTML body.
        Spacer(modifier = Modifier.height(16.dp))

        // WebView for HTML content
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // A transparent WebView background, together with the transparent CSS
                    // background, lets the card's container color show through.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.defaultFontSize = 14
                    settings.javaScriptEnabled = true
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    // A custom client intercepts navigations so that seek links control the player
                    // instead of loading a page.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            val url = request?.url
                            if (url != null && url.scheme == "laifu" && url.host == "player" && url.path == "/seek") {
                                val secondsStr = url.getQueryParameter("seconds")
                                try {
                                    // A missing seconds parameter becomes 0, while a non-numeric
                                    // one throws NumberFormatException, which the catch below
                                    // swallows. For example, seconds=90 gives programCurrentTime
                                    // 90 * 1000L = 90000.
                                    val seconds = secondsStr?.toInt() ?: 0
                                    // copy keeps every other field of the program and only sets
                                    // the start position, in milliseconds as a Long.
                                    val updated = program.copy(programCurrentTime = (seconds * 1000L))
                                    PlayCardController.play(updated, force = true)
                                    // Report program entry due to shownotes jump
                                    ClickReporter.instance.reportProgramEntry(program.programId, seconds)
                                } catch (t: Throwable) {
                                    // 跳转失败时忽略
                                }
                                // Seek links are always consumed, even when parsing or playback
                                // failed, so the WebView never tries to load the custom scheme.
                                return true
                            }
                            // Any other URL gets the default WebViewClient handling.
                            return super.shouldOverrideUrlLoading(view, request)
                        }
                    }
                }
            },
            update = { webView ->
                webView.loadHtml(htmlContent)
            }
        )

        // Gap between the HTML body and the reference list.
        Spacer(modifier = Modifier.height(12.dp))

        // References — 藏在底部
        if (program.refers != null && program.refers.isNotEmpty()) {
            // The "信息来源" header and the rows appear only when refers is non-null and has at least
            // one entry.
            Text(
                text = "信息来源",
                style = LfTextStyle.C1
            )

            for (ref in program.refers) {
                // An entry without a url key is skipped entirely, and the title falls back to the
                // url itself.
                val url = ref["url"] ?: continue
                val title = ref["title"] ?: url
                // The icon name may be null and is passed to IconWithLabel unchanged.
                val iconName = ref["icon"]

                Spacer(modifier = Modifier.height(8.dp))

                // With indication = null the row gives no ripple or press feedback when tapped.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                            openReference(url, title)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is fixed at 20dp and clipped to rounded corners.
                    IconWithLabel(
                        icon = iconName,
                        title = title,
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(12.dp))
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // Long titles are cut to a single line with an ellipsis.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LfTextStyle.C1
                    )
                }

            }

        }
    }

}

/**
 * 把 shownotes 中 .timeline-time 的样式替换为指定颜色，返回替换结果和是否发生了替换
 */
fun String.applyTimelineColor(timelineColor: String): Pair<String, Boolean> {
    // The pattern only matches the six declarations in this exact order with color #007AFF,
    // allowing any whitespace and any letter case. A rule with other values or order is left
    // untouched.
    val regex = Regex(
        "(?s)\\.timeline-time\\s*\\{\\s*color\\s*:\\s*#007AFF\\s*;\\s*font-weight\\s*:\\s*500\\s*;\\s*margin-right\\s*:\\s*8px\\s*;\\s*min-width\\s*:\\s*38px\\s*;\\s*line-height\\s*:\\s*24px\\s*;\\s*text-decoration\\s*:\\s*underline\\s*;\\s*\\}",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    // !important makes the injected color win over other rules that set the color of
    // .timeline-time.
    val replacement = """
.timeline-time {
    color: $timelineColor !important;
    font-weight: 500;
    margin-right: 8px;
    min-width: 38px;
    line-height: 24px;
    text-decoration: underline;
}""".trimIndent()
    // With no match the input comes back unchanged, paired with false.
    if (!regex.containsMatchIn(this)) {
        return this to false
    }
    // Every matching rule in the string is replaced, not only the first one.
    return regex.replace(this, replacement) to true
}

/**
 * Opens the link first, then records the click with the reference title and URL.
 */
private fun openReference(url: String, title: String) {
    url.openLink()
    ClickReporter.shareLinkClick(title, url)
}

/**
 * Shownotes 弹窗
 */
/** The name the program lists (subscribe cards, history and collection) call the dialog by. */
@Composable
fun showShownotesDialog(program: HomeRecommend, onDismiss: () -> Unit) = ShownotesDialog(program, onDismiss)

/**
 * The column is 88% of the dialog window width and 378dp tall. The card takes whatever height is
 * left after the 24dp spacer and the 40dp button, which is 378 - 64 = 314dp.
 */
@Composable
fun ShownotesDialog(program: HomeRecommend, onDismiss: () -> Unit) {
    // Back presses and outside taps reach onDismiss through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        // Custom dialog— centered card layout
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .height(378.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) is what gives the card the 314dp that remains in the column; its
            // container color comes from a color resource.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(getColorRes(R.color.shownotes_background))),
                content = {
                    RenderShownotes(program = program)
                })

            // The gap under the card also dismisses the dialog when tapped, like the close button.
            Spacer(
                modifier = Modifier
                    .height(24.dp)
                    .clickable { onDismiss() }
            )

            // Close button — 40dp circle
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) {
                // The icon is tinted white to show against the dialog scrim rather than against
                // the card.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}
