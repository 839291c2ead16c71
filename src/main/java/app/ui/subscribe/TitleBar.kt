package app.ui.subscribe

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.AppColors
import app.res.AppDrawables

/** The 44dp title row of a Compose second page: a back arrow at the start and the centred [title]. */
@Composable
fun titleBar(title: String) {
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
        Icon(
            painterResource(AppDrawables.backIcon), contentDescription = "返回",
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp).size(35.dp)
                .clickable { dispatcher?.onBackPressed() },
            tint = Color.Unspecified,
        )
        Text(
            title, modifier = Modifier.align(Alignment.Center),
            fontSize = 17.sp, fontWeight = FontWeight.Bold, color = colorResource(AppColors.textPrimary),
        )
    }
}
