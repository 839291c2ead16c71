/*
 * Shows two pieces of screen content: a horizontally scrolling row of host avatars with labels,
 * and a column of sample questions under an optional banner. Both draw only what they are passed
 * and report taps through callbacks, keeping no state of their own. A host tap always reaches
 * onClickHost. A question tap reaches onClickFewshot only when
 * CreateProgramViewModel.validatePending() returns false, and a banner tap goes straight to
 * NewYearShare.
 */
package app.host

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import app.res.AppColors
import app.res.AppDrawables
import app.ui.AppLogger
import com.cynolin.laifufm.ui.web.NewYearShare
import com.cynolin.laifufm.util.HostInfo
import com.cynolin.laifufm.util.PageMeta2
import com.cynolin.laifufm.util.TipsItem
import coil3.compose.AsyncImage

/**
 * 主持人横向选择
 */
@Composable
fun HostSelectorRow(
    hostList: List<HostInfo>,
    pageMeta2: PageMeta2,
    onClickHost: (HostInfo) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Each item is keyed by hostKey. Lazy lists need unique keys, so two hosts with the same
        // type and id in one list are not allowed.
        items(
            count = hostList.size,
            key = { index -> hostKey(index, hostList[index]) }
        ) { index ->
            val item = hostList[index]
            // The fixed 64dp width matches the avatar size. Making the whole column clickable
            // means a tap on either the picture or the label reports the same host.
            Column(
                modifier = Modifier
                    .width(64.dp)
                    .clickable { onClickHost(item) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = false
                ) {
                    // This sits in the composable body, so it logs again every time this item
                    // recomposes, not only the first time.
                    AppLogger.logInfo("devlog","创建主持人的链接："+item.headUrl)
                     // Clipping a 64dp square with a 32dp corner radius gives a circle. Loading
                     // and failed images both show the same placeholder drawable.
                     AsyncImage(
                         model = item.headUrl,
                         contentDescription = item.name,
                         modifier = Modifier
                             .size(64.dp)
                             .clip(RoundedCornerShape(32.dp)),
                         placeholder = painterResource(AppDrawables.avatarPlaceholder),
                         error = painterResource(AppDrawables.avatarPlaceholder),
                         contentScale = ContentScale.Crop
                     )

                    // The badge is drawn in the Box's top-end corner over the avatar only while
                    // uiSelect is true.
                    if (item.uiSelect) {
                        Image(
                            painter = painterResource(AppDrawables.hostSelectedBadge),
                            contentDescription = "selected",
                            modifier = Modifier
                                .size(24.dp)
                                .align(Alignment.TopEnd)
                        )
                    }
                }
                Text(
                    text = when {
                        // isEmpty is checked first, so an empty slot shows the create text even if
                        // isCompleted is also true. Only non-empty, non-completed hosts get the
                        // unfinished label.
                        item.isEmpty -> pageMeta2.createHostText
                        item.isCompleted -> item.name
                        else -> pageMeta2.unfishedHostName
                    },
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .height(40.dp),
                    color = if (item.isCompleted || item.isEmpty) colorResource(AppColors.hostNameText) else colorResource(AppColors.hostNameUnfinished),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}
/**
 * Builds the key from the host type's rawType and the hostId, so a rawType of 1 with a hostId of 7
 * gives "1_7". The list position plays no part, so keys stay stable when items move.
 */
private fun hostKey(index: Int, item: HostInfo): Any {
    return "${item.uiHostType.rawType}_${item.hostId}"
}

/**
 * 示例问题
 */
@Composable
fun FewshotRow(
    fewshots: List<String>,
    item: TipsItem?,
    onClickFewshot: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // The banner appears only when a TipsItem is given. Its tap opens the share flow with
        // source "create" and does not call onClickFewshot.
        item?.let { it ->
            AsyncImage(
                model = it.createProgramUrl,
                contentDescription = "banner",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(108.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        NewYearShare.openWithSource("create")
                    },
                contentScale = ContentScale.Crop
            )
        }
        Text(
            text = "试试下面的问题吧",
            color = colorResource(AppColors.textPrimary),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // Adds one rounded, tappable card per question, in list order. With an empty list, only
        // the header and any banner are shown.
        fewshots.forEach { q ->
            Text(
                text = q,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colorResource(AppColors.fewshotBackground))
                    .clickable {
                        // The tap is dropped whenever validatePending() returns true.
                        if (!CreateProgramViewModel.validatePending()) {
                            onClickFewshot(q)
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = colorResource(AppColors.textPrimary),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
