// Stand-in for Aliyun number auth's custom-view registration (see PhoneNumberAuthHelper): holds the view to lay
// over the auth page, which this stand-in never shows.
package com.mobile.auth.gatewayauth

import android.view.View

class AuthRegisterViewConfig private constructor(val view: View?, val rootViewId: Int) {

    class Builder {
        private var view: View? = null
        private var rootViewId = 0

        fun setView(view: View) = apply { this.view = view }

        fun setRootViewId(id: Int) = apply { rootViewId = id }

        fun build() = AuthRegisterViewConfig(view, rootViewId)
    }
}
