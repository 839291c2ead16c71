// Stand-in for the ad-conversion SDK's settings (see com.bytedance.ads.convert.BDConvert).
package com.bytedance.ads.convert.config

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.depend.CustomOaidCallback

class BDConvertConfig {
    var enableLog = false
    var lifecycleCallback: BDConvertLifecycleCallback? = null
    var customOaidCallback: CustomOaidCallback? = null
}
