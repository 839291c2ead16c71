/*
 * Builds the sidebar drawer's whole view tree in code: a profile header, three titled groups of
 * menu rows, two rows carrying a red dot, a banner and a version footer. setupLayout runs once on
 * the fragment's LinearLayout and appends every child in display order, using SectionTitle and
 * menuItem to make the repeated titles and rows. Four flows (user profile, the red-dot status for
 * the later-listen row, the save hint and the tips map) are collected while the view lifecycle is
 * at least STARTED. Each collector updates views it captured when they were created. Menu clicks
 * report a numbered event and then open a page.
 */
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
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.playlist.TalviNixManager
import app.telrelor.TipsHelper
import app.ui.findNewYearBannerTip
import app.ui.UiFactory.loadImage
import app.util.DeviceInfo
import androidx.core.view.WindowInsetsCompat
import appkit.UiDimens
import com.cynolin.laifufm.api.ClickReporter as EventApi
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.custom.CustomHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.ui.web.NewYearShare
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.LinearLayoutFragment
import res.Colors
import res.Dimens
import res.Drawables
import app.res.Strings

class SidebarFrag : LinearLayoutFragment() {

    override fun LinearLayout.setupLayout() {
        // Reuses the current background if it is already a GradientDrawable, else makes a new one;
        // mutate() keeps these color and radius changes off any state the drawable may share with
        // other users.
        background = ((background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(getColorRes(Colors.sidebarBg))
            val radius = 32.dpToPx().asFloat()
            // The array holds x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two right-hand corners are rounded, by 32dp, and the left
            // edge stays square.
            setCornerRadii(floatArrayOf(
                0f, 0f,
                radius, radius,
                radius, radius,
                0f, 0f
            ))
        }
        // Horizontal padding stays at a fixed 20dp and bottom padding at 0; only the top padding
        // follows the system-bar inset, so the header sits below the status bar.
        listenInsets(false, WindowInsetsCompat.Type.systemBars()) { setPadding(20.dpToPx(), it.top, 20.dpToPx(), 0) }

        ///////////////////////////////// 个人信息区
        val header = FrameLayout(context)
        // The 64dp height matches the avatar, and the nickname, phone and arrow are placed inside
        // that same box by FrameLayout gravity and margins.
        header.layoutParams = LinearLayout.LayoutParams(-1, 64.dpToPx()).apply {
            topMargin = 16.dpToPx()
            bottomMargin = 20.dpToPx()
        }

        val avatar = ImageView(header.context)
        avatar.layoutParams = FrameLayout.LayoutParams(64.dpToPx(), 64.dpToPx())
        avatar.roundCorners(64)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        header.addView(avatar)

        val nickname = TextView(header.context)
        nickname.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            // The start margin is the 64dp avatar width plus the text gap, so the text begins just
            // after the avatar; the phone view below uses the same offset so the two lines align.
            marginStart = 64.dpToPx() + resources.getDimensionPixelSize(UiDimens.textGap)
            topMargin = 5.dpToPx()
        }
        nickname.setTextSizeSp(20).setBold()
        header.addView(nickname)

        val phone = TextView(header.context)
        phone.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            marginStart = 64.dpToPx() + resources.getDimensionPixelSize(UiDimens.textGap)
            bottomMargin = 6.dpToPx()
            // Bottom gravity with a 6dp margin puts the phone line near the bottom of the 64dp
            // header, while the nickname keeps the default top gravity with a 5dp margin.
            gravity = Gravity.START or Gravity.BOTTOM
        }
        phone.setTextColorRes(Colors.textSecondary)
        header.addView(phone)

        val arrow = ImageView(header.context)
        arrow.layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        arrow.scaleType = ImageView.ScaleType.CENTER_INSIDE
        arrow.setImageResource(Drawables.arrowEnd)
        header.addView(arrow)

