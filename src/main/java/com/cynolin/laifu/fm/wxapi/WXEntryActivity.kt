/*
 * Receives WeChat SDK callbacks: initView passes the launching intent to the shared API, which
 * calls back onReq or onResp on this activity, and a show-message request opens its ext info as a
 * URI in a view intent.
 */
package com.cynolin.laifu.fm.wxapi

import android.content.Intent
import androidx.core.net.toUri
import com.github.dravedor.utils.ui.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.deviceid.WxShareHelper

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    override fun initView() {
        WxShareHelper.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // Type 4: a message opened from WeChat; its ext info carries the link to open
        if (req?.type == 4) {
            if (req is ShowMessageFromWX.Req) {
                val extInfo= req.message.messageExt
                val uri= extInfo.toUri()
                startActivity(Intent(Intent.ACTION_VIEW,uri))
            }
        }
        // Runs for every request, matched or not, so this activity closes once it has handed off.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        finish()
    }
}
