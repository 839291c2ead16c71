package com.cynolin.laifufm.ui.sidebar

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import appinfo.AppInfo
import appkit.UiDimens
import appkit.loadAvatar
import appkit.sidebarTip
import com.cynolin.laifufm.api.ClickReporter as EventApi
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.custom.CustomHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.ui.web.openTips
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.B_2
import laterlisten.LaterListenStore
import res.Colors
import res.Dimens
import res.Drawables
import app.res.Strings
import tips.TipsStore
import uikit.addSpacer
import uikit.asFloat
import uikit.bold
import uikit.centerText
import uikit.clipRound
import uikit.colorOf
import uikit.doOnInsets
import uikit.dp
import uikit.drawableRes
import uikit.drawablesRelative
import uikit.launchOnState
import uikit.loadImage
import uikit.resolveColor
import uikit.startAct
import uikit.textColorRes
import uikit.textSizeRes
import uikit.textSizeSp

class SidebarFrag : B_2 () {

    override fun LinearLayout.l2() {
        // An existing GradientDrawable is reused, and mutate() keeps the colour and radii from
        // reaching other views that share its state.
        background = ((background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(colorOf(Colors.sidebarBg))
            val radius = 32.dp.asFloat()
            // Radii come in x,y pairs: top-left, top-right, bottom-right, bottom-left. Only the
            // right-hand corners get 32dp, whatever the layout direction.
            setCornerRadii(floatArrayOf(
                0f, 0f,
                radius, radius,
                radius, radius,
                0f, 0f
            ))
        }
        // The top inset becomes top padding so the header sits below the status bar. The bottom is
        // left at 0.
        doOnInsets { setPadding(20.dp, it.top, 20.dp, 0) }

        ///////////////////////////////// 个人信息区
        val header = FrameLayout(context)
        // The height equals the 64dp avatar. The nickname is pinned to the top and the phone to
        // the bottom of this box.
        header.layoutParams = LinearLayout.LayoutParams(-1, 64.dp).apply {
            topMargin = 16.dp
            bottomMargin = 20.dp
        }

        val avatar = ImageView(header.context)
        avatar.layoutParams = FrameLayout.LayoutParams(64.dp, 64.dp)
        avatar.clipRound(64)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        header.addView(avatar)

        val nickname = TextView(header.context)
        nickname.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            // The start margin is the avatar width plus the text gap, so the text begins just past
            // the avatar.
            marginStart = 64.dp + UiDimens.textGap()
            topMargin = 5.dp
        }
        nickname.textSizeSp(20).bold()
        header.addView(nickname)

        val phone = TextView(header.context)
        phone.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            marginStart = 64.dp + UiDimens.textGap()
            bottomMargin = 6.dp
            gravity = Gravity.START or Gravity.BOTTOM
        }
        phone.textColorRes(Colors.textSecondary)
        header.addView(phone)

        val arrow = ImageView(header.context)
        arrow.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        arrow.scaleType = ImageView.ScaleType.CENTER_INSIDE
        arrow.setImageResource(Drawables.arrowEnd)
        header.addView(arrow)

