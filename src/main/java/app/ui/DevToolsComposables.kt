/*
 * Holds fixed Chinese text slots for a dialog that asks for a custom API root domain. The slots
 * are a label, an example without a trailing slash, and the cancel and confirm button contents.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DevToolsComposables {

  val domainLabelSlot: @Composable () -> Unit = { Text("自定义 API 根域名") }
  val exampleTextSlot: @Composable () -> Unit = { Text("例如 https://test-api.example（不要末尾 /）") }
  val cancelButtonSlot: @Composable RowScope.() -> Unit = { Text("取消") }
  val confirmButtonSlot: @Composable RowScope.() -> Unit = { Text("确认") }
}
