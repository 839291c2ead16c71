package app.ui

import F.d1_2
import androidx.compose.runtime.Composable
import d0.j

internal object DevToolsComposables {

  /**
   * Fixed labels kept as vals so each slot is one lambda instance.
   */
  val domainLabelSlot: @Composable () -> Unit = { j("自定义 API 根域名") }
  val exampleTextSlot: @Composable () -> Unit = { j("例如 https://test-api.example（不要末尾 /）") }
  val cancelButtonSlot: @Composable d1_2.() -> Unit = { j("取消") }
  val confirmButtonSlot: @Composable d1_2.() -> Unit = { j("确认") }
}
