// Stand-in for Aliyun number auth's auth page look (see PhoneNumberAuthHelper): the Builder keeps each setting
// the app gives by name; no auth page is shown here.
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

/**
 * Each setter only records its argument under the setter's own name, with no checks, and create()
 * takes an immutable copy of that map. The SDK's config instead sets how its auth page looks, and
 * no page is shown here.
 */
class AuthUIConfig private constructor(val values: Map<String, Any?>) {

    class Builder {
        private val values = mutableMapOf<String, Any?>()

        private fun put(name: String, value: Any?) = apply { values[name] = value }

        fun setSwitchAccHidden(hidden: Boolean) = put("switchAccHidden", hidden)
        fun setNavColor(color: Int) = put("navColor", color)
        fun setNavText(text: String) = put("navText", text)
        fun setLightColor(light: Boolean) = put("lightColor", light)
        fun setBottomNavColor(color: Int) = put("bottomNavColor", color)
        fun setProtocolAction(action: String) = put("protocolAction", action)
        fun setPackageName(name: String) = put("packageName", name)
        fun setNumFieldOffsetY_B(offset: Int) = put("numFieldOffsetY_B", offset)
        fun setNumberFieldOffsetX(offset: Int) = put("numberFieldOffsetX", offset)
        fun setLogBtnText(text: String) = put("logBtnText", text)
        fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
        fun setLogBtnTextSizeDp(size: Int) = put("logBtnTextSizeDp", size)
        fun setLogBtnBackgroundDrawable(drawable: Drawable?) = put("logBtnBackgroundDrawable", drawable)
        fun setLogBtnWidth(width: Int) = put("logBtnWidth", width)
        fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
        fun setLogBtnOffsetY_B(offset: Int) = put("logBtnOffsetY_B", offset)
        fun setPrivacyOperatorIndex(index: Int) = put("privacyOperatorIndex", index)
        fun setAppPrivacyOne(name: String, url: String) = put("appPrivacyOne", name to url)
        fun setAppPrivacyTwo(name: String, url: String) = put("appPrivacyTwo", name to url)
        fun setPrivacyConectTexts(texts: Array<String>) = put("privacyConectTexts", texts.toList())
        fun setPrivacyBefore(text: String) = put("privacyBefore", text)
        fun setVendorPrivacyPrefix(text: String) = put("vendorPrivacyPrefix", text)
        fun setVendorPrivacySuffix(text: String) = put("vendorPrivacySuffix", text)
        fun setAppPrivacyColor(linkColor: Int, baseColor: Int) = put("appPrivacyColor", linkColor to baseColor)
        fun setPrivacyTextSizeDp(size: Int) = put("privacyTextSizeDp", size)
        fun setCheckedImgDrawable(drawable: Drawable?) = put("checkedImgDrawable", drawable)
        fun setUncheckedImgDrawable(drawable: Drawable?) = put("uncheckedImgDrawable", drawable)
        fun setCheckboxHidden(hidden: Boolean) = put("checkboxHidden", hidden)
        fun setPrivacyState(checked: Boolean) = put("privacyState", checked)
        fun setCheckBoxWidth(width: Int) = put("checkBoxWidth", width)
        fun setCheckBoxHeight(height: Int) = put("checkBoxHeight", height)
        fun setPrivacyOffsetY_B(offset: Int) = put("privacyOffsetY_B", offset)
        fun setSloganHidden(hidden: Boolean) = put("sloganHidden", hidden)
        fun setPrivacyAlertIsNeedShow(show: Boolean) = put("privacyAlertIsNeedShow", show)
        fun setPrivacyAlertIsNeedAutoLogin(autoLogin: Boolean) = put("privacyAlertIsNeedAutoLogin", autoLogin)
        fun setPrivacyAlertCornerRadiusArray(radii: IntArray) = put("privacyAlertCornerRadiusArray", radii.toList())
        fun setPrivacyAlertTitleTextSize(size: Int) = put("privacyAlertTitleTextSize", size)
        fun setPrivacyAlertTitleColor(color: Int) = put("privacyAlertTitleColor", color)
        fun setPrivacyAlertContentTextSize(size: Int) = put("privacyAlertContentTextSize", size)
        fun setPrivacyAlertContentAlignment(gravity: Int) = put("privacyAlertContentAlignment", gravity)
        fun setPrivacyAlertContentColor(color: Int) = put("privacyAlertContentColor", color)
        fun setPrivacyAlertContentBaseColor(color: Int) = put("privacyAlertContentBaseColor", color)
        fun setPrivacyAlertBtnTextColor(color: Int) = put("privacyAlertBtnTextColor", color)
        fun setPrivacyAlertBackgroundColor(color: Int) = put("privacyAlertBackgroundColor", color)
        fun setPrivacyAlertBtnBackgroundImgDrawable(drawable: Drawable?) = put("privacyAlertBtnBackgroundImgDrawable", drawable)
        fun setPrivacyAlertWidth(width: Int) = put("privacyAlertWidth", width)
        fun setPrivacyAlertHeight(height: Int) = put("privacyAlertHeight", height)
        fun setPrivacyAlertTitleOffsetY(offset: Int) = put("privacyAlertTitleOffsetY", offset)
        fun setPrivacyAlertContentVerticalMargin(margin: Int) = put("privacyAlertContentVerticalMargin", margin)
        fun setPrivacyAlertContentHorizontalMargin(margin: Int) = put("privacyAlertContentHorizontalMargin", margin)
        fun setPrivacyAlertCloseBtnShow(show: Boolean) = put("privacyAlertCloseBtnShow", show)

        fun create() = AuthUIConfig(values.toMap())
    }
}
