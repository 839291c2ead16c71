// Stand-in for ByteDance's ad-conversion SDK (BDConvert, com.bytedance.ads.convert), which no registry serves.
// There is no ad service here: init keeps the config and reports through its lifecycle callback that the SDK
// could not start, so nothing is ever sent.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    private const val REASON_NOT_AVAILABLE = -1

    private var config = BDConvertConfig()

    fun init(context: Context, config: BDConvertConfig, activity: Activity?) {
        this.config = config
        config.lifecycleCallback?.onInitFailure(REASON_NOT_AVAILABLE, null)
    }
}
