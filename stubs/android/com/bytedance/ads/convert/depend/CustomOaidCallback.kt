// Stand-in for the ad-conversion SDK's app-supplied OAID source (see com.bytedance.ads.convert.BDConvert).
package com.bytedance.ads.convert.depend

interface CustomOaidCallback {
    fun get(): String?
}