        val userFlow = UserProfile.userState
        // Collection runs only while the view is at least STARTED and starts again on each return
        // to STARTED, so the header shows the latest user.
        launchOnState(viewLifecycleOwner, Lifecycle.State.STARTED) {
            userFlow.collect { user ->
                avatar.loadAvatar(user.info.avatar)
                nickname.text = user.info.nickname
                phone.text = user.info.phoneSafe
            }
        }
        header.setOnClickListener {
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.Profile, null)
        }
        addView(header)

        SectionTitle(Strings.sectionOne)
        menuItem(Drawables.iconCustomHost, Strings.customHost) {
            // Click ids run 1 to 7 in menu order from top to bottom. Reordering items without
            // changing the ids changes what each id reports.
            EventApi.reportSidebarClick(1)
            startAct(this@SidebarFrag, CustomHostAct::class, CustomHostLp(SelectHostLp(true)), null)
        }
        menuItem(Drawables.iconMyRadio, Strings.myRadio) {
            EventApi.reportSidebarClick(2)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.MyRadio, null)
        }

        SectionTitle(Strings.sectionTwo)
        // The row is a FrameLayout so the dot can overlay the menu item. A plain LinearLayout
        // child would stack below it.
        val laterRow = FrameLayout(context)
        laterRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        laterRow.menuItem(Drawables.iconLaterListen, Strings.laterListen) {
            // This row sends a later-listen event as well as its sidebar click.
            EventApi.reportLaterListen(1)
            EventApi.reportSidebarClick(3)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.LaterListen, null)
        }
        // red dot at the end of the row
        val laterDot = View(laterRow.context)
        laterDot.layoutParams = FrameLayout.LayoutParams(8.dp, 8.dp).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val laterDotColor = laterDot.context.resolveColor(Colors.redDot)
        laterDot.background = ((laterDot.background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(laterDotColor)
            setCornerRadius(8.dp.asFloat())
        }
        // With END gravity the dot would sit on the row's end arrow. Shifting it 28dp toward the
        // start places it just before the arrow.
        laterDot.translationX = -28.dp.toFloat()
        val laterDotFlow = LaterListenStore.newDot
        launchOnState(viewLifecycleOwner, Lifecycle.State.STARTED) {
            laterDotFlow.collect { show ->
                laterDot.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
        laterRow.addView(laterDot)
        addView(laterRow)

        menuItem(Drawables.iconAlbum, Strings.album) {
            EventApi.reportSidebarClick(4)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.Album, null)
        }
        menuItem(Drawables.iconMyStar, Strings.myStar) {
            EventApi.reportSidebarClick(5)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.MyStar, null)
        }

        SectionTitle(Strings.sectionThree)
        menuItem(Drawables.iconHistory, Strings.history) {
            EventApi.reportSidebarClick(6)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.History, null)
        }

        val settingRow = FrameLayout(context)
        settingRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        settingRow.menuItem(Drawables.iconSetting, Strings.setting) {
            EventApi.reportSidebarClick(7)
            startAct(this@SidebarFrag, SidebarAct::class, SidebarPage.Setting, null)
            // The settings dot shows only while muteRedDot is true, so opening Setting sets it
            // false and hides the dot.
            LocalData.updateSaveHint { muteRedDot = false }
        }
        // red dot at the end of the row
        val settingDot = View(settingRow.context)
        settingDot.layoutParams = FrameLayout.LayoutParams(8.dp, 8.dp).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val settingDotColor = settingDot.context.resolveColor(Colors.redDot)
        settingDot.background = ((settingDot.background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(settingDotColor)
            setCornerRadius(8.dp.asFloat())
        }
        // Same 28dp shift as the later-listen dot, so both dots line up.
        settingDot.translationX = - 28.dp.toFloat()
        val saveHintFlow = LocalData.saveHintFlow
        launchOnState(viewLifecycleOwner, Lifecycle.State.STARTED) {
            saveHintFlow.collect { hint ->
                settingDot.visibility = if (hint.muteRedDot) View.VISIBLE else View.GONE
            }
        }
        settingRow.addView(settingDot)
        addView(settingRow)

        addSpacer()

        ///////////////////////////////// banner
        val banner = ImageView(context)
        banner.layoutParams = LinearLayout.LayoutParams(-1, 95.dp)
        banner.clipRound(16)
        banner.scaleType = ImageView.ScaleType.CENTER_CROP
        val tipsFlow = TipsStore.tipsFlow
        launchOnState(viewLifecycleOwner, Lifecycle.State.STARTED) {
            tipsFlow.collect { tips ->
                val tip = tips.sidebarTip()
                // With no sidebar tip the banner is GONE. A click listener left from an earlier
                // tip stays attached, but a GONE view gets no clicks.
                banner.visibility = if (tip==null) View.GONE else View.VISIBLE
                if (tip!=null) {
                    banner.loadImage(tip.sidebarUrl)
                    banner.setOnClickListener { openTips("sidebar") }
                }
            }
        }
        addView(banner)

        ///////////////////////////////// version
        val version = TextView(context)
        version.layoutParams = LinearLayout.LayoutParams(-1, -2)
        version.setPadding(version.paddingLeft, 10.dp, version.paddingRight, 45.dp)
        version.centerText()
        version.textSizeRes(Dimens.textSizeSmall).textColorRes(Colors.textHint)
        version.text = "Version  " + AppInfo.versionName()
        addView(version)
    }

    /**
     * Adds a bold title with 20dp above and 8dp below to separate menu groups.
     */
    fun LinearLayout.SectionTitle(titleRes: Int) {
        val title = TextView(context)
        title.layoutParams = LinearLayout.LayoutParams(-1, -2)
        title.setPadding(title.paddingLeft, 20.dp, title.paddingRight, 8.dp)
        title.textSizeRes(Dimens.textSizeSection).textColorRes(Colors.textSecondary).bold()
        title.setText(titleRes)
        addView(title)
    }

    /**
     * This is an extension on ViewGroup so it can add to the sidebar column or to a FrameLayout
     * row that carries a dot. It always adds a full-width item.
     */
    fun ViewGroup.menuItem(iconRes: Int, textRes: Int, onClick: () -> Unit) {
        val item = TextView(context)
        item.layoutParams = LinearLayout.LayoutParams(-1, -2)
        item.setPadding(item.paddingLeft, 12.dp, item.paddingRight, 12.dp)
        item.textSizeRes(Dimens.textSizeItem).bold()
        item.setText(textRes)
        item.compoundDrawablePadding = 8.dp
        item.drawablesRelative(start = item.drawableRes(iconRes), end = item.drawableRes(Drawables.arrowEnd))
        item.setOnClickListener { onClick() }
        addView(item)
    }

}