        val userFlow = UserProfile.userState
        // Collection is bound to viewLifecycleOwner rather than the fragment, so it stops when the
        // view leaves STARTED and does not write to views from a destroyed layout.
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            userFlow.collect { user ->
                avatar.loadImage(user.info.avatar)
                nickname.text = user.info.nickname
                phone.text = user.info.phoneSafe
            }
        }
        header.setOnClickListener {
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.Profile, null)
        }
        addView(header)

        // Click reports are numbered 1 to 7 in the order the rows appear, from custom host down to
        // settings.
        SectionTitle(Strings.sectionOne)
        menuItem(Drawables.iconCustomHost, Strings.customHost) {
            EventApi.reportSidebarClick(1)
            ActivityUtils.startActivity(requireContext(), CustomHostAct::class, CustomHostLp(SelectHostLp(true)), null)
        }
        menuItem(Drawables.iconMyRadio, Strings.myRadio) {
            EventApi.reportSidebarClick(2)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.MyRadio, null)
        }

        SectionTitle(Strings.sectionTwo)
        // A FrameLayout wraps the row so the red dot can be stacked on top of the menu text;
        // menuItem adds to whatever ViewGroup it is called on.
        val laterRow = FrameLayout(context)
        laterRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        laterRow.menuItem(Drawables.iconLaterListen, Strings.laterListen) {
            EventApi.reportLaterListen(1)
            EventApi.reportSidebarClick(3)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.LaterListen, null)
        }
        // red dot at the end of the row
        val laterDot = View(laterRow.context)
        // An 8dp square with an 8dp corner radius draws as a full circle, since the radius is at
        // least half the side.
        laterDot.layoutParams = FrameLayout.LayoutParams(8.dpToPx(), 8.dpToPx()).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val laterDotColor = laterDot.context.resolveColor(Colors.redDot)
        laterDot.background = ((laterDot.background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(laterDotColor)
            setCornerRadius(8.dpToPx().asFloat())
        }
        // END gravity would place the dot on the row's trailing arrow; shifting it 28dp toward the
        // start puts it just before the arrow.
        laterDot.translationX = -28.dpToPx().toFloat()
        val laterDotFlow = TalviNixManager.talviNixStatus
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // The dot is shown only while the status is true and uses GONE otherwise.
            laterDotFlow.collect { show ->
                laterDot.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
        laterRow.addView(laterDot)
        addView(laterRow)

        menuItem(Drawables.iconAlbum, Strings.album) {
            EventApi.reportSidebarClick(4)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.Album, null)
        }
        menuItem(Drawables.iconMyStar, Strings.myStar) {
            EventApi.reportSidebarClick(5)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.MyStar, null)
        }

        SectionTitle(Strings.sectionThree)
        menuItem(Drawables.iconHistory, Strings.history) {
            EventApi.reportSidebarClick(6)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.History, null)
        }

        val settingRow = FrameLayout(context)
        settingRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        settingRow.menuItem(Drawables.iconSetting, Strings.setting) {
            EventApi.reportSidebarClick(7)
            ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.Setting, null)
            // The flag is cleared after the settings page is started; the collector below shows
            // the dot only while muteRedDot is true.
            LocalData.updateSaveHint { muteRedDot = false }
        }
        // red dot at the end of the row
        val settingDot = View(settingRow.context)
        settingDot.layoutParams = FrameLayout.LayoutParams(8.dpToPx(), 8.dpToPx()).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val settingDotColor = settingDot.context.resolveColor(Colors.redDot)
        // Built the same way as the later-listen dot: an 8dp circle in the red-dot color, offset
        // 28dp from the end.
        settingDot.background = ((settingDot.background as? GradientDrawable) ?:
        GradientDrawable()).apply {
            mutate()
            setColor(settingDotColor)
            setCornerRadius(8.dpToPx().asFloat())
        }
        settingDot.translationX = - 28.dpToPx().toFloat()
        val saveHintFlow = LocalData.saveHintFlow
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            saveHintFlow.collect { hint ->
                settingDot.visibility = if (hint.muteRedDot) View.VISIBLE else View.GONE
            }
        }
        settingRow.addView(settingDot)
        addView(settingRow)

        // The menu rows are added before this call and the banner and version footer after it.
        addWeightedSpace()

        ///////////////////////////////// banner
        val banner = ImageView(context)
        banner.layoutParams = LinearLayout.LayoutParams(-1, 95.dpToPx())
        banner.roundCorners(16)
        banner.scaleType = ImageView.ScaleType.CENTER_CROP
        val tipsFlow = TipsHelper.tipsMapFlow
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            tipsFlow.collect { tips ->
                val tip = tips.findNewYearBannerTip()
                // With no matching tip the banner is GONE, so it takes no space and cannot be
                // clicked.
                banner.visibility = if (tip==null) View.GONE else View.VISIBLE
                if (tip!=null) {
                    banner.loadImage(tip.sidebarUrl)
                    // The listener is set again on each emission that has a tip; an emission with
                    // no tip leaves the old listener in place but hides the view.
                    banner.setOnClickListener { NewYearShare.openWithSource("sidebar") }
                }
            }
        }
        addView(banner)

        ///////////////////////////////// version
        val version = TextView(context)
        version.layoutParams = LinearLayout.LayoutParams(-1, -2)
        version.setPadding(version.paddingLeft, 10.dpToPx(), version.paddingRight, 45.dpToPx())
        version.centerTextGravity()
        version.setTextSizeRes(Dimens.textSizeSmall).setTextColorRes(Colors.textHint)
        // Two spaces separate the label from the version name returned by DeviceInfo.
        version.text = "Version  " + DeviceInfo.getVersionName()
        addView(version)
    }

    /**
     * Appends one full-width bold header to the receiver; the 20dp top padding separates groups
     * and the 8dp bottom padding keeps the title close to its rows.
     */
    fun LinearLayout.SectionTitle(titleRes: Int) {
        val title = TextView(context)
        title.layoutParams = LinearLayout.LayoutParams(-1, -2)
        title.setPadding(title.paddingLeft, 20.dpToPx(), title.paddingRight, 8.dpToPx())
        title.setTextSizeRes(Dimens.textSizeSection).setTextColorRes(Colors.textSecondary).setBold()
        title.setText(titleRes)
        addView(title)
    }

    /**
     * Makes one clickable row as a single TextView: the icon and a trailing arrow are relative
     * compound drawables, so they swap sides in right-to-left layouts, and 12dp vertical padding
     * sets the touch height.
     */
    fun ViewGroup.menuItem(iconRes: Int, textRes: Int, onClick: () -> Unit) {
        val item = TextView(context)
        item.layoutParams = LinearLayout.LayoutParams(-1, -2)
        item.setPadding(item.paddingLeft, 12.dpToPx(), item.paddingRight, 12.dpToPx())
        item.setTextSizeRes(Dimens.textSizeItem).setBold()
        item.setText(textRes)
        item.compoundDrawablePadding = 8.dpToPx()
        // Both drawables keep their intrinsic size; the compound padding of 8dp sets the gap
        // between each drawable and the text.
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getDrawableFrom(iconRes), null, item.getDrawableFrom(Drawables.arrowEnd), null)
        item.setOnClickListener { onClick() }
        addView(item)
    }

}
