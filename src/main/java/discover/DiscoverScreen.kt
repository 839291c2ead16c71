package discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import app.ui.LfColor
import app.ui.LfTextStyle
import app.ui.PageId
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.home.discover.DiscoverSecondListLp
import com.cynolin.laifufm.ui.home.discover.HotAlbumLp
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.cynolin.laifufm.util.DiscoverAlbumSection
import com.cynolin.laifufm.util.DiscoverBannerItem
import com.cynolin.laifufm.util.DiscoverBannerSection
import com.cynolin.laifufm.util.DiscoverMainResp
import com.cynolin.laifufm.util.DiscoverProgramSection
import com.cynolin.laifufm.util.DiscoverSceneCategoryItem
import com.cynolin.laifufm.util.DiscoverSceneCategorySection
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.SecondPageParam
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.Navigator
import app.album.openShareLanding
import app.ui.subscribe.ProgramItemForDiscover
import app.res.AppColors
import app.res.AppDrawables
import app.lifecycle.fragment.ActivityUtils

// Section types of the discover tab, also passed on to the second list page
private const val DISCOVER_EXCELLENT = 1001
private const val DISCOVER_CREATION_EXCELLENT = 1002
private const val DISCOVER_ALL_LISTEN = 1003
private const val DISCOVER_SCENE = 1004

@Composable
fun discoverAllTabContent(resp: DiscoverMainResp) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LfColor.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(32.dp)
    ) {
        // Sections appear in this order, with a 32dp gap between each pair of sections that draw
        // something.
        sceneCategoryContainer(resp.sceneCategorys)

        everybodyListenContainer(resp.allListenPrograms, DISCOVER_ALL_LISTEN)

        bannerContainer(resp.banner)

        creationExcellentContainer(resp.creationExcellentPrograms)

        excellentContainer(resp.excellentPrograms)

        hotAlbumContainer(resp.hotAlbums)

        // The spacedBy gap also applies before this spacer, giving 32dp plus 16dp below the last
        // section.
        Spacer(
            modifier = Modifier.height(
                16.dp,
            )
        )
    }
}

@Composable
private fun hotAlbumContainer(data: DiscoverAlbumSection) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        sectionTitleRow(title = data.title, hasMore = data.hasMore) {
            openHotAlbumPage()
        }
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null list still shows the title row above an empty strip.
            val list = data.items ?: listOf()
            // albumId is the LazyRow key, so it must be unique within the list. Compose throws on
            // duplicate keys.
            items(
                list,
                key = {
                    it.albumId
                }
            )
            {
                Column(
                    modifier = Modifier
                        .size(116.dp, 192.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    AsyncImage(
                        model = it.albumCoverThumbnail,
                        contentDescription = "",
                        modifier = Modifier
                            .size(116.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable {
                                openShareLanding(AlbumLp(it.albumId, false, -1))
                            }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = it.albumName ?: "",
                        fontWeight = FontWeight.Light,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LfTextStyle.B1,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = it.albumIntro ?: "",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = LfTextStyle.C1,
                    )
                }
            }
        }
    }
}

private fun openHotAlbumPage() {
    ClickReporter.instance.reportDiscoverTabClick(4, null)
    Navigator.navigate(BaseActivity.currentActivity(), ComposeLpWrap(HotAlbumLp()))
}

@Composable
private fun excellentContainer(data: DiscoverProgramSection) {
    // Excellent programs reuse the shared program section, differing only in type.
    everybodyListenContainer(data, DISCOVER_EXCELLENT)
}

@Composable
private fun everybodyListenContainer(data: DiscoverProgramSection?, type: Int) {
    // Returning before any layout hides the whole section, title included, when there are no
    // items. The parent's spacedBy then adds no gap for it.
    if (data == null || data.items.isNullOrEmpty()) {
        return;
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        sectionTitleRow(title = data.title, hasMore = data.hasMore) {
            openSecondListPage(type)
        }

        // Each item's click reports under this section's type.
        data.items.forEach {
            ProgramItemForDiscover(it) {
                reportRecommendClick(type, it)
            }
        }
    }
}

private fun reportRecommendClick(type: Int, recommend: HomeRecommend) {
    // Each section type maps to its own play-click tag. Types outside these three report nothing.
    if (type == DISCOVER_CREATION_EXCELLENT) {
        ClickReporter.instance.reportPlayClick(
            recommend.programId,
            PageId.DiscoverTab,
            "discover_create_selected"
        )
    }
    if (type == DISCOVER_ALL_LISTEN) {
        ClickReporter.instance.reportPlayClick(
            recommend.programId,
            PageId.DiscoverTab,
            "discover_all_listen"
        )
    }
    if (type == DISCOVER_EXCELLENT) {
        ClickReporter.instance.reportPlayClick(
            recommend.programId,
            PageId.DiscoverTab,
            "discover_selected"
        )
    }
}

