/*
 * Holds reusable composable lambdas for the search screen: an empty slot, a 24dp spacer between
 * list items, and content for the subscribe, share and report controls. Because they are vals on
 * an object, each lambda is a single instance shared by every caller.
 */
package app.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.res.AppColors
import app.res.AppDrawables

object SearchScreenComposables {
  val EmptyContentLambda: @Composable () -> Unit = {
    // Empty content
  }

  val ItemSpacerLambda: @Composable LazyItemScope.() -> Unit =
    {
      Spacer(Modifier.height(24.dp))
    }

  /**
   * The RowScope receiver lets this fill a Row-based content slot such as a button's. The
   * subscribed variant shows a tinted icon, and its string is the icon's content description.
   */
  val SubscribedButtonLambda: @Composable RowScope.() -> Unit =
    {
      Icon(
        painterResource(AppDrawables.icSubscribed),
        "已订阅",
        tint = colorResource(AppColors.subscribedIconTint)
      )
    }

  val SubscribeButtonLambda: @Composable RowScope.() -> Unit =
    {
      Text("订阅")
    }

  /**
   * The share and report labels use the menuText color. Their icon counterparts keep the default
   * tint and reuse the same text as their content description.
   */
  val ShareLabelLambda: @Composable () -> Unit =
    {
      Text("分享", color = colorResource(AppColors.menuText))
    }

  val ShareButtonLambda: @Composable () -> Unit =
    {
      Icon(
        painterResource(AppDrawables.icShare),
        "分享"
      )
    }

  val ReportLabelLambda: @Composable () -> Unit =
    {
      Text("举报", color = colorResource(AppColors.menuText))
    }

  val ReportButtonLambda: @Composable () -> Unit =
    {
      Icon(
        painterResource(AppDrawables.icReport),
        "举报"
      )
    }
}