private fun openSecondListPage(type: Int) {
    // Only these two types send a tab-click report. DISCOVER_EXCELLENT, and any other type, goes
    // straight to the page without one.
    when (type) {
        DISCOVER_CREATION_EXCELLENT -> {
            ClickReporter.instance.reportDiscoverTabClick(5, null)
        }

        DISCOVER_ALL_LISTEN -> {
            ClickReporter.instance.reportDiscoverTabClick(3, null)
        }
    }
    // The section type is passed through so the second list page knows which list to load.
    Navigator.navigate(
        BaseActivity.currentActivity(), ComposeLpWrap(
            DiscoverSecondListLp(
                SecondPageParam(type)
            )
        )
    )
}

@Composable
private fun creationExcellentContainer(data: DiscoverProgramSection) {
    // Creation programs reuse the shared program section. Their type selects their report tag and
    // second page.
    everybodyListenContainer(data, DISCOVER_CREATION_EXCELLENT)
}

@Composable
private fun bannerContainer(data: DiscoverBannerSection) {
    val list = data.items ?: listOf()
    if (list.isNotEmpty()) {
        // Only the first banner is shown. A null or empty list draws nothing and takes no gap in
        // the parent column.
        val it = list.first()
        AsyncImage(
            model = it.imageUrl,
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable {
                    onBannerClick(it)
                },
            contentScale = ContentScale.Crop
        )
    }
}

private fun onBannerClick(it: DiscoverBannerItem) {
    // Every banner tap is reported, even when its route target is not handled below.
    ClickReporter.instance.reportDiscoverTabClick(2, it.bannerId)
    // Only this exact route target opens a page. Any other banner just reports the tap and does
    // nothing else.
    if (it.routeTarget == "laifu://app?type=create_speaker") {
        // runCatching turns a failure to get the top activity into null, so the tap is dropped
        // instead of crashing.
        val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
        activity?.runOnUiThread {
            ActivityUtils.startActivity(activity, CustomHostAct::class, null, null)
        }
    }
}

@Composable
private fun sectionTitleRow(
    title: String,
    hasMore: Boolean,
    onClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = LfTextStyle.T1,
        )
        // The link is only drawn when hasMore is true, so onClick never runs otherwise.
        if (hasMore) {
            Row(modifier = Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "查看全部", color = colorResource(AppColors.textSecondary), style = LfTextStyle.C1)
                Icon(
                    painter = painterResource(AppDrawables.arrowRight),
                    contentDescription = "",
                    tint = colorResource(AppColors.textSecondary),
                )
            }
        }
    }
}

@Composable
private fun sceneCategoryContainer(data: DiscoverSceneCategorySection) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        val list = data.items ?: listOf()
        // Items are laid out two per row. For 5 items the rows hold (0,1), (2,3) and (4, spacer).
        // An empty list gives the range 0..-1, so no rows are drawn.
        for (i in 0..list.lastIndex step 2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                sceneCategoryItemView(modifier = Modifier.weight(1f), list[i])
                if (i + 1 < list.size) {
                    sceneCategoryItemView(modifier = Modifier.weight(1f), list[i + 1])
                } else {
                    // With an odd count, the spacer takes the second weight so the last item keeps
                    // half the width instead of stretching across the row.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun sceneCategoryItemView(modifier: Modifier = Modifier, data: DiscoverSceneCategoryItem) {
    Box(
        modifier = modifier
            .background(LfColor.card, RoundedCornerShape(16.dp))
            .height(80.dp)
            .clickable {
                openSceneCategoryPage(data)
            }
    ) {
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp)) {
            Text(text = data.title, style = LfTextStyle.T2)
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).background(LfColor.accent, CircleShape))
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = data.desc, style = LfTextStyle.C2)
            }
        }
        AsyncImage(
            model = data.icon,
            contentDescription = "",
            modifier = Modifier.align(Alignment.CenterEnd).size(48.dp).padding(2.dp)
        )
    }
}

private fun openSceneCategoryPage(data: DiscoverSceneCategoryItem) {
    // The tap is reported with the category's own type. The second page gets DISCOVER_SCENE
    // together with that type.
    ClickReporter.instance.reportDiscoverTabClick(1, data.type)
    Navigator.navigate(
        BaseActivity.currentActivity(),
        ComposeLpWrap(DiscoverSecondListLp(SecondPageParam(DISCOVER_SCENE, data.type)))
    )

}
